/*
 * Builds one justification as JSON, posts it to the HR API and reports only whether the call
 * succeeded. Form values are read from the MutableState holders when send runs, so it uses the
 * latest input. It blocks on OkHttp's execute, which is why the submit class runs it on
 * Dispatchers.IO.
 */
package com.zaldetor.presencia.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class JustificationRetardRequest(
    private val apiBaseUrl: String,
    private val client: OkHttpClient,
    private val details: PointageModalDetails,
    private val selectedType: MutableState<String>,
    private val motif: MutableState<String>,
    private val selectedFileBase64: MutableState<String?>,
    private val selectedFileName: MutableState<String?>
) {
    suspend fun send(): Boolean {
        return try {
            val jsonBody = JSONObject().apply {
                put("agent_id", details.agentId)
                // Optional fields are left out of the JSON when they are null or blank, rather
                // than being sent empty.
                if (!details.anomalieId.isNullOrBlank()) {
                    put("anomalie_id", details.anomalieId)
                }
                put("type_justificatif", selectedType.value)
                put("motif", motif.value.trim())
                if (!selectedFileBase64.value.isNullOrBlank()) {
                    put("piece_jointe_base64", selectedFileBase64.value)
                }
                if (!selectedFileName.value.isNullOrBlank()) {
                    put("nom_fichier", selectedFileName.value)
                }
            }

            // Trailing slashes are trimmed first, so a base ending in "/api/" still gives
            // "/api/justifications" with a single slash.
            val baseUrlClean = apiBaseUrl.trimEnd('/')
            val requestBody = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

            val req = Request.Builder()
                .url("$baseUrlClean/justifications")
                .header("Accept", "application/json")
                .post(requestBody)
                .build()

            // The use block closes the response. Any 2xx status counts as success, and the body is
            // never read.
            client.newCall(req).execute().use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            // Any exception, including a network failure, is logged and turned into false, so the
            // caller only ever sees a boolean.
            Log.e("JustificationDialog", "Erreur envoi justificatif: ${e.message}")
            false
        }
    }
}
