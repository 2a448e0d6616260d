/*
 * Shows the login screen for a returning agent whose identity SessionManager has remembered, with
 * either a password form or fingerprint buttons in one centred column. Every piece of UI state is
 * created here with remember and passed as MutableState objects to PresenciaLoginScreenContent and
 * triggerBiometricPrompt, so those functions can switch mode, set errors or change the remembered
 * id and this screen recomposes. Password mode starts as true, so the form appears first. The
 * fingerprint buttons show only once usePasswordModeState has been set to false. onLoginSuccess is
 * handed to both login paths unchanged.
 */
package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.zaldetor.presencia.crypto.BiometricHelper
import com.zaldetor.presencia.storage.SessionManager

// --- ÉCRAN LOGIN BIOMÉTRIQUE ---
@Composable
fun PresenciaLoginScreen(
    fragmentActivity: FragmentActivity,
    onLoginSuccess: (String) -> Unit
) {
    val darkSlate = Color(0xFF0F172A)
    val brandBlue = Color(0xFF003087)
    val context = LocalContext.current

    // The MutableState object is kept as its own value, not only as a delegate, so the same object
    // can be passed to the form and the biometric prompt, and any change they make is seen here.
    val rememberedAgentIdState = remember { mutableStateOf(SessionManager.getRememberedAgentId(context)) }
    var rememberedAgentId by rememberedAgentIdState
    // Name, role and site are read from SessionManager once, at first composition, and are not
    // reloaded afterwards. Only the "Changer de compte" button below changes them, by setting them
    // to null.
    var rememberedAgentNom by remember { mutableStateOf(SessionManager.getRememberedAgentNom(context)) }
    var rememberedAgentRole by remember { mutableStateOf(SessionManager.getRememberedAgentRole(context)) }
    var rememberedAgentSite by remember { mutableStateOf(SessionManager.getRememberedAgentSite(context)) }

    // Par défaut MODE MOT DE PASSE (fallback explicite si biométrie indisponible/annulée)
    val usePasswordModeState = remember { mutableStateOf(true) }
    var usePasswordMode by usePasswordModeState
    // A null value means no error row is drawn; any non-null text appears in red above the form or
    // buttons.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // The password form (PresenciaLoginScreenContent) and its states, as in the app's login screen
    val coroutineScope = rememberCoroutineScope()
    // The hardware check and the enabled flag are cached by remember, but the remembered-id test
    // sits outside it and is re-evaluated on every recomposition. For example, with biometrics
    // AVAILABLE and enabled but rememberedAgentId set to null by "Changer de compte",
    // canUseBiometrics becomes false at once.
    val canUseBiometrics = remember {
        BiometricHelper.checkBiometricAvailability(context) == BiometricHelper.BiometricStatus.AVAILABLE && SessionManager.isBiometricEnabled(context)
    } && !rememberedAgentId.isNullOrBlank()
    // The identifier field is prefilled with the remembered login, or starts empty when none is
    // stored.
    val identifier = remember { mutableStateOf(SessionManager.getRememberedLogin(context) ?: "") }
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val apiBaseUrl = remember { mutableStateOf(SessionManager.getServerUrl(context)) }
    val loggedAgentId = remember { mutableStateOf("") }
    val showChangePasswordDialog = remember { mutableStateOf(false) }
    // The dialog's editable URL starts as a copy of the stored server URL, so edits there leave
    // apiBaseUrl unchanged until something writes it back.
    val tempServerUrl = remember { mutableStateOf(apiBaseUrl.value) }
    val showServerConfigDialog = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // --- IDENTITE DU COMPTE ---
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(CircleShape)
                .background(Color(0xFFEFF6FF))
                .border(2.dp, Color(0xFFBFDBFE), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Fingerprint,
                contentDescription = "Empreinte",
                modifier = Modifier.size(42.dp),
                tint = brandBlue
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "Bon retour,",
                fontSize = 13.sp,
                color = Color(0xFF64748B),
                fontWeight = FontWeight.Medium
            )
            // Falls back to the generic "Salarié" label when no name is remembered.
            Text(
                text = rememberedAgentNom ?: "Salarié",
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                color = darkSlate,
                textAlign = TextAlign.Center
            )
            // The role line appears only for a non-blank role, and the site falls back to "Site".
            // For example, role "Agent" with no site shows "Agent • Site".
            if (!rememberedAgentRole.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = "$rememberedAgentRole • ${rememberedAgentSite ?: "Site"}",
                    fontSize = 11.sp,
                    color = Color(0xFF94A3B8),
                    textAlign = TextAlign.Center
                )
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        errorMessage.value?.let { Text(it, color = Color(0xFF991B1B), fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }

        // Mode mot de passe : le formulaire remplace les boutons d'empreinte
        if (usePasswordMode) {
            // PresenciaLoginScreenContent returns a function that is called at once with this
            // ColumnScope, so the form is laid out inside this Column. The third argument is an
            // empty lambda.
            PresenciaLoginScreenContent(
                darkSlate, canUseBiometrics, {}, identifier, brandBlue, password, passwordVisible, isLoading,
                coroutineScope, errorMessage, context, onLoginSuccess, apiBaseUrl, loggedAgentId, showChangePasswordDialog,
                usePasswordModeState, fragmentActivity, rememberedAgentIdState, tempServerUrl, showServerConfigDialog
            )(this)
            // Leaving the Column block here means the fingerprint buttons are never emitted while
            // password mode is on.
            return@Column
        }

        // Bouton Empreinte
        Button(
            onClick = {
                // The same prompt as the app's login screen (PresenciaLoginScreen.kt)
                triggerBiometricPrompt(fragmentActivity, rememberedAgentIdState, usePasswordModeState, errorMessage, context, onLoginSuccess)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brandBlue)
        ) {
            // The icon and label sit side by side in the button's row, with 8 dp between them.
            Icon(Icons.Default.Fingerprint, contentDescription = "Biométrie", modifier = Modifier.size(22.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("Se connecter avec l'empreinte", fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }

        // Passage au mode mot de passe
        OutlinedButton(
            onClick = { usePasswordMode = true },
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.dp, Color(0xFFE2E8F0))
        ) {
            // This button only switches to password mode and keeps the remembered agent. Biometric
            // login stays possible if the form later sets usePasswordModeState back to false.
            Text("DÉPANNAGE : CONNEXION PAR CIN", fontWeight = FontWeight.Bold, fontSize = 9.sp, letterSpacing = 0.5.sp)
        }

        // Changer d'utilisateur
        TextButton(
            onClick = {
                SessionManager.clearRememberedAgent(context)
                rememberedAgentId = null
                rememberedAgentNom = null
                rememberedAgentRole = null
                rememberedAgentSite = null
                usePasswordMode = true
            },
            contentPadding = PaddingValues(vertical = 4.dp)
        ) {
            // The click handler first clears the stored agent, then nulls the local copies. The
            // null id disables biometrics on the next recomposition, and password mode shows the
            // form.
            Text("Changer de compte / Connexion classique", color = Color.Gray, fontSize = 10.sp)
        }
    }
}
