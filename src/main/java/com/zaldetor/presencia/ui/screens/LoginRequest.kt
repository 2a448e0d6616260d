package com.zaldetor.presencia.ui.screens

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Runs the login round-trip; null means the network call itself blew up. */
private suspend fun loginRequest(
    http: OkHttpClient,
    request: Request
): Triple<Boolean, Int, String>? = withContext(Dispatchers.IO) {
    try {
        // Non-2xx codes still return a Triple; only thrown exceptions, caught below, produce null.
        http.newCall(request).execute().use { Triple(it.isSuccessful, it.code, it.body?.string().orEmpty()) }
    } catch (e: Exception) {
        Log.e("PresenciaLogin", "Login network call failed", e)
        null
    }
}
