package com.zaldetor.presencia.ui.screens

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Runs the change-password round-trip; null means the network call itself blew up. */
private suspend fun changePasswordRequest(
    http: OkHttpClient,
    request: Request
): Triple<Boolean, Int, String>? = withContext(Dispatchers.IO) {
    try {
        // use closes the response even if reading the body throws; a missing body becomes an empty
        // string.
        http.newCall(request).execute().use { Triple(it.isSuccessful, it.code, it.body?.string().orEmpty()) }
    } catch (e: Exception) {
        Log.e("PresenciaLogin", "Password change network call failed", e)
        null
    }
}
