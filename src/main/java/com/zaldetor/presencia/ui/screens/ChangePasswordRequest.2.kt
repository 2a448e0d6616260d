package com.zaldetor.presencia.ui.screens

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Returns (success, HTTP code, body); on failure (false, 0, exception message).
suspend fun changePasswordRequest(apiBaseUrl: String, payload: JSONObject, client: OkHttpClient): Triple<Boolean, Int, String> {
    return try {
        // execute() blocks the calling thread, so callers must run this off the main thread. A
        // malformed base URL throws here and becomes (false, 0, message).
        val req = Request.Builder().url("$apiBaseUrl/auth/change-password").header("Accept", "application/json").header("Content-Type", "application/json").post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        // Non-2xx responses still return their body, and use() closes the response.
        client.newCall(req).execute().use { r -> Triple(r.isSuccessful, r.code, r.body?.string() ?: "") }
    } catch (e: Exception) { Triple(false, 0, e.message ?: "") }
}
