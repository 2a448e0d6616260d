/*
 * Drives the home screen and the bottom tabs of MainActivity against canned server replies, then
 * checks both what the screen shows and the JSON bodies the app posted. The punch helpers rely on
 * a fixed order: sign in, route a first daily status, launch, wait until SessionManager holds the
 * cached status date, and only then route the status that later reads should see. click and gone
 * put waits around compose actions, so asynchronous replies can land before anything is asserted.
 * Each test then reads the posted body with sent and compares selected fields.
 */
package com.zaldetor.presencia

import android.Manifest
import android.app.Application
import android.net.wifi.WifiManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zaldetor.presencia.storage.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** J6 (home and punching) and the main scaffold's tabs, through MainActivity. */
class HomeTest : AppTestBase() {
    /**
     * Prefix of the punch reply, left open right after "statut": so each test appends its own
     * status and extra fields and closes the object; the arrival test adds "VALIDE"} and the late
     * test adds "RETARD" with motif_court, est_retard and anomalie_id.
     */
    private val answer = """{"type":"ARRIVEE","heure_serveur":"08:12:40","date_serveur":"2025-01-06","site_nom":"Agence Cocody","score_confiance":100,"statut":"""

    /**
     * Routes the daily status read for AG-001; only est_en_poste varies, while every timestamp and
     * duration is zero and dernier_type is null.
     */
    private fun status(enPoste: Boolean) = route("GET", "/pointages/statut-jour/AG-001",
        """{"est_en_poste":$enPoste,"arrivee_timestamp":0,"depart_timestamp":0,"duree_secondes":0,"dernier_type":null,"date_jour":"2025-01-06"}""")

    /**
     * Waits for the text before clicking, because the node may belong to a screen that is still
     * loading.
     */
    private fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Blocks for up to 5 s until no node carries the text, which proves a dialog or message
     * closed; compose's waitUntil throws once that time runs out.
     */
    private fun gone(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Signs in, launches, waits until the first status read is cached, routes the next one, then punches. */
    private fun punchArrival(thenEnPoste: Boolean = false) {
        signIn()
        status(false)
        launch()
        // Routing the second status before this point could let the very first read return it;
        // waiting for the cached date ties the swap to the end of that first read.
        compose.waitUntil(5_000) { SessionManager.getPointageDateJour(context) != null }
        status(thenEnPoste)
        click("Pointer mon arrivée")
        click("Confirmer l'arrivée")
    }

    @Test fun arrivalSendsTheWifiProofShowsTheServersDetailsCachesTheStatusThenDepartureFollows() {
        // Grants location permission, which Android requires before it reveals the SSID, then
        // fakes the current Wi-Fi connection that the punch must report.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(
            ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Siege-Plateau"); shadowOf(it).setBSSID("a4:2b:b0:11:22:33") })
        route("POST", "/pointages", "$answer\"VALIDE\"}", 201)
        SessionManager.setDeviceUid(context, "DEVICE-1234ABCD")
        // thenEnPoste = true makes the status read after the punch report the agent as in post,
        // which is what lets "Prendre mon poste" lead to "En poste".
        punchArrival(thenEnPoste = true)
        waitForText("Agence Cocody")
        waitForText("08:12:40 · 2025-01-06")
        val body = sent("POST", "/pointages")
        // Maps field names to their values and compares them as one list, so a mismatch shows all
        // five at once.
        assertEquals(listOf("AG-001", "ARRIVEE", "DEVICE-1234ABCD", "Siege-Plateau", "a4:2b:b0:11:22:33"),
            listOf("agent_id", "type", "device_uid", "wifi_ssid", "bssid").map { body.getString(it) })
        click("Prendre mon poste")
        waitForText("En poste")
        assertTrue(SessionManager.isAgentEnPoste(context))
        click("Pointer mon départ")
        click("Confirmer le départ")
        waitForText("Agence Cocody")
        // sent now yields the departure body, so its type must be DEPART rather than the earlier
        // ARRIVEE.
        assertEquals("DEPART", sent("POST", "/pointages").getString("type"))
    }

    @Test fun lateArrivalIsJustifiedWithTypeAndMotif() {
        // The late reply carries anomaly id ANO-7, which the justification below must send back.
        route("POST", "/pointages", "$answer\"RETARD\",\"motif_court\":\"Retard de 12 min\",\"est_retard\":true,\"anomalie_id\":\"ANO-7\"}", 201)
        route("POST", "/justifications", "{}", 201)
        punchArrival()
        waitForText("Pointage en anomalie")
        click("Justifier mon retard")
        click("Santé")
        compose.onNodeWithText("Motif").performTextInput("Panne du bus")
        click("Envoyer aux RH")
        // The justify button disappearing shows that the form closed after the send.
        gone("Justifier mon retard")
        val body = sent("POST", "/justifications")
        // Picking "Santé" on screen must become SANTE in type_justificatif.
        assertEquals(listOf("AG-001", "ANO-7", "SANTE", "Panne du bus"),
            listOf("agent_id", "anomalie_id", "type_justificatif", "motif").map { body.getString(it) })
    }

    @Test fun refusedPunchShowsTheServersMessageUntilClosed() {
        // A 409 refusal whose message is expected on screen word for word.
        route("POST", "/pointages", """{"message":"Vous êtes déjà en poste."}""", 409)
        punchArrival()
        waitForText("Vous êtes déjà en poste.")
        compose.onNodeWithContentDescription("Fermer").performClick()
        gone("Vous êtes déjà en poste.")
    }

    @Test fun tabsShowEachScreenAndHeaderLogoutForgetsTheAgent() {
        signIn()
        launch()
        click("Historique")
        waitForText("Vos pointages récents")
        click("Compte")
        waitForText("Mon compte")
        click("Accueil")
        compose.onNodeWithContentDescription("Déconnexion").performClick()
        waitForText("Se connecter")
        // Logout must clear both the live session and the remembered agent id.
        assertFalse(SessionManager.isLoggedIn(context))
        assertNull(SessionManager.getRememberedAgentId(context))
    }
}
