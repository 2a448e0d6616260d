package com.zaldetor.presencia

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zaldetor.presencia.storage.SessionManager
import com.zaldetor.presencia.stubs.AndroidKeyStoreStub
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host's part for every app test: androidx.startup's provider (WorkManager, ProcessLifecycleOwner),
 * the AndroidKeyStore stand-in, and a local backend answering by "METHOD path" (404 otherwise),
 * whose address is saved as the server setting. Tests set up storage, then [launch] MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp-xhdpi")
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val server = MockWebServer()
    val routes = mutableMapOf<String, MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    @Before fun startHost() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zaldetor.presencia.androidx-startup")
        AndroidKeyStoreStub.install()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return routes["${request.method} ${request.path}"] ?: json(404, """{"message":"Ressource introuvable"}""")
            }
        }
        server.start()
        SessionManager.setServerUrl(context, server.url("/api/v1").toString())
    }

    @After fun stopHost() = server.shutdown()

    fun json(code: Int, body: String): MockResponse = MockResponse().setResponseCode(code).setBody(body)

    /** Answers `METHOD /api/v1/path` with [body] (JSON) and [code]. */
    fun route(method: String, path: String, body: String, code: Int = 200) {
        routes["$method /api/v1$path"] = json(code, body)
    }

    /** The JSON body of the last request the app sent to `METHOD /api/v1/path`. */
    fun sent(method: String, path: String): JSONObject =
        JSONObject(requests.last { it.method == method && it.path == "/api/v1$path" }.body.readUtf8())

    fun signIn(id: String = "AG-001", nom: String = "Awa Koné", role: String = "Ressources Humaines", site: String = "Siège Plateau") {
        SessionManager.saveAgentSession(context, id, nom, role, site)
        SessionManager.setAgentLogin(context, "awa.kone")
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Waits (5 s at most) until [text] is on screen. */
    fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
