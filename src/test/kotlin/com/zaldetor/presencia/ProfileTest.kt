/*
 * Covers the "Compte" tab: choosing a photo, changing the password and turning on fingerprint
 * login. open() signs in, launches and moves to the tab, and later steps in each test depend on
 * the screen it leaves. The password test reroutes /auth/change-password between attempts, so one
 * form goes through local validation, a server refusal and then success. Results are read from
 * SessionManager, from the screen and from the posted body.
 */
package com.zaldetor.presencia

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.zaldetor.presencia.storage.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** J8: the PROFIL tab ("Compte"). */
class ProfileTest : AppTestBase() {
    private fun open(): ActivityScenario<MainActivity> {
        signIn()
        val scenario = launch()
        // Text alone may match several nodes, so the click-action matcher picks out the tab.
        compose.onNode(hasText("Compte") and hasClickAction()).performClick()
        waitForText("Changer le mot de passe")
        return scenario
    }

    @Test fun pickedPhotoIsKept() {
        val scenario = open()
        compose.onNodeWithText("Ajouter une photo").performClick()
        val uri = Uri.parse("content://media/external/images/7")
        scenario.onActivity {
            val shadow = shadowOf(it)
            // Skips activities started for other reasons until it reaches the content picker
            // launched by the photo button.
            var started = shadow.nextStartedActivityForResult
            while (started.intent.action != Intent.ACTION_GET_CONTENT) started = shadow.nextStartedActivityForResult
            // Sends the picker a successful result carrying the chosen URI.
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitForText("Modifier la photo")
        // The URI is stored as its string form.
        assertEquals(uri.toString(), SessionManager.getAvatarUri(context))
    }

    @Test fun passwordChangeShowsTheOutcome() {
        open()
        compose.onNodeWithText("Ancien mot de passe").performTextInput("vieux1")
        compose.onNodeWithText("Nouveau mot de passe").performTextInput("abc")
        compose.onNodeWithText("Enregistrer").performClick()
        waitForText("au moins 6 caractères", substring = true)
        // A password that is too short is rejected locally, so no change-password request reaches
        // the server.
        assertTrue(requests.none { it.path!!.endsWith("/change-password") })

        route("POST", "/auth/change-password", """{"message":"Ancien mot de passe incorrect."}""", 401)
        // Replaces "abc" with "neuf123", while the old password stays "vieux1".
        compose.onNodeWithText("Nouveau mot de passe").performTextReplacement("neuf123")
        compose.onNodeWithText("Enregistrer").performClick()
        waitForText("Ancien mot de passe incorrect.")

        // The form is resent unchanged, and this time an empty 201-free success body is answered.
        route("POST", "/auth/change-password", "{}")
        compose.onNodeWithText("Enregistrer").performClick()
        waitForText("Mot de passe modifié avec succès.")
        val body = sent("POST", "/auth/change-password")
        // identifiant must hold the signed-in login, next to the old and new passwords.
        assertEquals(listOf("awa.kone", "vieux1", "neuf123"),
            listOf("identifiant", "ancien_mot_de_passe", "nouveau_mot_de_passe").map(body::getString))
    }

    @Test fun fingerprintSwitchEnablesFingerprintLogin() {
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        open()
        // onNode expects exactly one toggleable node on the screen, which here is the fingerprint
        // switch.
        compose.onNode(isToggleable()).performClick()
        assertTrue(SessionManager.isBiometricEnabled(context))
    }
}
