/*
 * Renders the body of the login card as a composable. It holds an identifier field, a password
 * field with a show/hide toggle, a login button, an optional fingerprint button, an enrollment
 * link, and a small button showing the current server address. All screen state lives in
 * MutableState holders passed in by the caller, so typing and toggling write straight into those
 * holders, and Compose recomposes from them. The login button hands the form, server, error,
 * loading and dialog holders to executeLogin. The fingerprint button first turns
 * usePasswordModeState off and then calls triggerBiometricPrompt, and the server button seeds
 * tempServerUrlState before raising the server dialog flag.
 */
package com.zaldetor.presencia.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own. Every field is a color, a fixed flag, a callback, a host object or a
 * MutableState owned by the caller, so the caller must keep passing the same holders it reads
 * elsewhere, or writes made here will not reach it. canUseBiometrics is a val, so whether the
 * fingerprint button appears is decided when this object is built.
 */
internal class PresenciaLoginScreenContent(
    private val darkSlate: Color,
    private val canUseBiometrics: Boolean,
    private val onNavigateToEnroll: () -> Unit,
    private val identifierState: MutableState<String>,
    private val brandBlue: Color,
    private val passwordState: MutableState<String>,
    private val passwordVisibleState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val errorMessageState: MutableState<String?>,
    private val context: Context,
    private val onLoginSuccess: (String) -> Unit,
    private val apiBaseUrlState: MutableState<String>,
    private val loggedAgentIdState: MutableState<String>,
    private val showChangePasswordDialogState: MutableState<Boolean>,
    private val usePasswordModeState: MutableState<Boolean>,
    private val fragmentActivity: FragmentActivity,
    private val rememberedAgentIdState: MutableState<String?>,
    private val tempServerUrlState: MutableState<String>,
    private val showServerConfigDialogState: MutableState<Boolean>
) {
    /**
     * Each child below reads MutableState values directly during composition, so a write to any of
     * those holders from anywhere recomposes the parts that read it. That includes writes made by
     * executeLogin or triggerBiometricPrompt, since both receive the holders themselves.
     */
    @Composable
    operator fun invoke(
        cardScope: ColumnScope
    ) {
        // spacedBy puts 12 dp between every pair of children, including the Spacers, so each
        // Spacer adds its own height on top of two 12 dp gaps.
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The identifier field is controlled: its text always comes from identifierState, and
            // each keystroke replaces the whole value. Prefilling or clearing identifierState
            // elsewhere therefore shows up here. No trimming or checking happens in this screen,
            // so executeLogin sees exactly what was typed.
            Column (
                content = {
                    Text(
                        text = "IDENTIFIANT (LOGIN OU MATRICULE)",
                        color = Color(0xFF64748B),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    OutlinedTextField(
                        value = identifierState.value,
                        onValueChange = { identifierState.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(
                                text = "Nom ou numéro d'agent",
                                color = Color(0xFFD0D5E0),
                                fontSize = 13.sp
                            )
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Outlined.Person,
                                contentDescription = "Person",
                                tint = brandBlue
                            )
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp)
                    )
                }
            )
            // passwordVisibleState drives both the trailing icon and visualTransformation, so the
            // two always agree. When it is true, the text is shown plain and the icon is
            // VisibilityOff. When it is false, PasswordVisualTransformation masks the text and the
            // icon is Visibility. Tapping the icon only flips the flag; passwordState keeps its
            // value, and the keyboard stays a password keyboard either way.
            Column (
                content = {
                    Text(
                        text = "MOT DE PASSE",
                        color = Color(0xFF64748B),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    OutlinedTextField(
                        value = passwordState.value,
                        onValueChange = { passwordState.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(
                                text = "Votre mot de passe",
                                color = Color(0xFFD0D5E0),
                                fontSize = 13.sp
                            )
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Default.Lock,
                                contentDescription = "Password",
                                tint = brandBlue
                            )
                        },
                        trailingIcon = {
                            IconButton(
                                onClick = {
                                    passwordVisibleState.value = !passwordVisibleState.value
                                },
                                content = {
                                    Icon(
                                        imageVector = if (passwordVisibleState.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                        contentDescription = "Toggle password visibility",
                                        tint = Color(0xFF8B92A6)
                                    )
                                }
                            )
                        },
                        visualTransformation = if (passwordVisibleState.value) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp)
                    )
                }
            )
            // With spacedBy(12.dp), the gap between the password field and the button is 12 + 4 +
            // 12 = 28 dp.
            Spacer(modifier = Modifier.height(4.dp))
            // The holders are passed rather than their current values, so executeLogin reads and
            // writes live state. The button is disabled whenever isLoadingState is true, which
            // stops further taps for as long as that flag stays set. Whatever sets or clears it,
            // the button and its spinner follow on the next recomposition.
            Button(
                onClick = {
                    executeLogin(
                        coroutineScope = coroutineScope,
                        identifierState = identifierState,
                        passwordState = passwordState,
                        errorMessageState = errorMessageState,
                        isLoadingState = isLoadingState,
                        context = context,
                        onLoginSuccess = onLoginSuccess,
                        apiBaseUrlState = apiBaseUrlState,
                        loggedAgentIdState = loggedAgentIdState,
                        showChangePasswordDialogState = showChangePasswordDialogState
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !isLoadingState.value,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = darkSlate
                ),
                content = {
                    // Spinner while the login request is running, label otherwise
                    if (isLoadingState.value) {
                        // A 20 dp spinner with a 2 dp stroke fits inside the 48 dp button height.
                        // It is drawn white to stand out against the darkSlate container.
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            text = "SE CONNECTER",
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            )
            // The fingerprint entry is left out of composition entirely when canUseBiometrics is
            // false, so no biometric call can start from this screen in that case.
            if (canUseBiometrics) {
                // usePasswordModeState is set to false before triggerBiometricPrompt runs, so the
                // flag has already changed when the prompt call begins. The prompt receives
                // fragmentActivity as its host, plus the remembered agent id, the error holder and
                // onLoginSuccess. It does not receive the typed identifier or password.
                TextButton(
                    onClick = {
                        usePasswordModeState.value = false
                        triggerBiometricPrompt(
                            fragmentActivity = fragmentActivity,
                            rememberedAgentIdState = rememberedAgentIdState,
                            usePasswordModeState = usePasswordModeState,
                            errorMessageState = errorMessageState,
                            context = context,
                            onLoginSuccess = onLoginSuccess
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // Icon, 6 dp gap and label sit in a centered Row, so the pair stays
                            // centered across the full-width button.
                            Icon(
                                imageVector = Icons.Default.Fingerprint,
                                contentDescription = "Biometrics",
                                tint = brandBlue
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "Se connecter avec l'empreinte",
                                color = brandBlue,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                )
            }
            // The enrollment link only invokes onNavigateToEnroll and touches no state here. The
            // identifier and password holders keep whatever was typed.
            TextButton(
                onClick = onNavigateToEnroll,
                modifier = Modifier.fillMaxWidth(),
                content = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // Uses the same icon, 6 dp gap and label layout as the fingerprint entry,
                        // tinted with brandBlue.
                        Icon(
                            imageVector = Icons.Default.Badge,
                            contentDescription = "Enrollment",
                            tint = brandBlue
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "Première connexion ? S'enrôler",
                            color = brandBlue,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            )
            // Gives a 12 + 6 + 12 = 30 dp gap before the server button, which sets it apart from
            // the login actions.
            Spacer(modifier = Modifier.height(6.dp))
            // The label is the raw apiBaseUrlState value, so the active server is always visible.
            // On tap, the current address is copied into tempServerUrlState before
            // showServerConfigDialogState is raised, so the dialog flag becomes true only once the
            // temporary value already matches the active one. This button never writes
            // apiBaseUrlState itself. The 30 dp height and 8 by 2 dp padding keep it smaller than
            // the other buttons.
            TextButton(
                onClick = {
                    tempServerUrlState.value = apiBaseUrlState.value
                    showServerConfigDialogState.value = true
                },
                modifier = Modifier.height(30.dp),
                contentPadding = PaddingValues(
                    horizontal = 8.dp,
                    vertical = 2.dp
                ),
                content = {
                    Text(
                        text = apiBaseUrlState.value,
                        color = Color(0xFF8B92A6),
                        fontSize = 11.sp
                    )
                }
            )
        }
    }
}
