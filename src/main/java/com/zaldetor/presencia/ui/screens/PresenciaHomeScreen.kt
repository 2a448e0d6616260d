/*
 * Drives the home tab of a presence app: today's status is shown from the SessionManager cache
 * first, then replaced by the server's answer, and the agent can punch an arrival or a departure.
 * The status flow is fetchStatutJour → save into SessionManager → readDayStatus, so the card
 * always shows what was stored. A punch reads the Wi-Fi presence proof and posts it, then sorts
 * the answer into details, a refusal text or no answer. Every punch ends with a status refresh,
 * which decides whether the next punch is an arrival or a departure.
 */
package com.zaldetor.presencia.ui.screens

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetor.presencia.location.LocationHelper
import com.zaldetor.presencia.storage.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Statut quotidien : source de vérité via GET /pointages/statut-jour/{agentId}.
 */
private suspend fun fetchStatutJour(
    apiBaseUrl: String,
    agentId: String,
    client: OkHttpClient,
): Pair<Boolean, String> = try {
    // This builds a GET request with no body, so the agent id from the session is the only input
    // taken from the caller.
    val req = Request.Builder()
        .url("${apiBaseUrl}/pointages/statut-jour/$agentId")
        .header("Accept", "application/json")
        .get()
        .build()
    // The blocking execute call is why callers wrap this in Dispatchers.IO. `use` closes the
    // response, and a missing body becomes "". A non-2xx answer still returns its body, but with
    // false.
    client.newCall(req).execute().use { resp ->
        Pair(resp.isSuccessful, resp.body?.string().orEmpty())
    }
} catch (e: Exception) {
    // Any exception, such as an 8-second connect or read timeout, collapses into (false, ""), so
    // refreshStatus keeps the cached status.
    Pair(false, "")
}

/**
 * Onglet Accueil : en-tête (déconnexion via [onLogout]), pastille du site, statut du jour (cache
 * puis serveur), pointage d'arrivée ou de départ confirmé puis envoyé avec la preuve de présence,
 * résultat du pointage et justification d'un retard.
 */
