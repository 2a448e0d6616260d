/*
 * Sets up notifications and enforces a logout after the app has been in the background too long.
 * On creation it creates the notification channel, schedules the periodic sync worker and runs one
 * sync right away. On API 33 and up it first asks for notification permission and runs that sync
 * only if permission is granted. A process-wide lifecycle observer records when a logged-in app
 * goes to the background. When the app returns, it clears the session if the configured timeout
 * has passed and updates sessionExpiredTrigger, which the composed navigation reads.
 */
package com.zaldetor.presencia

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.zaldetor.presencia.notifications.PresenciaNotificationHelper
import com.zaldetor.presencia.notifications.PresenciaNotificationSyncWorker
import com.zaldetor.presencia.storage.SessionManager

class MainActivity : FragmentActivity() {

    // Set to the current time by the lifecycle observer whenever a background-timeout
    // logout occurs; passed to PresenciaAppNavigation.
    val sessionExpiredTrigger = mutableStateOf(0L)

    /**
     * Registered as a field initializer so it exists before the activity starts, as the result API
     * requires. A denial skips only this immediate sync, because the periodic schedule is set up
     * in onCreate either way.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            PresenciaNotificationSyncWorker.runOnce(applicationContext)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        PresenciaNotificationHelper.createNotificationChannel(applicationContext)
        PresenciaNotificationSyncWorker.schedule(applicationContext)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasPermission) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                PresenciaNotificationSyncWorker.runOnce(applicationContext)
            }
        } else {
            PresenciaNotificationSyncWorker.runOnce(applicationContext)
        }

        // ProcessLifecycleOwner reports app-wide foreground and background, so switching between
        // activities does not start the timeout. The observer is removed when this activity is
        // destroyed, so a recreated activity leaves none behind on the old instance.
        val processObserver = object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                if (SessionManager.isLoggedIn(applicationContext)) {
                    SessionManager.setBackgroundTimestamp(applicationContext, System.currentTimeMillis())
                }
            }

            override fun onStart(owner: LifecycleOwner) {
                if (SessionManager.isLoggedIn(applicationContext)) {
                    val bgTime = SessionManager.getBackgroundTimestamp(applicationContext)
                    if (bgTime > 0L) {
                        val elapsed = System.currentTimeMillis() - bgTime
                        // For example, a 5-minute setting gives 300000 ms, so returning 310000 ms
                        // after the stop stamp logs the user out.
                        val timeoutMs = SessionManager.getAutoLogoutTimeoutMinutes(applicationContext) * 60_000L

                        // The stamp is cleared before the comparison so that a later onStart with
                        // no new onStop cannot measure against the same old time again.
                        SessionManager.setBackgroundTimestamp(applicationContext, 0L)

                        if (elapsed >= timeoutMs) {
                            SessionManager.clearSession(applicationContext)
                            // Using the current time gives each expiry a new value, so repeated
                            // expiries still change the state and recompose.
                            sessionExpiredTrigger.value = System.currentTimeMillis()
                        }
                    }
                } else {
                    // When logged out, any leftover stamp is dropped so it cannot be compared
                    // against a later session.
                    SessionManager.setBackgroundTimestamp(applicationContext, 0L)
                }
                // Runs on every return to the foreground, whether or not the user is logged in.
                PresenciaNotificationSyncWorker.runOnce(applicationContext)
            }
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(processObserver)
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = ProcessLifecycleOwner.get().lifecycle.removeObserver(processObserver)
        })

        // This check runs before setContent, so the first composition already sees the cleared
        // session.
        if (SessionManager.isSessionExpiredDueToBackground(applicationContext)) {
            SessionManager.clearSession(applicationContext)
            SessionManager.setBackgroundTimestamp(applicationContext, 0L)
        }

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Reading .value during composition subscribes to the state. A new trigger
                    // value then recomposes the navigation, and the starting 0L means no expiry
                    // has happened yet.
                    PresenciaAppNavigation(sessionExpiredTrigger.value)
                }
            }
        }
    }
}
