/*
 * Exercises the login paths from the LOGIN screen against canned replies: password sign-in, local
 * and server errors, the forced password change, fingerprint sign-in and its fallbacks, and the
 * server address setting. Every test starts with a generated key pair, so launch reaches login
 * instead of enrollment. The fingerprint cases first sign in and then clear the session, which
 * leaves a remembered agent for the prompt to restore. Outcomes are checked on screen, in
 * SessionManager and in the request bodies returned by sent.
 */
package com.zaldetor.presencia

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.activity.compose.setContent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zaldetor.presencia.crypto.KeystoreManager
import com.zaldetor.presencia.storage.SessionManager
import com.zaldetor.presencia.ui.screens.PresenciaLoginScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** J3 (password login and forced change), J4 (fingerprint login), J5 (server address), from LOGIN. */
class LoginTest : AppTestBase() {
    /**
     * Login reply whose doit_changer_mot_de_passe flag decides whether the password change screen
     * comes next.
     */
    private fun agent(mustChange: Boolean) =
        """{"doit_changer_mot_de_passe":$mustChange,"agent":{"id":"AG-001","nom_complet":"Awa Koné","service":"Comptabilité","site":"Siège Plateau"}}"""

    @Before fun enrolled() = KeystoreManager.generateKeyPair()

    /**
     * Clears the field before typing, so a retyped value replaces the old one instead of being
     * appended to it.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).run { performTextClearance(); performTextInput(text) }

    private fun logIn(login: String = "awa.kone", password: String = "Awa2024!") {
        type("Identifiant", login)
        type("Mot de passe", password)
        compose.onNodeWithText("Se connecter").performClick()
    }

    @Test fun goodCredentialsOpenHomeAndSaveTheSession() {
        route("POST", "/auth/login", agent(false))
        launch()
        logIn()
        waitForText("Accueil")
        assertEquals("AG-001", SessionManager.getAgentId(context))
        assertEquals("awa.kone", SessionManager.getRememberedLogin(context))
        assertEquals("Awa2024!", sent("POST", "/auth/login").getString("password"))
    }

    @Test fun loginErrorsAreShown() {
        route("POST", "/auth/login", """{"message":"Identifiant ou mot de passe incorrect."}""", 401)
        launch()
        // Clicks with both fields still empty, so the message comes from local validation and
        // needs no reply.
        compose.onNodeWithText("Se connecter").performClick()
        waitForText("Veuillez saisir votre identifiant et votre mot de passe.")
        logIn(password = "faux")
        waitForText("Identifiant ou mot de passe incorrect.")
        // The same fields are sent again and this time answered with an empty 500, whose code must
        // appear in the message.
        route("POST", "/auth/login", "", 500)
        compose.onNodeWithText("Se connecter").performClick()
        waitForText("Erreur serveur (500)")
        // With the test server stopped, the next click cannot connect and must show the
        // unreachable-server text.
        server.shutdown()
        compose.onNodeWithText("Se connecter").performClick()
        waitForText("Impossible de joindre le serveur", substring = true)
        assertFalse(SessionManager.isLoggedIn(context))
    }

    @Test fun forcedPasswordChangeChecksBothFieldsThenOpensHome() {
        route("POST", "/auth/login", agent(true))
        route("POST", "/auth/change-password", """{"message":"ok"}""")
        launch()
        // The temporary password typed here must come back as ancien_mot_de_passe.
        logIn(password = "Bienvenue1")
        waitForText("Changement de mot de passe")
        // Three characters, below the six required, trigger the length message.
        type("Nouveau mot de passe", "abc")
        compose.onNodeWithText("Valider").performClick()
        waitForText("Le nouveau mot de passe doit comporter au moins 6 caractères.")
        type("Nouveau mot de passe", "Secret42")
        // The two entries differ only in their last character, which triggers the mismatch
        // message.
        type("Confirmer le mot de passe", "Secret43")
        compose.onNodeWithText("Valider").performClick()
        waitForText("Les deux mots de passe ne correspondent pas.")
        type("Confirmer le mot de passe", "Secret42")
        compose.onNodeWithText("Valider").performClick()
        waitForText("Accueil")
        val body = sent("POST", "/auth/change-password")
        assertEquals("Bienvenue1", body.getString("ancien_mot_de_passe"))
        assertEquals("Secret42", body.getString("nouveau_mot_de_passe"))
    }

    private fun rememberedAgentWithFingerprint() {
        // Makes the platform report that biometrics can be used, so the fingerprint path is
        // offered.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        signIn()
        // Clearing the session right after signIn logs the agent out but keeps the remembered
        // agent that the fingerprint restores.
        SessionManager.clearSession(context)
        SessionManager.setBiometricEnabled(context, true)
    }

    @Test fun fingerprintRestoresTheRememberedAgent() {
        rememberedAgentWithFingerprint()
        launch()
        // The prompt appears asynchronously, and no password form may be shown behind it.
        compose.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        compose.onNodeWithText("Identifiant").assertDoesNotExist()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitForText("Accueil")
        assertEquals("AG-001", SessionManager.getAgentId(context))
        assertTrue(SessionManager.isLoggedIn(context))
    }

    @Test fun cancelledFingerprintShowsThePasswordFormPrefilled() {
        rememberedAgentWithFingerprint()
        launch()
        compose.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // After a cancel, the password form must come up with the remembered login already filled
        // in.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Annulé")
        waitForText("Se connecter")
        waitForText("awa.kone")
        assertFalse(SessionManager.isLoggedIn(context))
    }

    @Test fun fingerprintScreenFallsBackToThePasswordForm() {
        route("POST", "/auth/login", agent(false))
        var loggedIn: String? = null
        val scenario = launch()
        rememberedAgentWithFingerprint()
        // Hosts PresenciaLoginScreen directly with a callback that records the id, after the
        // remembered agent was set up.
        scenario.onActivity { it.setContent { PresenciaLoginScreen(it) { id -> loggedIn = id } } }
        compose.onNodeWithText("Se connecter avec l'empreinte").performClick()
        // The CIN troubleshooting link opens the password form.
        compose.onNodeWithText("DÉPANNAGE : CONNEXION PAR CIN").performClick()
        waitForText("MOT DE PASSE")
        compose.onNodeWithText("Se connecter avec l'empreinte").performClick()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Annulé")
        waitForText("awa.kone")
        compose.onNodeWithText("Votre mot de passe").performTextInput("Awa2024!")
        compose.onNodeWithText("SE CONNECTER").performClick()
        // Success is seen only through the callback, since this screen does not navigate on its
        // own.
        compose.waitUntil(5_000) { loggedIn == "AG-001" }
    }

    @Test fun serverAddressIsSavedTrimmedAndUsedByTheNextLogin() {
        route("POST", "/auth/login", agent(false))
        launch()
        compose.onNodeWithText("Configuration serveur").performClick()
        val url = server.url("/autre/v1").toString()
        // Typed with leading spaces and a trailing slash; the saved value must equal the bare URL.
        type("URL Backend", "  $url/ ")
        compose.onNodeWithText("Sauvegarder").performClick()
        assertEquals(url, SessionManager.getServerUrl(context))
        logIn()
        // The next login has to go to /autre/v1/auth/login, which shows that endpoint paths are
        // appended to the saved base URL.
        compose.waitUntil(5_000) { requests.any { it.path == "/autre/v1/auth/login" } }
    }
}
