/*
 * A sign-in screen that offers either a fingerprint unlock for a remembered agent or an identifier
 * and password form, and reports the signed-in agent id through onLoginSuccess. The password path
 * posts to the configured backend through executeLogin. Depending on the response, it either
 * finishes at once or opens a modal that must post a new password to the change-password endpoint
 * before finishing. The fingerprint path goes through triggerBiometricPrompt, which restores the
 * remembered session from SessionManager. All screen state lives in remembered MutableState
 * holders that are handed to the top-level helpers by reference, so those helpers update the UI by
 * writing into them.
 */
package com.zaldetor.presencia.ui.screens

import android.content.Context
import android.util.Log
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.fragment.app.FragmentActivity
import com.zaldetor.presencia.R
import com.zaldetor.presencia.crypto.BiometricHelper
import com.zaldetor.presencia.storage.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * onLoginSuccess can be invoked from three places: a fingerprint match with the remembered id, a
 * login response without a forced change, or a successful password change after such a response.
 * onNavigateToEnroll is only wired to the enrol button on the password panel.
 */
@Composable
fun PresenciaLoginScreen(
    onLoginSuccess: (String) -> Unit = {},
    onNavigateToEnroll: () -> Unit = {}
) {
    // The context feeds every SessionManager and BiometricHelper call below, and it is also cast
    // to an activity for the prompt.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // The cast yields null when the screen is hosted outside a FragmentActivity.
    // triggerBiometricPrompt then skips the prompt and switches to the password form.
    val fragmentActivity = context as? FragmentActivity

    // Biometric status checks
    val hasHardwareBiometric = remember {
        // remember has no keys, so the availability check runs once when the screen enters
        // composition. A change in enrolled fingerprints is not seen until the screen is composed
        // again.
        BiometricHelper.checkBiometricAvailability(context) == BiometricHelper.BiometricStatus.AVAILABLE
    }
    // Read once, like the hardware check. Together with the remembered id, it decides
    // canUseBiometrics.
    val isBioEnabledInPrefs = remember { SessionManager.isBiometricEnabled(context) }

    // Kept as MutableState because triggerBiometricPrompt takes the holder and reads its value at
    // call time. A null or blank id disables the fingerprint path altogether.
    val rememberedAgentId = remember { mutableStateOf(SessionManager.getRememberedAgentId(context)) }
    // Shown as the title of the fingerprint panel. When it is null, the panel shows a fixed
    // fallback label instead.
    val rememberedAgentNom = remember { mutableStateOf(SessionManager.getRememberedAgentNom(context)) }
    // Role and site form the subtitle line. Each one is dropped when null.
    val rememberedAgentRole = remember { mutableStateOf(SessionManager.getRememberedAgentRole(context)) }
    // When null, the site is dropped from the subtitle, like the role.
    val rememberedAgentSite = remember { mutableStateOf(SessionManager.getRememberedAgentSite(context)) }
    // A plain value rather than state, because it only seeds the identifier field once.
    val rememberedAgentLogin = remember { SessionManager.getRememberedLogin(context) }

    // Is biometric usable for this agent context?
    val canUseBiometrics = hasHardwareBiometric && isBioEnabledInPrefs && !rememberedAgentId.value.isNullOrBlank()

    // State: true = password login, false = biometric login
    val usePasswordLogin = remember { mutableStateOf(!canUseBiometrics) }

    // identifier prefilled with the remembered login, password always empty on startup
    val identifier = remember { mutableStateOf(rememberedAgentLogin ?: "") }
    // The password is never restored from storage. Its trimmed value is sent by executeLogin, and
    // it is sent again as the old password by executeChangePassword.
    val password = remember { mutableStateOf("") }
    // Only switches the visual transformation of the password field, never its value.
    val passwordVisible = remember { mutableStateOf(false) }

    // While true, both fields and the sign-in button are disabled, so a second login request
    // cannot start while one is in flight.
    val isLoading = remember { mutableStateOf(false) }
    // Written by executeLogin and by the biometric callbacks. A null value removes the red error
    // box from the layout.
    val errorMessage = remember { mutableStateOf<String?>(null) }


    // Auto-trigger biometric prompt when it applies
    LaunchedEffect(canUseBiometrics) {
        // The effect is keyed on canUseBiometrics, which only changes when the screen is composed
        // again, so it effectively runs on entry. The usePasswordLogin check stops it from
        // prompting when the password form is already active.
        if (canUseBiometrics && !usePasswordLogin.value) {
            // If the screen leaves composition during this 200 ms wait, Compose cancels the
            // effect's coroutine and the prompt is never shown.
            delay(200)
            // The same call is used by the panel button and by the password panel's fingerprint
            // link.
            triggerBiometricPrompt(fragmentActivity, rememberedAgentId, usePasswordLogin, errorMessage, context, onLoginSuccess)
        }
    }

    // Forced password change
    val showChangePasswordDialog = remember { mutableStateOf(false) }
    // New password, confirmation, visibility toggle, error and busy flag exist only for the
    // forced-change dialog below.
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val newPasswordVisible = remember { mutableStateOf(false) }
    val changePasswordError = remember { mutableStateOf<String?>(null) }
    // While true, both dialog fields and the submit button are disabled.
    val isChangingPassword = remember { mutableStateOf(false) }
    // Filled by executeLogin from the response. It is kept here so that onLoginSuccess can receive
    // it once the forced password change succeeds.
    val loggedAgentId = remember { mutableStateOf("") }

    // Server URL
    val baseApiUrl = remember { mutableStateOf(SessionManager.getServerUrl(context)) }
    // Opens the backend URL dialog. It is set from the configuration link on the password panel.
    val showServerConfigDialog = remember { mutableStateOf(false) }
    // Edits go into this copy, so cancelling the dialog leaves baseApiUrl untouched. It is reset
    // from baseApiUrl each time the dialog opens.
    val tempServerUrl = remember { mutableStateOf(baseApiUrl.value) }


    // A local function that reads and writes the screen's state holders directly. It validates the
    // two new-password entries and then posts the old and new passwords together with the
    // identifier.
    fun executeChangePassword() {
        // The length is checked on the trimmed text that the request below sends.
        if (newPassword.value.trim().length < 6) {
            changePasswordError.value = "Le nouveau mot de passe doit comporter au moins 6 caractères."
            return
        }
        // The comparison uses the raw text, so the two entries must match character for character,
        // including any surrounding spaces.
        if (newPassword.value != confirmPassword.value) {
            changePasswordError.value = "Les deux mots de passe ne correspondent pas."
            return
        }
        // These flags are set before the coroutine starts, so the button is disabled and the old
        // error is cleared in the same frame as the click.
        isChangingPassword.value = true
        changePasswordError.value = null
        coroutineScope.launch {
            try {
                // A new client is built for each attempt, with 8-second connect and read timeouts.
                val client = OkHttpClient.Builder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .build()
                // The identifier and old password come from the login form that sits behind the
                // modal. They still hold the values that executeLogin sent.
                val payload = JSONObject().apply {
                    put("identifiant", identifier.value.trim())
                    put("ancien_mot_de_passe", password.value.trim())
                    put("nouveau_mot_de_passe", newPassword.value.trim())
                }
                val request = Request.Builder()
                    .url("${baseApiUrl.value}/auth/change-password")
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                // The call runs on the IO dispatcher, and the body is read inside use so the
                // response is closed. Any exception from execute becomes null, which is treated
                // below as no response.
                val result = withContext(Dispatchers.IO) {
                    try {
                        client.newCall(request).execute().use { response ->
                            Triple(response.isSuccessful, response.code, response.body?.string() ?: "")
                        }
                    } catch (e: Exception) {
                        null
                    }
                }
                // The busy flag is cleared before branching, so every outcome re-enables the form.
                isChangingPassword.value = false
                // Only a 2xx response closes the modal and completes the login, using the id saved
                // during executeLogin.
                if (result != null && result.first) {
                    showChangePasswordDialog.value = false
                    onLoginSuccess(loggedAgentId.value)
                    return@launch
                }
                // With no response, the body is empty, JSONObject throws, and the
                // connection-failure text is kept. A non-2xx JSON body without a message field
                // gives the modification-failure text instead.
                val bodyStr = result?.third ?: ""
                var serverMsg = "Échec de communication avec le serveur."
                try {
                    serverMsg = JSONObject(bodyStr).optString("message", "Échec de la modification.")
                } catch (e: Exception) {
                    // keep the default message when the body is not JSON
                }
                // The dialog stays open with its fields intact, so the user can correct them and
                // submit again.
                changePasswordError.value = serverMsg
            } catch (e: Exception) {
                // This catches failures outside the network call itself. For example, a base URL
                // that is not a valid http or https address makes the request builder throw
                // IllegalArgumentException, and its class name and message are shown.
                isChangingPassword.value = false
                Log.e("PresenciaLogin", "Password change exception", e)
                changePasswordError.value = "Erreur (${e.javaClass.simpleName}): ${e.message ?: e.localizedMessage ?: "Inconnue"}"
            }
        }
    }

    // These colours are shared by the login card, the forced-change dialog and the server dialog.
    val primaryBlue = Color(0xFF2563EB)
    val deepSlate = Color(0xFF0F172A)
    val bgColor = Color(0xFFFAFAFC)

    // With SpaceBetween, the outer column places the top spacer, the logo and form block, and the
    // footer at the top, middle and bottom of the screen.
    Scaffold(containerColor = bgColor) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Its height is part of the SpaceBetween distribution, so it keeps the logo block away
            // from the top edge.
            Spacer(modifier = Modifier.height(16.dp))

            // Logo Section
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The logo image is shadowed, clipped, filled with white and bordered, all with
                // the same 14 dp rounded shape.
                Image(
                    painter = painterResource(R.drawable.presencia_logo),
                    contentDescription = "Logo Presencia",
                    modifier = Modifier
                        .size(54.dp)
                        .shadow(elevation = 6.dp, shape = RoundedCornerShape(14.dp))
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White)
                        .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(14.dp)),
                    contentScale = ContentScale.Fit
                )
                Spacer(modifier = Modifier.height(14.dp))
                Text(
                    text = "PRESENCIA",
                    color = deepSlate,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.5).sp
                )
                Text(
                    text = "Espace Salarié • Connexion Sécurisée",
                    color = Color(0xFF64748B),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(top = 2.dp)
                )

                // Error
                if (errorMessage.value != null) {
                    // The spacer and the box exist only while an error is set, so the card below
                    // moves up when the error is cleared.
                    Spacer(modifier = Modifier.height(12.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0xFFFEF2F2))
                            .border(1.dp, Color(0xFFFCA5A5), RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(
                                imageVector = Icons.Default.ErrorOutline,
                                contentDescription = null,
                                tint = Color(0xFFDC2626),
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            // The value is read again here. The null check above guards it within
                            // the same recomposition.
                            Text(
                                text = errorMessage.value!!,
                                color = Color(0xFF991B1B),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Login panel (biometric or password)
                if (canUseBiometrics && !usePasswordLogin.value) {
                    // Biometric-only login panel
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .shadow(elevation = 12.dp, shape = RoundedCornerShape(26.dp), ambientColor = Color(0x100F172A)),
                        shape = RoundedCornerShape(26.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        // The fingerprint panel shows the remembered identity, a button to retry
                        // the prompt, and a way to switch to the password form.
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // "Salarié" is shown when no remembered name is stored.
                            Text(
                                text = rememberedAgentNom.value ?: "Salarié",
                                color = deepSlate,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // With role RH and no site, the subtitle is "RH". With both set, it is
                            // "RH • site". With neither, it is an empty line.
                            Text(
                                text = listOfNotNull(rememberedAgentRole.value, rememberedAgentSite.value).joinToString(" • "),
                                color = Color(0xFF64748B),
                                fontSize = 12.sp
                            )
                            Spacer(modifier = Modifier.height(20.dp))
                            // Restarts the prompt by hand, for example after a cancellation or an
                            // error message.
                            Button(
                                onClick = { triggerBiometricPrompt(fragmentActivity, rememberedAgentId, usePasswordLogin, errorMessage, context, onLoginSuccess) },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = primaryBlue)
                            ) { Text("Déverrouiller avec l'empreinte") }
                            Spacer(modifier = Modifier.height(8.dp))
                            // Only flips the mode. The LaunchedEffect does not run again, because
                            // its key is unchanged.
                            TextButton(onClick = { usePasswordLogin.value = true }) {
                                Text("Utiliser mot de passe", color = primaryBlue)
                            }
                        }
                    }
                } else {
                    // Password login panel
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .shadow(elevation = 12.dp, shape = RoundedCornerShape(26.dp), ambientColor = Color(0x100F172A)),
                        shape = RoundedCornerShape(26.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        // The password panel holds the identifier and password fields, the sign-in
                        // button, the optional fingerprint link, enrolment and server
                        // configuration.
                        Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {
                            Text(
                                text = "Connexion",
                                color = deepSlate,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            // The identifier field is prefilled from the remembered login, and
                            // only its trimmed value is sent.
                            OutlinedTextField(
                                value = identifier.value,
                                onValueChange = { identifier.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isLoading.value,
                                label = { Text("Identifiant") },
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp)
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            // The trailing text button toggles visibility. The transformation
                            // below follows passwordVisible.
                            OutlinedTextField(
                                value = password.value,
                                onValueChange = { password.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isLoading.value,
                                label = { Text("Mot de passe") },
                                trailingIcon = {
                                    TextButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                                        Text(
                                            if (passwordVisible.value) "Masquer" else "Afficher",
                                            color = primaryBlue,
                                            fontSize = 11.sp
                                        )
                                    }
                                },
                                visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp)
                            )
                            Spacer(modifier = Modifier.height(20.dp))
                            // executeLogin receives the state holders themselves. It writes the
                            // loading flag, the error, the logged agent id and the dialog flag
                            // back into them from its coroutine.
                            Button(
                                onClick = { executeLogin(coroutineScope, identifier, password, errorMessage, isLoading, context, onLoginSuccess, baseApiUrl, loggedAgentId, showChangePasswordDialog) },
                                modifier = Modifier.fillMaxWidth().height(50.dp),
                                enabled = !isLoading.value,
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = primaryBlue)
                            ) {
                                // The label follows isLoading, which executeLogin clears on every
                                // outcome.
                                Text(
                                    if (isLoading.value) "Connexion..." else "Se connecter",
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            // Shown only when fingerprint login is usable. The mode is set to
                            // biometric first, so the fingerprint panel replaces this form while
                            // the prompt is up. A cancel or negative button in the prompt flips
                            // the mode back.
                            if (canUseBiometrics) {
                                TextButton(
                                    onClick = {
                                        usePasswordLogin.value = false
                                        triggerBiometricPrompt(fragmentActivity, rememberedAgentId, usePasswordLogin, errorMessage, context, onLoginSuccess)
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                ) { Text("Utiliser l'empreinte digitale", color = primaryBlue) }
                            }
                            // Enrolment is reachable only from the password panel.
                            TextButton(onClick = onNavigateToEnroll, modifier = Modifier.fillMaxWidth()) {
                                Text("Enrôler cet appareil", color = primaryBlue)
                            }
                            // Copies the current base URL into the editable copy before opening,
                            // which drops any unsaved text from an earlier cancelled edit.
                            TextButton(
                                onClick = {
                                    tempServerUrl.value = baseApiUrl.value
                                    showServerConfigDialog.value = true
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("Configuration serveur", color = Color(0xFF64748B), fontSize = 12.sp) }
                        }
                    }
                }
            }

            // The footer is pushed to the bottom by the outer column's SpaceBetween arrangement.
            Text(
                text = "PRESENCIA 2026 • Acme Solutions",
                color = Color(0xFF94A3B8),
                fontSize = 11.sp,
                modifier = Modifier.padding(bottom = 16.dp)
            )
        }
    }

    // Change password dialog
    if (showChangePasswordDialog.value) {
        // The dismiss handler is empty, so back presses and outside taps do not close the modal.
        // Only a successful change in executeChangePassword hides it.
        Dialog(onDismissRequest = {}) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(26.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // The modal's fields are separate from the login form. The login password is
                // reused only as the old password.
                Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {
                    Text(
                        text = "Changement de mot de passe",
                        color = deepSlate,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Vous devez définir un nouveau mot de passe avant de continuer.",
                        color = Color(0xFF64748B),
                        fontSize = 12.sp
                    )
                    // The error line appears only while changePasswordError is non-null.
                    // executeChangePassword clears it at the start of each valid submission.
                    changePasswordError.value?.let { error ->
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = error,
                            color = Color(0xFF991B1B),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    // The new and confirm fields share the newPasswordVisible toggle, so showing
                    // one also shows the other.
                    OutlinedTextField(
                        value = newPassword.value,
                        onValueChange = { newPassword.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isChangingPassword.value,
                        label = { Text("Nouveau mot de passe") },
                        trailingIcon = {
                            TextButton(onClick = { newPasswordVisible.value = !newPasswordVisible.value }) {
                                Text(
                                    if (newPasswordVisible.value) "Masquer" else "Afficher",
                                    color = primaryBlue,
                                    fontSize = 11.sp
                                )
                            }
                        },
                        visualTransformation = if (newPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(
                        value = confirmPassword.value,
                        onValueChange = { confirmPassword.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isChangingPassword.value,
                        label = { Text("Confirmer le mot de passe") },
                        visualTransformation = if (newPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // Validation runs first inside executeChangePassword, so a short or mismatched
                    // entry sets the error without any request.
                    Button(
                        onClick = { executeChangePassword() },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        enabled = !isChangingPassword.value,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primaryBlue)
                    ) {
                        Text(
                            if (isChangingPassword.value) "Modification..." else "Valider",
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }

    // Server config dialog
    if (showServerConfigDialog.value) {
        AlertDialog(
            onDismissRequest = { showServerConfigDialog.value = false },
            title = { Text(text = "Configuration Serveur", fontWeight = FontWeight.Bold, fontSize = 16.sp) },
            text = {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The hint only describes the expected form. The entered text is saved without
                    // further checks.
                    Text(text = "Indiquez l'URL de base du backend PRESENCIA (ex: https://serveur.example/api/v1) :", color = Color(0xFF64748B), fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(12.dp))
                    // Bound to tempServerUrl, so typing does not affect requests until the value
                    // is saved.
                    OutlinedTextField(
                        value = tempServerUrl.value,
                        onValueChange = { tempServerUrl.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("URL Backend") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val cleanUrl = tempServerUrl.value.trim().removeSuffix("/")
                        baseApiUrl.value = cleanUrl
                        SessionManager.setServerUrl(context, cleanUrl)
                        showServerConfigDialog.value = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = primaryBlue)
                ) { Text("Sauvegarder") }
            },
            dismissButton = {
                TextButton(onClick = { showServerConfigDialog.value = false }) { Text("Annuler", color = Color(0xFF64748B)) }
            }
        )
    }
}

// Falls back to password mode when no activity or remembered agent is available
fun triggerBiometricPrompt(
    fragmentActivity: FragmentActivity?,
    rememberedAgentIdState: MutableState<String?>,
    usePasswordModeState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    context: Context,
    onLoginSuccess: (String) -> Unit
) {
    // The id is captured once. The success callback reports this value even if the state holder
    // changes later.
    val targetId = rememberedAgentIdState.value
    // The prompt needs both a FragmentActivity and a non-blank remembered id. Otherwise control
    // falls through to password mode.
    if (fragmentActivity != null && !targetId.isNullOrBlank()) {
        // Clears any earlier error, so a new attempt starts with no red box.
        errorMessageState.value = null
        // The three lambdas handle a match, an error with its code and text, and an attempt that
        // was not recognised.
        BiometricHelper.promptBiometrics(
            fragmentActivity,
            "Connexion PRESENCIA",
            "Placez votre empreinte pour déverrouiller votre session",
            "Utiliser mot de passe",
            { _ ->
                SessionManager.restoreSessionFromRemembered(context)
                // The remembered session is restored before onLoginSuccess, so the caller runs
                // after SessionManager has done its restore.
                onLoginSuccess(targetId)
            },
            { errorCode, errString ->
                Log.d("PresenciaBiometric", "Biometric error $errorCode: $errString")
                // The negative button or a user cancel switches to the password form without an
                // error. ERROR_CANCELED is ignored without any message, and every other code, such
                // as a lockout, shows its text.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                    usePasswordModeState.value = true
                } else if (errorCode != BiometricPrompt.ERROR_CANCELED) {
                    errorMessageState.value = "Erreur biométrique: $errString"
                }
            },
            {
                // A finger that does not match only sets a message. The mode stays biometric, so
                // the retry button remains available.
                errorMessageState.value = "Empreinte non reconnue. Réessayez ou utilisez votre mot de passe."
            }
        )
        // Returning here keeps password mode unchanged while the prompt is running.
        return
    }
    // Reached when there is no activity or no remembered id, so the password form is shown
    // instead.
    usePasswordModeState.value = true
}

// Sends the credentials to the backend; the server may require a password change first
fun executeLogin(
    coroutineScope: CoroutineScope,
    identifierState: MutableState<String>,
    passwordState: MutableState<String>,
    errorMessageState: MutableState<String?>,
    isLoadingState: MutableState<Boolean>,
    context: Context,
    onLoginSuccess: (String) -> Unit,
    apiBaseUrlState: MutableState<String>,
    loggedAgentIdState: MutableState<String>,
    showChangePasswordDialogState: MutableState<Boolean>
) {
    // Checked on the raw text, so an entry made only of spaces is rejected before any request is
    // built.
    if (identifierState.value.isBlank() || passwordState.value.isBlank()) {
        errorMessageState.value = "Veuillez saisir votre identifiant et votre mot de passe."
        return
    }
    // Setting this before launching disables the form in the same frame as the click.
    isLoadingState.value = true
    errorMessageState.value = null
    coroutineScope.launch {
        try {
            // A new client is built for each attempt, with 8-second connect and read timeouts, as
            // in the change-password flow.
            val client = OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build()
            // Both values are trimmed. The same trimmed password is later sent again as the old
            // password if a change is forced.
            val payload = JSONObject().apply {
                put("identifiant", identifierState.value.trim())
                put("password", passwordState.value.trim())
            }
            // The base URL comes from the state holder, so a URL saved in the dialog applies to
            // the next attempt without rebuilding the screen.
            val request = Request.Builder()
                .url("${apiBaseUrlState.value}/auth/login")
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // null means the server could not be reached
            val result = withContext(Dispatchers.IO) {
                try {
                    // The body is read inside use, so the response is closed before the result
                    // leaves the IO dispatcher.
                    client.newCall(request).execute().use { response ->
                        Triple(response.isSuccessful, response.code, response.body?.string() ?: "")
                    }
                } catch (e: Exception) {
                    null
                }
            }
            // Cleared before branching, so every outcome below re-enables the form.
            isLoadingState.value = false
            // A null result means execute threw, for example on a connection failure or a timeout.
            if (result == null) {
                errorMessageState.value = "Impossible de joindre le serveur. Vérifiez que votre smartphone est connecté au même réseau Wi-Fi."
                return@launch
            }
            // Only statusCode is used below. It appears in the fallback error texts.
            val (isSuccess, statusCode, bodyStr) = result
            // A 401 with {"message":"x"} shows x. A 401 JSON body without a message shows "Erreur
            // de connexion (401)". A 500 with a non-JSON body makes JSONObject throw and shows
            // "Erreur serveur (500)".
            if (!isSuccess) {
                val serverMsg = try {
                    JSONObject(bodyStr).optString("message", "Erreur de connexion ($statusCode)")
                } catch (e: Exception) {
                    "Erreur serveur ($statusCode)"
                }
                errorMessageState.value = serverMsg
                return@launch
            }
            // A 2xx body that is not JSON throws here, and the outer catch shows the JSONException
            // class and message.
            val json = JSONObject(bodyStr)
            // A missing or non-boolean flag counts as false, so the login completes directly.
            val mustChange = json.optBoolean("doit_changer_mot_de_passe", false)
            val agentObj = json.optJSONObject("agent")
            // optString turns a numeric id such as 42 into "42". If there is no agent object, or
            // the object has no id, the raw untrimmed identifier is used as the id.
            loggedAgentIdState.value = agentObj?.optString("id", identifierState.value) ?: identifierState.value
            if (agentObj != null) {
                // The name falls back from nom_complet to nom to "Salarié".
                val nom = agentObj.optString("nom_complet", agentObj.optString("nom", "Salarié"))
                val service = agentObj.optString("service", "Commerce & Ventes")
                val site = agentObj.optString("site", "Siège Social Plateau")
                // The session and login are stored only when an agent object is present. Without
                // one, onLoginSuccess still runs with the identifier and nothing is saved.
                SessionManager.saveAgentSession(context, loggedAgentIdState.value, nom, service, site)
                SessionManager.setAgentLogin(context, identifierState.value.trim())
            }
            // On a forced change the session is already saved, but onLoginSuccess waits until
            // the new password is accepted. loggedAgentIdState keeps the id for that later step.
            if (mustChange) {
                // Opens the modal, which cannot be dismissed. onLoginSuccess is left to
                // executeChangePassword.
                showChangePasswordDialogState.value = true
            } else {
                // A normal login reports the stored agent id right away.
                onLoginSuccess(loggedAgentIdState.value)
            }
        } catch (e: Exception) {
            // This catches request building failures, such as a malformed base URL, and the JSON
            // parse of a 2xx body. The exception's class and message are shown in the error box.
            isLoadingState.value = false
            Log.e("PresenciaLogin", "Login exception", e)
            errorMessageState.value = "Erreur (${e.javaClass.simpleName}): ${e.message ?: e.localizedMessage ?: "Inconnue"}"
        }
    }
}
