/*
 * Drives the enrollment screen end to end against the local backend from AppTestBase: typed
 * credentials, HR approval polling, refusals and QR codes read by the camera. SpyCamera keeps the
 * camera that received a preview callback, so a test can feed it a frame built by frame(). sent()
 * reads back the JSON the app posted. Routes are set before launch, and a route changed mid-test
 * applies to the next request.
 */
package com.zaldetor.presencia

import android.Manifest
import android.app.Application
import android.hardware.Camera
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.zaldetor.presencia.storage.SessionManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import java.security.Security

/** J2: enrollment from typed credentials or a scanned QR code, HR approval, refusals. */
@Config(shadows = [EnrollTest.SpyCamera::class])
class EnrollTest : AppTestBase() {
    /** ShadowCamera that keeps the camera the app gave a preview callback, to feed it frames. */
    @Implements(Camera::class)
    class SpyCamera : ShadowCamera() {
        /**
         * Records this camera only when a real callback is set, so clearing the callback does not
         * replace last.
         */
        @Implementation
        override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
            super.setPreviewCallback(cb)
            if (cb != null) last = this
        }
        /**
         * A companion field, so it keeps the last camera from one scan to the next.
         */
        companion object { var last: SpyCamera? = null }
    }

    /**
     * Used with code 403 for refusals, and the tests expect this message on screen.
     */
    private val refused = """{"message":"Jeton d'activation invalide."}"""

    /**
     * Waits up to 5 s for the text first, since the screen changes asynchronously after each
     * request.
     */
    private fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Waits for "Matricule" because the form may not be shown yet, then fills both fields and
     * submits.
     */
    private fun send(mat: String, tok: String) {
        waitForText("Matricule")
        compose.onNodeWithText("Matricule").performTextInput(mat)
        compose.onNodeWithText("Jeton d'activation").performTextInput(tok)
        click("Envoyer la demande")
    }

    @Test fun typedCredentialsWaitForHrThenLeadToLogin() {
        // Read before launch because the status route is built with it; the test later checks that
        // the same UID is kept.
        val uid = SessionManager.getDeviceUid(context)!!
        route("POST", "/enrolement", """{"agent":{"nom_complet":"Awa Koné"}}""")
        route("GET", "/enrolement/statut/$uid", """{"statut":"ACTIF","agent":{"id":"AG-7","nom_complet":"Awa Koné"}}""")
        launch()
        send("MAT-7", "TOK-7")
        waitForText("En attente de validation RH")
        waitForText("Appareil : $uid")
        // Moves the compose clock 3 s ahead, so steps on the waiting screen that depend on time
        // happen without real waiting.
        compose.mainClock.advanceTimeBy(3_000)
        click("Continuer vers la connexion")
        waitForText("Se connecter")
        assertEquals("AG-7", SessionManager.getRememberedAgentId(context))
        assertEquals(uid, SessionManager.getDeviceUid(context))
        // The posted body must carry both typed values, the device UID and a PEM public key.
        val body = sent("POST", "/enrolement")
        assertEquals("MAT-7", body.getString("matricule"))
        assertEquals("TOK-7", body.getString("token"))
        assertEquals(uid, body.getString("device_uid"))
        assertTrue(body.getString("cle_publique").startsWith("-----BEGIN PUBLIC KEY-----"))
    }

    @Test fun blankRefusedOrKeylessEnrollmentsFail() {
        // Submitting with empty fields must fail locally with its own message. The 403 refusal
        // then shows the body's message, and the later 500 shows the code.
        route("POST", "/enrolement", refused, 403)
        launch()
        click("Envoyer la demande")
        waitForText("Veuillez saisir votre matricule et votre jeton d'activation.")
        send("MAT-7", "BAD")
        waitForText("Jeton d'activation invalide.")
        click("Réessayer")
        route("POST", "/enrolement", "{}", 500)
        click("Envoyer la demande")
        waitForText("Erreur serveur (500)")
        click("Réessayer")
        // The phone cannot make its key: onError leads to the login screen.
        Security.removeProvider("AndroidKeyStore")
        click("Envoyer la demande")
        waitForText("Se connecter")
    }

    /** An NV21 preview frame (640x480, the shadow's size) whose Y plane shows [text] as a QR code. */
    private fun frame(text: String): ByteArray {
        // The QR matrix is 400x400. Index i maps to column i % 640 and row i / 640, so dark
        // modules in the top-left square become 0 and every other byte, including the chroma bytes
        // past row 480, is -1 (0xFF, white).
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        return ByteArray(640 * 480 * 3 / 2) { i -> if (i % 640 < 400 && i / 640 < 400 && qr[i % 640, i / 640]) 0 else -1 }
    }

    @Test fun qrCodesAsJsonUriOrRawTokenArePosted() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        // A back camera has to exist for the scanner to open one.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // Both routes refuse, so each scan ends on the error screen, and its Réessayer button must
        // release the camera.
        route("POST", "/qr/enrolement", refused, 403)
        route("POST", "/enrolement", refused, 403)
        launch()
        fun scan(text: String, path: String): JSONObject {
            click("Scanner le QR code RH")
            waitForText("Caméra Active en Direct")
            // last!! is the camera of this scan, set when the scanner installed its callback.
            SpyCamera.last!!.invokePreviewCallback(frame(text))
            click("Réessayer")
            assertTrue(SpyCamera.last!!.isReleased)
            return sent("POST", path)
        }
        // The JSON code names its own "api" URL, so it is posted to /qr/enrolement, while the URI
        // and the raw text go to /enrolement.
        val json = scan("""{"matricule":"MAT-1","token":"TOK-1","api":"${server.url("/api/v1/qr/enrolement")}"}""", "/qr/enrolement")
        assertEquals("MAT-1" to "TOK-1", json.getString("matricule") to json.getString("token"))
        val uri = scan("presencia://enrol?matricule=MAT-2&token=TOK-2", "/enrolement")
        assertEquals("MAT-2" to "TOK-2", uri.getString("matricule") to uri.getString("token"))
        val raw = scan("  RAWTOKEN-0123456789 ", "/enrolement")
        // Raw text is expected to be sent as the token alone, trimmed and cut to 16 characters,
        // with an empty matricule.
        assertEquals("" to "RAWTOKEN-0123456", raw.getString("matricule") to raw.getString("token"))
    }
}
