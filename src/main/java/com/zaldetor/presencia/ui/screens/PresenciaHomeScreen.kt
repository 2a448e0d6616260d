package com.zaldetor.presencia.ui.screens

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Statut quotidien : source de vérité via GET /pointages/statut-jour/{agentId}.
 */
private suspend fun fetchStatutJour(
    apiBaseUrl: String,
    agentId: String,
    client: OkHttpClient,
): Pair<Boolean, String> = try {
    val req = Request.Builder()
        .url("${apiBaseUrl}/pointages/statut-jour/$agentId")
        .header("Accept", "application/json")
        .get()
        .build()
    // Blocking call; use closes the response even if reading the body throws.
    client.newCall(req).execute().use { resp ->
        Pair(resp.isSuccessful, resp.body?.string().orEmpty())
    }
} catch (e: Exception) {
    // Any failure returns (false, ""), the same as an error reply with no body.
    Pair(false, "")
}
