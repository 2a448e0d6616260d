/*
 * Starts MainActivity from different stored states and checks which first screen appears: no key
 * pair leads to enrollment, a key without a session leads to login, and a session leads to home.
 * The background tests move the scenario to CREATED and let the main looper run, so the stop is
 * recorded as a background timestamp. They then rewrite that timestamp into the past before
 * resuming, and that age decides whether the session survives. The cold-start test writes an old
 * timestamp before launch, so the check has to happen before any screen is shown.
 */
package com.zaldetor.presencia

import android.Manifest
import android.app.NotificationManager
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkManager
import com.zaldetor.presencia.crypto.KeystoreManager
import com.zaldetor.presencia.notifications.PresenciaNotificationHelper
import com.zaldetor.presencia.storage.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** J1 (launch and routing) and J10 (auto-logout after background), through MainActivity. */
class LaunchTest : AppTestBase() {

    @Test fun launchWithoutKeyShowsEnrollmentAndPreparesNotifications() {
        // single() fails if launch requested no permission or more than one.
        launch().onActivity { activity ->
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        }
        waitForText("Enrôlement de l'appareil")
        val manager = context.getSystemService(NotificationManager::class.java)!!
        assertNotNull(manager.getNotificationChannel(PresenciaNotificationHelper.CHANNEL_ID))
        val work = WorkManager.getInstance(context)
        // Both unique work names must have at least one entry once launch is done.
        assertTrue(work.getWorkInfosForUniqueWork("presencia_notification_sync").get().isNotEmpty())
        assertTrue(work.getWorkInfosForUniqueWork("presencia_notification_sync_now").get().isNotEmpty())
    }

    @Test fun launchWithKeyAndNoSessionShowsLogin() {
        // A key pair in the keystore is what separates this login case from the enrollment case.
        KeystoreManager.generateKeyPair()
        launch()
        waitForText("Connexion")
    }

    @Test fun launchWithSessionShowsHome() {
        signIn()
        launch()
        waitForText("Accueil")
    }

    @Test fun backFromBackgroundPastTheTimeoutLogsOutWithinItKeepsTheSession() {
        KeystoreManager.generateKeyPair()
        signIn()
        val scenario = launch()
        waitForText("Accueil")
        fun backgroundFor(minutes: Int) {
            scenario.moveToState(Lifecycle.State.CREATED)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // ProcessLifecycleOwner reports ON_STOP after 700 ms
            // Checks that the stop was recorded before overwriting it, so a timestamp that is
            // never written fails here instead of passing unnoticed.
            assertTrue(SessionManager.getBackgroundTimestamp(context) > 0L)
            // For example, minutes = 2 sets the timestamp 120 000 ms in the past.
            SessionManager.setBackgroundTimestamp(context, System.currentTimeMillis() - minutes * 60_000L)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
        }
        backgroundFor(2)
        assertTrue(SessionManager.isLoggedIn(context))
        compose.onNodeWithText("Accueil").assertExists()
        // Two minutes kept the session and six ends it, so the limit lies above two minutes and at
        // most six.
        backgroundFor(6)
        assertFalse(SessionManager.isLoggedIn(context))
        waitForText("Connexion")
    }

    @Test fun timeoutAfterTheActivityWasRecreatedShowsLoginOnTheNewActivity() {
        KeystoreManager.generateKeyPair()
        signIn()
        // recreate swaps in a new activity instance, so the logout must reach that instance rather
        // than the first one.
        val scenario = launch().recreate()
        waitForText("Accueil")
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        SessionManager.setBackgroundTimestamp(context, System.currentTimeMillis() - 6 * 60_000L)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Connexion")
    }

    @Test fun coldStartAfterTheTimeoutClearsTheSessionBeforeTheFirstScreen() {
        KeystoreManager.generateKeyPair()
        signIn()
        SessionManager.setBackgroundTimestamp(context, System.currentTimeMillis() - 10 * 60_000L)
        launch()
        // Asserted right after launch, before waiting for any screen.
        assertFalse(SessionManager.isLoggedIn(context))
        waitForText("Connexion")
    }
}
