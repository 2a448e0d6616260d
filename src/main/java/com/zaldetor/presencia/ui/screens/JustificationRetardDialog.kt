package com.zaldetor.presencia.ui.screens

import android.provider.OpenableColumns
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zaldetor.presencia.storage.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Justification d'un retard auprès des RH : type, motif et pièce jointe facultative, envoyés par
 * [JustificationRetardSubmit] ; la fenêtre se ferme (via [onDismiss]) après un envoi réussi.
 */
@Composable
fun JustificationRetardDialog(details: PointageModalDetails, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val client = remember { OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build() }
    val selectedType = remember { mutableStateOf("TRANSPORT") }
    val motif = remember { mutableStateOf("") }
    val selectedFileBase64 = remember { mutableStateOf<String?>(null) }
    val selectedFileName = remember { mutableStateOf<String?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching {
            val resolver = context.contentResolver
            selectedFileBase64.value = resolver.openInputStream(uri)?.use { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
            selectedFileName.value = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
        }
    }
    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(26.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, Color(0xFFE2E8F0))
        ) {
            Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Justifier mon retard", color = Color(0xFF0F172A), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Pointage de ${details.heureServeur} · ${details.motifCourt}", color = Color(0xFF64748B), fontSize = 12.sp)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("Transport" to "TRANSPORT", "Santé" to "SANTE", "Famille" to "FAMILLE", "Autre" to "AUTRE").forEach { (label, value) ->
                        FilterChip(selected = selectedType.value == value, onClick = { selectedType.value = value }, label = { Text(label) })
                    }
                }
                OutlinedTextField(
                    value = motif.value,
                    onValueChange = { motif.value = it },
                    label = { Text("Motif") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                    shape = RoundedCornerShape(16.dp)
                )
                OutlinedButton(onClick = { filePicker.launch("*/*") }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                    Icon(Icons.Default.AttachFile, null, tint = Color(0xFF2563EB))
                    Text(selectedFileName.value ?: "Joindre un justificatif (facultatif)", color = Color(0xFF2563EB), fontSize = 13.sp)
                }
                Button(
                    onClick = {
                        isSubmitting.value = true
                        // On Main, as submit() ends with a toast (a test's effect scope may resume elsewhere).
                        scope.launch(Dispatchers.Main) {
                            JustificationRetardSubmit(
                                context, onDismiss, SessionManager.getServerUrl(context), client, details,
                                selectedType, motif, selectedFileBase64, selectedFileName, isSubmitting
                            ).submit()
                        }
                    },
                    enabled = motif.value.isNotBlank() && !isSubmitting.value,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF003087))
                ) { JustificationRetardButtonContent(isSubmitting) }
            }
        }
    }
}
