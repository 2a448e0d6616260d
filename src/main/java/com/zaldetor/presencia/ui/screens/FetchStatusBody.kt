package com.zaldetor.presencia.ui.screens

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Executes the status request. Returns the response body ("" when there is
 * none) on success, null on an unsuccessful response or any exception.
 */
internal fun fetchStatusBody(
    client: OkHttpClient,
    statusRequest: Request
): String? {
    return try {
        // execute() blocks the calling thread; use closes the response even when reading the body
        // throws.
        client.newCall(statusRequest).execute().use { statusResp ->
            if (statusResp.isSuccessful) statusResp.body?.string() ?: "" else null
        }
    } catch (e: Exception) {
        null
    }
}