@Composable
fun PresenciaHomeScreen(onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The agent id is read once and kept across recompositions; the status GET path and the punch
    // payload both use it.
    val agentId = remember { SessionManager.getAgentId(context) }
    // The name, role and site are held as state objects so they can be handed to the header, the
    // pill and the confirmation text.
    val agentName = remember { mutableStateOf(SessionManager.getAgentNom(context)) }
    val agentRole = remember { mutableStateOf(SessionManager.getAgentRole(context)) }
    val siteName = remember { mutableStateOf(SessionManager.getAgentSite(context)) }
    // A single client is remembered for both endpoints, with 8-second connect and read timeouts.
    val client = remember { OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build() }
    // This value is not remembered, so it is read again from SessionManager at each recomposition.
    val apiBaseUrl = SessionManager.getServerUrl(context)
    // The status is seeded from the cache so the card has values before the server answers.
    val dayStatus = remember { mutableStateOf(readDayStatus(context)) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isPunching = remember { mutableStateOf(false) }
    val showConfirm = remember { mutableStateOf(false) }
    val punchFeedbackMessage = remember { mutableStateOf<String?>(null) }
    val successDetails = remember { mutableStateOf<PointageModalDetails?>(null) }
    val justifyDetails = remember { mutableStateOf<PointageModalDetails?>(null) }
    // This holds the current grant, and the launcher callback overwrites it with the user's
    // answer.
    val locationGranted = remember { mutableStateOf(LocationHelper.hasLocationPermission(context)) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { locationGranted.value = it }

    // The server's status of the day replaces the cache; a failed read keeps the cached one.
    val refreshStatus: suspend () -> Unit = {
        isRefreshing.value = true
        val (ok, body) = withContext(Dispatchers.IO) { fetchStatutJour(apiBaseUrl, agentId, client) }
        if (ok) runCatching {
            val json = JSONObject(body)
            // opt* calls give false or 0 for missing fields, so a day with no departure stores 0,
            // which the card shows as "--:--".
            SessionManager.savePointageJour(
                context, json.optBoolean("est_en_poste"), json.optLong("arrivee_timestamp"), json.optLong("depart_timestamp"),
                json.optLong("duree_secondes"), json.optNullString("dernier_type"), json.optString("date_jour")
            )
            // The status is re-read from the cache rather than built from the JSON, so the screen
            // and SessionManager cannot disagree.
            dayStatus.value = readDayStatus(context)
        }
        isRefreshing.value = false
    }
    // A Unit key runs this once per entry into composition. The permission request only starts the
    // dialog, so the refresh runs without waiting for the answer.
    LaunchedEffect(Unit) {
        // Android gives the Wi-Fi SSID/BSSID of the presence proof only with the location permission.
        if (!locationGranted.value) permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        refreshStatus()
    }

    // The punch type follows the cached status: with est_en_poste true, the next punch is DEPART
    // and the button reads "Pointer mon départ".
    val enPoste = dayStatus.value.enPoste
    val punchType = if (enPoste) "DEPART" else "ARRIVEE"
    // Closing the dialog and setting isPunching first disables the punch button until an outcome
    // arrives. Any earlier feedback card is cleared.
    val punch: () -> Unit = {
        showConfirm.value = false
        isPunching.value = true
        punchFeedbackMessage.value = null
        scope.launch {
            // The proof is taken when the punch is sent, after confirmation, not when the dialog
            // opened.
            val proof = LocationHelper.getPresenceProof(context)
            // wifi_ssid and bssid come from the proof, and device_uid comes from the session.
            val payload = JSONObject().put("agent_id", agentId).put("type", punchType)
                .put("device_uid", SessionManager.getDeviceUid(context)).put("wifi_ssid", proof.wifiSsid).put("bssid", proof.bssid)
            val request = Request.Builder().url("$apiBaseUrl/pointages").header("Accept", "application/json")
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
            // The punch's details, the server's refusal text, or null when the server cannot be reached.
            val outcome: Any? = withContext(Dispatchers.IO) {
                try {
                    client.newCall(request).execute().use { resp ->
                        val body = resp.body?.string().orEmpty()
                        // A 2xx body is parsed into details. Otherwise the server's non-blank
                        // "message" is used, falling back to the code: a 500 with an HTML body
                        // gives "Erreur serveur (500)". A 2xx body that is not a JSON object
                        // throws here and is handled by the catch.
                        if (resp.isSuccessful) parsePointageDetails(JSONObject(body), agentId)
                        else runCatching { JSONObject(body).optString("message") }.getOrNull()?.takeIf { it.isNotBlank() }
                            ?: "Erreur serveur (${resp.code})"
                    }
                } catch (e: Exception) {
                    // A network failure or timeout maps to null, which shows the Wi-Fi connection
                    // message.
                    null
                }
            }
            // The busy flag is cleared before the result is shown, whatever the outcome.
            isPunching.value = false
            when (outcome) {
                is PointageModalDetails -> successDetails.value = outcome
                is String -> punchFeedbackMessage.value = outcome
                else -> punchFeedbackMessage.value = "Impossible de joindre le serveur. Vérifiez votre connexion Wi-Fi."
            }
            // Refreshing after success and after failure alike lets enPoste, and so the next punch
            // type, follow the server.
            refreshStatus()
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The header item is built first, then invoked with this item's LazyItemScope as receiver.
        item { HomeHeaderItem(agentName, agentRole, context, onLogout)(this) }
        // Keyed on the permission so that a grant re-reads the Wi-Fi proof shown in the pill.
        item(key = "pill-${locationGranted.value}") { LocationPillItem(context, siteName)(this) }
        // Refreshing from the card runs refreshStatus in the screen's scope. The card's button is
        // disabled while isRefreshing is true.
        item { DayStatusCard(dayStatus.value, isRefreshing) { scope.launch { refreshStatus() } } }
        item {
            // The button only opens the confirmation; the request itself starts from the dialog's
            // confirm button.
            Button(
                onClick = { showConfirm.value = true },
                enabled = !isPunching.value,
                modifier = Modifier.fillMaxWidth().height(58.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (enPoste) Color(0xFF0F172A) else Color(0xFF003087))
            ) {
                // The spinner replaces the label for as long as the punch request is in flight.
                if (isPunching.value) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                else Text(if (enPoste) "Pointer mon départ" else "Pointer mon arrivée", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        // This item exists only while a message is set; the next punch sets it back to null.
        if (punchFeedbackMessage.value != null) item { PunchFeedbackCardItem(punchFeedbackMessage)(this) }
    }

    // The dialog text uses enPoste and the site name as they are at display time, matching the
    // punchType that punch will send.
    if (showConfirm.value) {
        AlertDialog(
            onDismissRequest = { showConfirm.value = false },
            containerColor = Color.White,
            shape = RoundedCornerShape(24.dp),
            title = { Text("Confirmer le pointage", fontWeight = FontWeight.Bold) },
            text = { Text("Vous allez pointer votre ${if (enPoste) "départ" else "arrivée"} sur le site ${siteName.value}.") },
            confirmButton = {
                Button(onClick = punch, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF003087))) {
                    PointageConfirmButtonContent(if (enPoste) "Confirmer le départ" else "Confirmer l'arrivée")
                }
            },
            dismissButton = { TextButton(onClick = { showConfirm.value = false }) { Text("Annuler", color = Color(0xFF64748B)) } }
        )
    }
    // onJustify clears the success modal before setting justifyDetails, so only one of the two
    // dialogs is shown at a time, with the same details.
    successDetails.value?.let { details ->
        PointageSuccessModal(
            details,
            onDismiss = { successDetails.value = null },
            onJustify = { successDetails.value = null; justifyDetails.value = details }
        )
    }
    // Dismissing the justification dialog just clears its details; no status refresh follows.
    justifyDetails.value?.let { JustificationRetardDialog(it) { justifyDetails.value = null } }
}

/** Today's status as cached by [SessionManager.savePointageJour]. */
private data class DayStatus(val enPoste: Boolean, val arrivee: Long, val depart: Long, val dureeSecondes: Long)

/**
 * Each of the four fields comes from a separate SessionManager getter, the values that
 * savePointageJour wrote.
 */
private fun readDayStatus(context: Context) = DayStatus(
    SessionManager.isAgentEnPoste(context), SessionManager.getPointageArriveeTimestamp(context),
    SessionManager.getPointageDepartTimestamp(context), SessionManager.getPointageDureeSecondes(context)
)

/** Card of today's status: at work or not, arrival and departure times, time worked, refresh. */
@Composable
private fun DayStatusCard(status: DayStatus, isRefreshing: MutableState<Boolean>, onRefresh: () -> Unit) {
    /**
     * Timestamps are read as epoch milliseconds, and 0 or a negative value shows "--:--". A new
     * SimpleDateFormat is made per call.
     */
    val time = { ts: Long -> if (ts > 0L) SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(ts)) else "--:--" }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        Column(Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Statut du jour", color = Color(0xFF64748B), fontSize = 12.sp)
                    Text(
                        if (status.enPoste) "En poste" else "Hors poste",
                        color = if (status.enPoste) Color(0xFF16A34A) else Color(0xFF0F172A),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The refresh control is disabled during a refresh, so taps cannot start
                // overlapping status requests.
                IconButton(onClick = onRefresh, enabled = !isRefreshing.value) { RefreshIndicatorOrIcon(isRefreshing) }
            }
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // With 29700 seconds, 29700 / 3600 = 8 and 29700 % 3600 / 60 = 15, giving "8h
                // 15min".
                val duree = "%dh %02dmin".format(status.dureeSecondes / 3600, status.dureeSecondes % 3600 / 60)
                // The three label/value pairs are laid out left to right, spread by SpaceBetween.
                listOf("Arrivée" to time(status.arrivee), "Départ" to time(status.depart), "Durée" to duree).forEach { (label, value) ->
                    Column {
                        Text(label, color = Color(0xFF64748B), fontSize = 11.sp)
                        Text(value, color = Color(0xFF0F172A), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/** A string field, or null when it is missing or JSON null (optString would give "null"). */
private fun JSONObject.optNullString(key: String): String? = if (isNull(key)) null else optString(key)

/** The 2xx answer of POST /pointages; the agent falls back to the session's. */
private fun parsePointageDetails(json: JSONObject, sessionAgentId: String) = PointageModalDetails(
    type = json.optString("type"),
    statut = json.optString("statut"),
    heureServeur = json.optString("heure_serveur"),
    dateServeur = json.optString("date_serveur"),
    siteNom = json.optString("site_nom"),
    distanceMetres = json.optInt("distance_metres"),
    scoreConfiance = json.optInt("score_confiance"),
    agentNom = json.optString("agent_nom"),
    bssid = json.optNullString("bssid").orEmpty(),
    photoUrl = json.optNullString("photo_url"),
    photoBase64 = json.optNullString("photo_base64"),
    motifCourt = json.optNullString("motif_court").orEmpty(),
    raisonAnomalie = json.optNullString("raison_anomalie"),
    anomalieId = json.optNullString("anomalie_id"),
    isRetard = json.optBoolean("est_retard"),
    agentId = json.optNullString("agent_id") ?: sessionAgentId
)
