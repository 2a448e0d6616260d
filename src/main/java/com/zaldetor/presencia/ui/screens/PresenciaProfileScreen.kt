/*
 * Builds the account tab as items of one LazyColumn: an avatar card, a password-change form and a
 * fingerprint-login switch. Each value on screen lives in a remembered MutableState that is read
 * once from SessionManager. The photo picker and the switch write their choice both to that state
 * and to SessionManager, so the screen and the stored setting stay in step. Submitting the form
 * checks both fields locally, sends a JSON payload through changePasswordRequest on the IO
 * dispatcher, and reports in a feedback item that exists only while a message is set.
 * ProfileAvatarCardBody decodes the chosen photo or falls back to initials.
 */
package com.zaldetor.presencia.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetor.presencia.crypto.BiometricHelper
import com.zaldetor.presencia.storage.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Onglet Compte : photo de profil, changement de mot de passe et connexion par empreinte. */
@Composable
fun PresenciaProfileScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each remember block reads SessionManager only on first composition, so later changes to a
    // stored value reach this screen only where the code below also writes the state.
    val agentName = remember { mutableStateOf<String?>(SessionManager.getAgentNom(context)) }
    val agentRole = remember { mutableStateOf<String?>(SessionManager.getAgentRole(context)) }
    val avatarUriString = remember { mutableStateOf(SessionManager.getAvatarUri(context)) }
    // GetContent gives null when the user backs out of the picker, which leaves the saved avatar
    // as it was. A picked image is stored first and then put into avatarUriString, whose new value
    // re-keys the decode in ProfileAvatarCardBody.
    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            SessionManager.setAvatarUri(context, uri.toString())
            avatarUriString.value = uri.toString()
        }
    }
    val ancien = remember { mutableStateOf("") }
    val nouveau = remember { mutableStateOf("") }
    val ancienVisible = remember { mutableStateOf(false) }
    val nouveauVisible = remember { mutableStateOf(false) }
    val isSubmitting = remember { mutableStateOf(false) }
    val isProfileFeedbackSuccess = remember { mutableStateOf(false) }
    val profileFeedbackMessage = remember { mutableStateOf<String?>(null) }
    // This is a plain remembered Boolean, not state, so availability is asked once per composition
    // and is not checked again while the tab stays open.
    val biometricAvailable = remember { BiometricHelper.checkBiometricAvailability(context) == BiometricHelper.BiometricStatus.AVAILABLE }
    val biometricEnabled = remember { mutableStateOf(SessionManager.isBiometricEnabled(context)) }
    // Remembered so every submission reuses one client; connecting and reading each give up after
    // 8 seconds.
    val client = remember { OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build() }

    // Returns Unit, so the checks in submitPassword can write return fail(...) to report the error
    // and stop in one step.
    fun fail(message: String) {
        isProfileFeedbackSuccess.value = false
        profileFeedbackMessage.value = message
    }

    // Same rule as the login's change dialog (6 characters), without its confirm field.
    fun submitPassword() {
        // The old password only has to be non-blank, while the new one is measured after trim: "
        // abc12 " trims to "abc12", which has 5 characters and is refused. Both values are sent
        // trimmed.
        if (ancien.value.isBlank()) return fail("Veuillez saisir l'ancien mot de passe.")
        if (nouveau.value.trim().length < 6) return fail("Le nouveau mot de passe doit comporter au moins 6 caractères.")
        // isSubmitting disables the button and both fields until the request ends, so a second tap
        // cannot send twice. Clearing the message removes the earlier feedback item while the
        // request runs.
        isSubmitting.value = true
        profileFeedbackMessage.value = null
        scope.launch {
            val payload = JSONObject()
                .put("identifiant", SessionManager.getAgentLogin(context))
                .put("ancien_mot_de_passe", ancien.value.trim())
                .put("nouveau_mot_de_passe", nouveau.value.trim())
            // changePasswordRequest runs on the IO dispatcher and returns a triple, split here
            // into success flag, HTTP code and body. The lines after it resume in the
            // composition's scope, where they update the state.
            val (ok, code, body) = withContext(Dispatchers.IO) {
                changePasswordRequest(SessionManager.getServerUrl(context), payload, client)
            }
            // This is reset before the when, so success and every failure alike re-enable the
            // form.
            isSubmitting.value = false
            when {
                ok -> {
                    // The fields are emptied only on success; after a failure the typed text stays
                    // for another try.
                    ancien.value = ""
                    nouveau.value = ""
                    isProfileFeedbackSuccess.value = true
                    profileFeedbackMessage.value = "Mot de passe modifié avec succès."
                }
                // A code of 0 is read as no answer at all. Any other failure shows the body's
                // "message" field; runCatching covers a body that is not JSON, and both that case
                // and a missing field give the fixed fallback text.
                code == 0 -> fail("Impossible de joindre le serveur.")
                else -> fail(runCatching { JSONObject(body).optString("message", "Échec de la modification.") }.getOrDefault("Échec de la modification."))
            }
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF8FAFC)).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Text("Mon compte", color = Color(0xFF0F172A), fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp))
        }
        // The state holders themselves are passed, not their values, so a newly picked photo
        // reaches the avatar card on the next recomposition.
        item { with(ProfileAvatarItem(avatarUriString, context, agentName, photoPickerLauncher, agentRole)) { invoke() } }
        item {
            ProfileCard {
                Text("Changer le mot de passe", color = Color(0xFF0F172A), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Each field gets its MutableState, so typing writes straight into ancien or
                // nouveau. Only the current value of the visibility flag is passed to the field,
                // while the toggle receives the state it flips.
                PasswordField("Ancien mot de passe", ancien, ancienVisible.value, isSubmitting.value) { AncienVisibilityToggle(ancienVisible) }
                PasswordField("Nouveau mot de passe", nouveau, nouveauVisible.value, isSubmitting.value) { NouveauVisibilityToggle(nouveauVisible) }
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = { submitPassword() },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !isSubmitting.value,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF003087))
                ) { SubmitButtonLabel(isSubmitting) }
            }
        }
        // The feedback item is added only while a message is set, so it disappears as soon as a
        // new submission clears the message.
        if (profileFeedbackMessage.value != null) {
            item { with(ProfileFeedbackItem(isProfileFeedbackSuccess, profileFeedbackMessage)) { invoke() } }
        }
        item {
            ProfileCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Connexion par empreinte", color = Color(0xFF0F172A), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // Without a usable fingerprint sensor no switch is drawn, and the note below
                    // takes its place. Toggling writes the state and the stored setting together.
                    if (biometricAvailable) {
                        Switch(checked = biometricEnabled.value, onCheckedChange = {
                            biometricEnabled.value = it
                            SessionManager.setBiometricEnabled(context, it)
                        })
                    }
                }
                if (!biometricAvailable) Text("Empreinte non disponible sur cet appareil", color = Color(0xFF64748B), fontSize = 12.sp)
            }
            // Placed inside the last item under the card, so the end of the list has room below
            // it.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** White bordered card of the profile tab. */
