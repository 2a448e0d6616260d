/*
 * Renders the QR-scanning step of enrollment: a header with a close button, then either a
 * camera-permission prompt or a live camera preview, chosen by hasCameraPermission. When the
 * preview reports decoded QR text, the callback extracts a matricule, a token and an API URL and
 * passes them to startEnrollment. All other flow state is held in MutableState objects owned by
 * the caller, which this composable reads and forwards without keeping any state of its own.
 */
package com.zaldetor.presencia.ui.screens

import android.Manifest
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Card content of the QR scanning step: asks for the camera permission,
 * then shows the live camera preview and starts enrollment from the scanned QR code.
 */
@Composable
internal fun EnrollCardContent(
    brandBlue: Color,
    currentStep: MutableState<EnrollStep>,
    hasCameraPermission: MutableState<Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    apiBaseUrl: MutableState<String>,
    context: Context,
    coroutineScope: CoroutineScope,
    matricule: MutableState<String>,
    activationToken: MutableState<String>,
    publicKeyPem: MutableState<String>,
    deviceUid: MutableState<String>,
    errorMessage: MutableState<String>,
    agentNom: MutableState<String>,
    pollingCount: MutableIntState
) {
    // Outer column holding the header, the branch-dependent body and the footer hint, laid out top
    // to bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF22C55E))
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "Caméra Active en Direct",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Closing goes back by setting the shared step state to INPUT_CREDENTIALS; the caller
            // decides what that step shows.
            IconButton(onClick = { currentStep.value = EnrollStep.INPUT_CREDENTIALS }) {
                Icon(Icons.Default.Close, contentDescription = "Fermer", tint = Color(0xFF94A3B8))
            }
        }
        Spacer(modifier = Modifier.height(12.dp))

        // Reading the MutableState during composition makes this branch recompose when the
        // permission flag changes, so the preview appears once the caller sets it to true.
        if (!hasCameraPermission.value) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Default.CameraAlt,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = Color(0xFF38BDF8)
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Permission Caméra Requise",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "L'accès à la caméra arrière est nécessaire pour scanner instantanément le QR code affiché sur l'écran du gestionnaire RH.",
                    color = Color(0xFF94A3B8),
                    textAlign = TextAlign.Center,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 10.dp)
                )
                // Only launches the system request; the result goes to the callback the caller
                // registered on the launcher, and nothing here writes hasCameraPermission.
                Button(
                    onClick = { cameraPermissionLauncher.launch(Manifest.permission.CAMERA) },
                    colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Text("Accorder la Permission", color = Color.White)
                }
            }
        } else {
            // Live camera preview framed by the viewfinder overlay
            Box(
                modifier = Modifier
                    .size(260.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .border(2.dp, brandBlue, RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Every decoded QR text runs this lambda, which parses it and then starts
                // enrollment.
                CameraLivePreview { rawQrText ->
                    Log.d("PresenciaQR", "QR Code détecté avec succès")
                    // Defaults used when the QR holds no value: empty matricule and token, and an
                    // API URL built from the current base, so a base of X becomes X/enrolement.
                    var scannedMat = ""
                    var scannedTok = ""
                    var scannedApi = "${apiBaseUrl.value}/enrolement"

                    try {
                        // A trimmed text starting with a brace is read as JSON.
                        if (rawQrText.trim().startsWith("{")) {
                            val json = JSONObject(rawQrText)
                            scannedMat = json.optString("matricule", "")
                            scannedTok = json.optString("token", "")
                            // The QR may override the endpoint; without an "api" key the default
                            // built from the base stays.
                            scannedApi = json.optString("api", scannedApi)
                        } else if (rawQrText.contains("matricule=")) {
                            // URL form: only matricule and token come from the query string, so
                            // the default endpoint is always kept on this path.
                            val uri = Uri.parse(rawQrText)
                            scannedMat = uri.getQueryParameter("matricule") ?: ""
                            scannedTok = uri.getQueryParameter("token") ?: ""
                        } else {
                            // Any other text is taken as a bare token cut to its first 16
                            // characters, for example a 20-character code keeps its first 16, and
                            // the matricule stays empty.
                            scannedTok = rawQrText.trim().take(16)
                        }
                    } catch (e: Exception) {
                        // A parse failure is only logged. Values assigned before the throw are
                        // kept, and malformed JSON fails in the JSONObject constructor, so all
                        // three defaults survive.
                        Log.e("PresenciaQR", "Erreur parse QR: ${e.message}")
                    }

                    // Called even when parsing failed or found nothing, so startEnrollment may
                    // receive empty matricule or token strings.
                    startEnrollment(
                        context = context,
                        coroutineScope = coroutineScope,
                        matricule = matricule,
                        activationToken = activationToken,
                        apiBaseUrl = apiBaseUrl,
                        currentStep = currentStep,
                        publicKeyPem = publicKeyPem,
                        deviceUid = deviceUid,
                        errorMessage = errorMessage,
                        agentNom = agentNom,
                        pollingCount = pollingCount,
                        scannedMat = scannedMat,
                        scannedTok = scannedTok,
                        scannedApi = scannedApi
                    )
                }
                // Declared after the preview so the Box draws the overlay on top of the camera
                // image.
                CameraViewfinderOverlay()
            }
        }

        // The footer hint sits outside the permission branch and shows in both states.
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "Cadrez le QR Code affiché sur l'écran du Gestionnaire RH pour valider et sceller votre bi-clé matérielle.",
            color = Color(0xFF94A3B8),
            textAlign = TextAlign.Center,
            fontSize = 11.sp
        )
    }
}
