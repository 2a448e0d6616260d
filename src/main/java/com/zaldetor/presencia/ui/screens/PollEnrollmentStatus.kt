/*
 * Polls the device's enrollment status every three seconds while the shared step is still waiting
 * for approval, updating the attempt counter each round. A reply with statut ACTIF stores the
 * agent session and device uid and then switches the step to success.
 */
package com.zaldetor.presencia.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaldetor.presencia.storage.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal suspend fun pollEnrollmentStatus(
    context: Context,
    currentStep: MutableState<EnrollStep>,
    pollingCount: MutableIntState,
    apiBaseUrl: MutableState<String>,
    deviceUid: MutableState<String>,
    client: OkHttpClient,
    agentNom: MutableState<String>
) {
    var attempts = 0
    // At 3000 ms per attempt, 60 attempts make the three-minute cap; hitting it just ends the loop
    // and leaves the step unchanged.
    val maxAttempts = 60  // 3 minutes

    // The step is checked only before each delay, so a change during the wait still lets one more
    // request run.
    while (attempts < maxAttempts && currentStep.value == EnrollStep.WAITING_RH_APPROVAL) {
        delay(3000)
        attempts++
        pollingCount.intValue = attempts

        val url = "${apiBaseUrl.value}/enrolement/statut/${deviceUid.value}"
        val request = Request.Builder().url(url).header("Accept", "application/json").get().build()

        try {
            // The HTTP status is not checked, so any non-empty body, error replies included, is
            // parsed as JSON.
            val json = withContext(Dispatchers.IO) {
                val resp = client.newCall(request).execute()
                resp.body?.string() ?: ""
            }

            if (json.isNotEmpty()) {
                val obj = JSONObject(json)
                val statut = obj.optString("statut", "")

                if (statut == "ACTIF") {
                    // Récupérer les infos de l'agent
                    val agentJson = obj.optJSONObject("agent")
                    if (agentJson != null) {
                        val agentId = agentJson.optString("id", "")
                        val nomComplet = agentJson.optString("nom_complet", agentNom.value)

                        // A blank id skips saving the session, but the device uid is still stored
                        // and the step still becomes success.
                        if (agentId.isNotBlank()) {
                            // Sauvegarder la session agent
                            SessionManager.saveAgentSession(
                                context = context,
                                id = agentId,
                                nom = nomComplet,
                                role = "Salarié",
                                site = "Siège Social Plateau"
                            )
                        }
                    }

                    SessionManager.setDeviceUid(context, deviceUid.value)
                    currentStep.value = EnrollStep.APPROVED_SUCCESS
                    return
                }
            }
        } catch (_: Exception) { /* continuer polling silencieux */ }
    }
}
