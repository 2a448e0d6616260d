package com.zaldetor.presencia

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host's part for every app test: androidx.startup's provider (WorkManager, ProcessLifecycleOwner),
 * the AndroidKeyStore stand-in, and a local backend answering by "METHOD path" (404 otherwise),
 * whose address is saved as the server setting. Tests set up storage, then [launch] MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
// Narrow: Robolectric loops forever on a text field in a dialog on screens wider than 320dp
@Config(qualifiers = "w320dp-h1400dp-xhdpi")
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val server = MockWebServer()
    val routes = mutableMapOf<String, MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun startHost() {
        // WorkManager and androidx.startup keep the first test's Application in statics: start afresh
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance").forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
        // and ProcessLifecycleOwner keeps the earlier activities' counts: start as a new process
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (f, v) ->
            ProcessLifecycleOwner::class.java.getDeclaredField(f).apply { isAccessible = true }.set(ProcessLifecycleOwner.get(), v) }
        // WorkManager's CONNECTED constraint needs a validated network, which Robolectric's default one is not
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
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

    @After fun stopHost() {
        scenarios.forEach { it.close() }
        // WorkManager uses its database from its own threads: let this test's work end and close it,
        // so that no thread still writes the database while the next test starts (a native abort)
        WorkManagerImpl.getInstance()?.let { work ->
            val end = System.currentTimeMillis() + 10_000
            while (work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
            work.workDatabase.close()
        }
        server.shutdown()
    }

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

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /** Waits (5 s at most) until [text] is on screen. */
    fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
