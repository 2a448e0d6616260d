/*
 * Picks the starting screen from the stored session and the keystore key, then crossfades between
 * the enrollment, login and home screens. One remembered state variable holds the current screen,
 * and each screen's callbacks set it. A caller-supplied trigger value sends the user back to login
 * once the session has lapsed.
 */
package com.zaldetor.presencia

import androidx.compose.animation.Crossfade
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.zaldetor.presencia.crypto.KeystoreManager
import com.zaldetor.presencia.storage.SessionManager
import com.zaldetor.presencia.ui.screens.PresenciaEnrollScreen
import com.zaldetor.presencia.ui.screens.PresenciaLoginScreen
import com.zaldetor.presencia.ui.screens.PresenciaMainScaffold

@Composable
fun PresenciaAppNavigation(sessionExpiredTrigger: Long = 0L) {
    val context = LocalContext.current
    // Both checks run only once per composition, so later changes are not re-read here; only the
    // effect below looks at the session again.
    val hasHardwareKey = remember { KeystoreManager.hasKey() }
    val isSessionActive = remember { SessionManager.isLoggedIn(context) }

    var currentScreen by remember {
        mutableStateOf(
            when {
                // An active session wins even without a key, so the app starts at HOME.
                isSessionActive -> AppScreen.HOME
                hasHardwareKey -> AppScreen.LOGIN
                else -> AppScreen.ENROLL
            }
        )
    }
    //——Detecta expiración de sesión
    LaunchedEffect(sessionExpiredTrigger) {
        // Zero is the default and means no signal. Each new positive value re-runs the effect, but
        // the screen moves to LOGIN only if the session is really gone.
        if (sessionExpiredTrigger > 0L && !SessionManager.isLoggedIn(context)) {
            currentScreen = AppScreen.LOGIN
        }
    }

    Crossfade(targetState = currentScreen, label = "AppNavCrossfade") { screen ->
        when (screen) {
            AppScreen.ENROLL -> {
                PresenciaEnrollScreen(
                    onEnrollSuccess = { currentScreen = AppScreen.LOGIN },
                    onError = { currentScreen = AppScreen.LOGIN }
                )
            }
            AppScreen.LOGIN -> {
                PresenciaLoginScreen(
                    onLoginSuccess = { currentScreen = AppScreen.HOME },
                    onNavigateToEnroll = { currentScreen = AppScreen.ENROLL }
                )
            }
            AppScreen.HOME -> {
                PresenciaMainScaffold(
                    onLogout = {
                        SessionManager.clearSession(context)
                        currentScreen = AppScreen.LOGIN
                    }
                )
            }
        }
    }
}
