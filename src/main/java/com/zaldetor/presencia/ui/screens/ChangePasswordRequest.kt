/*
 * Sends a password-change request over OkHttp and reduces the response to a (success, status code,
 * body) triple. One overload runs a prebuilt request on the IO dispatcher and returns null on any
 * exception. The other builds a JSON POST to the change-password path and encodes a failure in the
 * triple itself.
 */
package com.zaldetor.presencia.ui.screens

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Runs the change-password round-trip; null means the network call itself blew up. */
private suspend fun changePasswordRequest(
    http: OkHttpClient,
    request: Request
): Triple<Boolean, Int, String>? = withContext(Dispatchers.IO) {
    // Returning null instead of throwing lets the caller tell a transport failure apart from an
    // HTTP error status.
    try {
        // The `use` block closes the response after the body is read; a missing body becomes an
        // empty string.
        http.newCall(request).execute().use { Triple(it.isSuccessful, it.code, it.body?.string().orEmpty()) }
    } catch (e: Exception) {
        Log.e("PresenciaLogin", "Password change network call failed", e)
        null
    }
}

// Returns (success, HTTP code, body); on failure (false, 0, exception message).
suspend fun changePasswordRequest(apiBaseUrl: String, payload: JSONObject, client: OkHttpClient): Triple<Boolean, Int, String> {
    return try {
        // The payload is serialized with JSONObject.toString and sent as UTF-8 JSON.
        val req = Request.Builder().url("$apiBaseUrl/auth/change-password").header("Accept", "application/json").header("Content-Type", "application/json").post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        // A rejected request still returns normally, for example a 401 gives (false, 401, body),
        // so only the catch branch yields code 0.
        client.newCall(req).execute().use { r -> Triple(r.isSuccessful, r.code, r.body?.string() ?: "") }
    } catch (e: Exception) { Triple(false, 0, e.message ?: "") }
}
