/*
 * Drives one submission. It runs the request on the IO dispatcher and resumes in the caller's
 * coroutine context. It then clears isSubmitting and shows a long toast, calling onSuccess only
 * when the server accepted the justification. It shares the form's MutableState holders with the
 * request class rather than copying their values.
 */
package com.zaldetor.presencia.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class JustificationRetardSubmit(
    private val context: Context,
    private val onSuccess: () -> Unit,
    private val apiBaseUrl: String,
    private val client: OkHttpClient,
    private val details: PointageModalDetails,
    private val selectedType: MutableState<String>,
    private val motif: MutableState<String>,
    private val selectedFileBase64: MutableState<String?>,
    private val selectedFileName: MutableState<String?>,
    private val isSubmitting: MutableState<Boolean>
) {
    suspend fun submit() {
        val success = withContext(Dispatchers.IO) {
            JustificationRetardRequest(
                apiBaseUrl,
                client,
                details,
                selectedType,
                motif,
                selectedFileBase64,
                selectedFileName
            ).send()
        }
        // Cleared before either branch, so the button goes back to its label after both success
        // and failure. This line is reached on every failure that send itself catches.
        isSubmitting.value = false
        if (success) {
            Toast.makeText(context, "Justificatif transmis avec succès au service RH", Toast.LENGTH_LONG).show()
            onSuccess()
        } else {
            Toast.makeText(context, "Erreur lors de la transmission du justificatif", Toast.LENGTH_LONG).show()
        }
    }
}