@Composable
private fun ProfileCard(content: @Composable () -> Unit) = Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(24.dp),
    colors = CardDefaults.cardColors(containerColor = Color.White),
    border = BorderStroke(1.dp, Color(0xFFE2E8F0))
) { Column(Modifier.padding(20.dp)) { content() } }

/** Password field whose text is shown while [visible]; [toggle] is its trailing icon. */
@Composable
private fun PasswordField(label: String, value: MutableState<String>, visible: Boolean, busy: Boolean, toggle: @Composable () -> Unit) =
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        enabled = !busy,
        label = { Text(label) },
        trailingIcon = toggle,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        singleLine = true,
        shape = RoundedCornerShape(12.dp)
    )

/** Avatar card content: photo (or initials), name, role and the photo-picker button. */
@Composable
fun ProfileAvatarCardBody(
    avatarUriString: MutableState<String?>,
    context: Context,
    agentName: MutableState<String?>,
    photoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    agentRole: MutableState<String?>
) {
    // Keyed on the URI string, so the image is decoded only when the choice changes. runCatching
    // turns a failure to open the URI into null, and openInputStream or decodeStream can also give
    // null; any null falls back to the initials circle.
    val bitmap = remember(avatarUriString.value) {
        avatarUriString.value?.let { uri ->
            runCatching { context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
        }
    }
    Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), "Photo de profil", Modifier.size(88.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        } else {
            Box(Modifier.size(88.dp).clip(CircleShape).background(Color(0xFF003087)), contentAlignment = Alignment.Center) {
                // Takes the first letters of at most two words: "Awa Koné" gives "AK" and "Awa"
                // gives "A". Double spaces leave empty pieces, which the filter drops, and a null
                // or blank name gives an empty circle.
                val initials = agentName.value.orEmpty().split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
                Text(initials, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(agentName.value.orEmpty(), color = Color(0xFF0F172A), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(agentRole.value.orEmpty(), color = Color(0xFF64748B), fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = { photoPickerLauncher.launch("image/*") }, shape = RoundedCornerShape(12.dp)) {
            with(ProfileAvatarButtonContent(avatarUriString)) { invoke() }
        }
    }
}
