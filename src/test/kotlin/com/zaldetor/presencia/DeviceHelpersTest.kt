/*
 * Exercises the device helpers on top of AppTestBase: the notification sync worker, the keystore
 * key, biometric availability and the Wi-Fi presence proof. The sync tests start the unique
 * one-off work and wait until it succeeds. They then check the requests the local backend recorded
 * and the notifications that were posted. The other tests set up Robolectric shadows and call the
 * helpers directly.
 */
package com.zaldetor.presencia

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.hardware.biometrics.BiometricManager
import android.net.wifi.WifiManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zaldetor.presencia.crypto.BiometricHelper
import com.zaldetor.presencia.crypto.BiometricHelper.BiometricStatus.AVAILABLE
import com.zaldetor.presencia.crypto.KeystoreManager
import com.zaldetor.presencia.location.LocationHelper
import com.zaldetor.presencia.location.LocationHelper.PresenceProof
import com.zaldetor.presencia.notifications.PresenciaNotificationHelper
import com.zaldetor.presencia.notifications.PresenciaNotificationSyncWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWifiInfo
import java.security.KeyFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class DeviceHelpersTest : AppTestBase() {
    /**
     * A getter, so each read takes a fresh list of the notifications the NotificationManager shows
     * at that moment.
     */
    private val posted get() = context.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { it.notification }

    /** Waits (10 s at most) until the one-off sync has succeeded. */
    private fun awaitSync() {
        // Polls the unique one-off work every 50 ms. Idling the main looper lets main-thread work
        // the worker depends on run, and check throws IllegalStateException once 10 seconds pass
        // without success.
        val end = System.currentTimeMillis() + 10_000
        while (WorkManager.getInstance(context).getWorkInfosForUniqueWork(PresenciaNotificationSyncWorker.ONE_OFF_WORK).get()
                .none { it.state == WorkInfo.State.SUCCEEDED }) {
            check(System.currentTimeMillis() < end) { "notification sync did not succeed" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    @Test fun launchSyncsTheAgentsNotificationsOntoTheChannel() {
        // The permission is granted so posting is allowed, and the route answers for the signed-in
        // agent AG-001 with two notifications.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        route("GET", "/notifications/AG-001", """{"notifications":[{"id":"N1","titre":"Pointage validé","message":"Arrivée 08:02"},{"id":"N2","titre":"Justificatif reçu","message":"En cours d'examen"}]}""")
        // use closes the scenario once the sync has succeeded, before the posted notifications are
        // read.
        launch().use { awaitSync() }
        // The titles are sorted because the test does not check the order of posting.
        assertEquals(listOf("Justificatif reçu", "Pointage validé"), posted.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }.sorted())
        assertTrue(posted.all { it.channelId == PresenciaNotificationHelper.CHANNEL_ID })
    }

    /**
     * With no signIn there is no agent session. The work must still end as SUCCEEDED, yet send no
     * request and post nothing.
     */
    @Test fun withoutSessionNothingIsAskedNorPosted() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        PresenciaNotificationHelper.createNotificationChannel(context)
        PresenciaNotificationSyncWorker.runOnce(context)
        awaitSync()
        assertTrue(requests.isEmpty())
        assertTrue(posted.isEmpty())
    }

    @Test fun deviceKeyExistsOnlyOnceGeneratedAndReadsAsEcPem() {
        // The key must be absent at the start, which holds because startHost installs
        // AndroidKeyStoreStub before every test.
        assertFalse(KeystoreManager.hasKey())
        assertNull(KeystoreManager.getPublicKeyPem())
        KeystoreManager.generateKeyPair()
        assertTrue(KeystoreManager.hasKey())
        val lines = KeystoreManager.getPublicKeyPem()!!.lines()
        // Checks the PEM layout: marker lines around Base64 body lines of 64 characters each. The
        // last body line may be shorter, which is why dropLast(1) leaves it out of the length
        // check.
        assertEquals("-----BEGIN PUBLIC KEY-----" to "-----END PUBLIC KEY-----", lines.first() to lines.last())
        val body = lines.subList(1, lines.size - 1)
        assertTrue(body.dropLast(1).all { it.length == 64 })
        // Decoding the joined body as an X.509 SubjectPublicKeyInfo proves it is a real EC key,
        // and a group order of 256 bits marks a 256-bit curve.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body.joinToString(""))))
        assertEquals(256, (key as ECPublicKey).params.order.bitLength())
    }

    @Test fun biometricAvailabilityFollowsTheFramework() {
        val framework = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
        // setCanAuthenticate on the shadow BiometricManager decides what the framework answers:
        // true must give AVAILABLE, and false must give anything else.
        framework.setCanAuthenticate(true)
        assertEquals(AVAILABLE, BiometricHelper.checkBiometricAvailability(context))
        framework.setCanAuthenticate(false)
        assertNotEquals(AVAILABLE, BiometricHelper.checkBiometricAvailability(context))
    }

    @Test fun presenceProofIsTheWifiConnectionWhenAllowedAndKnown() {
        fun connect(ssid: String, bssid: String) = shadowOf(context.getSystemService(WifiManager::class.java))
            .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid); shadowOf(it).setBSSID(bssid) })
        // While connected without ACCESS_FINE_LOCATION, the proof is empty. After the grant it
        // carries the SSID and BSSID, and a connection that reports WifiManager.UNKNOWN_SSID gives
        // an empty proof again.
        connect("Siege-Plateau", "a4:2b:b0:11:22:33")
        assertEquals(PresenceProof(null, null), LocationHelper.getPresenceProof(context))
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(PresenceProof("Siege-Plateau", "a4:2b:b0:11:22:33"), LocationHelper.getPresenceProof(context))
        connect(WifiManager.UNKNOWN_SSID, "02:00:00:00:00:00")
        assertEquals(PresenceProof(null, null), LocationHelper.getPresenceProof(context))
    }
}
