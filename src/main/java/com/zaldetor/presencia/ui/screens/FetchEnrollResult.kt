/*
 * Runs one blocking HTTP call and returns the success flag, status code and body text, or null if
 * the call throws.
 */
package com.zaldetor.presencia.ui.screens

import okhttp3.OkHttpClient
import okhttp3.Request

internal fun fetchEnrollResult(
    client: OkHttpClient,
    request: Request
): Triple<Boolean, Int, String>? {
    return try {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            Triple(response.isSuccessful, response.code, body)
        }
    } catch (_: Exception) { null }
}
