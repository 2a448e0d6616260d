/*
 * Shows an agent's recent check-ins, fetched from the server, as a scrolling list with a monthly
 * summary, counters and type filters. loadHistory runs on the composition scope and fetches on the
 * IO dispatcher through PresenciaNetworkUtils.fetchHistory. It parses the JSON into row items and
 * a summary, then writes both into remembered state, which recomposes the list. It runs once on
 * first composition and again on each refresh tap. The selected filter and the item list drive a
 * memoized filtered view, while totals and conformity are recomputed from the full list on every
 * recomposition.
 */
package com.zaldetor.presencia.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zaldetor.presencia.storage.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.concurrent.TimeUnit

@Composable
fun PresenciaHistoryScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Read once and kept for as long as the screen stays in composition, so later changes in
    // SessionManager are not seen until it re-enters.
    val agentId = remember { SessionManager.getAgentId(context) }
    val siteName = remember { SessionManager.getAgentSite(context) }

    var historiqueItems by remember { mutableStateOf<List<RecentPointageUiItem>>(emptyList()) }
    var monthlySynthese by remember { mutableStateOf(MonthlySynthesisUi()) }
    var isRefreshing by remember { mutableStateOf(false) }
    var selectedFilter by remember { mutableStateOf(HistoryFilter.TOUS) }

    // Not remembered, so it is re-read on every recomposition; loadHistory is rebuilt each time
    // too and captures the latest value.
    val apiBaseUrl = SessionManager.getServerUrl(context)

    // A single client with 8-second connect and read timeouts is kept across recompositions.
    val client = remember {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    val loadHistory: () -> Unit = {
        scope.launch {
            // Cleared at the end of the coroutine on every path, since offline results, blank
            // bodies and parse errors all fall through to the same line.
            isRefreshing = true
            // The call returns an online flag and the response body as a pair, and runs off the
            // main thread.
            val (isOnline, responseString) = withContext(Dispatchers.IO) {
                PresenciaNetworkUtils.fetchHistory(apiBaseUrl, agentId, client)
            }

            // When offline or given an empty body, the previous items and summary are left on
            // screen unchanged.
            if (isOnline && responseString.isNotBlank()) {
                try {
                    val json = JSONObject(responseString)
                    // If this array is absent, the list stays empty and replaces whatever was
                    // shown before.
                    val histArray = json.optJSONArray("historique_recent")

                    val items = mutableListOf<RecentPointageUiItem>()
                    if (histArray != null) {
                        for (i in 0 until histArray.length()) {
                            val item = histArray.getJSONObject(i)
                            items.add(
                                RecentPointageUiItem(
                                    id = item.optString("id"),
                                    type = item.optString("type"), // ARRIVEE or DEPART
                                    heure = item.optString("heure"),
                                    date = item.optString("date"),
                                    statut = item.optString("statut", "VALIDE"),
                                    score = item.optInt("score_confiance", 100),
                                    motifCourt = item.optString("motif_court", ""),
                                    raisonAnomalie = item.optString("raison_anomalie", "")
                                )
                            )
                        }
                    }
                    // A non-object array element makes getJSONObject throw before this assignment,
                    // so the catch keeps the whole previous state.
                    historiqueItems = items

                    val synthObj = json.optJSONObject("synthese_mois")
                    if (synthObj != null) {
                        monthlySynthese = MonthlySynthesisUi(
                            nomMois = synthObj.optString("nom_mois", "Ce mois-ci"),
                            joursPointes = synthObj.optInt("jours_pointes", 0),
                            heuresTravaillees = synthObj.optDouble("heures_travaillees", 0.0),
                            tauxPonctualite = synthObj.optInt("taux_ponctualite", 100),
                            anomaliesMois = synthObj.optInt("anomalies_mois", 0)
                        )
                    } else {
                        // Synthese de secours calculée localement si le backend ne fournit pas synthese_mois
                        val uniqueDays = items.filter { it.type == "ARRIVEE" && it.statut == "VALIDE" }.map { it.date }.distinct().size
                        // This summary is built locally from the rows. Days are distinct dates
                        // with a VALIDE arrival, and each day counts as 8 hours. Punctuality is
                        // the VALIDE share in integer percent: 4 of 5 rows gives 80, 2 of 3 gives
                        // 66.
                        monthlySynthese = MonthlySynthesisUi(
                            nomMois = "Synthèse Récente",
                            joursPointes = uniqueDays,
                            heuresTravaillees = uniqueDays * 8.0,
                            tauxPonctualite = if (items.isNotEmpty()) (items.count { it.statut == "VALIDE" } * 100 / items.size) else 100,
                            anomaliesMois = items.count { it.statut != "VALIDE" }
                        )
                    }
                } catch (e: Exception) {
                    // A failure is only logged; nothing is shown to the user.
                    Log.e("PresenciaHistory", "Error parsing history", e)
                }
            }
            isRefreshing = false
        }
    }

    // The Unit key makes the first load happen once, when the screen enters composition.
    LaunchedEffect(Unit) {
        loadHistory()
    }

    // Recomputed only when the list or the selected filter changes.
    val filteredItems = remember(historiqueItems, selectedFilter) {
        when (selectedFilter) {
            HistoryFilter.TOUS -> historiqueItems
            HistoryFilter.ARRIVEES -> historiqueItems.filter { it.type == "ARRIVEE" }
            HistoryFilter.DEPARTS -> historiqueItems.filter { it.type == "DEPART" }
            // Any status other than VALIDE counts as an anomaly, including an absent status.
            HistoryFilter.ANOMALIES -> historiqueItems.filter { it.statut != "VALIDE" }
        }
    }

    val totalCount = historiqueItems.size
    val validCount = historiqueItems.count { it.statut == "VALIDE" }
    // Integer division truncates, for example 7 valid out of 9 gives 77. An empty list shows 100.
    val conformitePercent = if (totalCount > 0) (validCount * 100 / totalCount) else 100

    Scaffold(
        containerColor = Color(0xFFF8FAFC)
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // En-tête avec actualisation
            item {
                HistoryHeader(
                    isRefreshing = isRefreshing,
                    onRefresh = loadHistory
                )
            }

            // Bloc 1 : Synthèse Mensuelle Rapide
            item {
                MonthlySummaryCard(
                    synthese = monthlySynthese
                )
            }

            // Bloc 2 : Petites statistiques de la période
            item {
                HistoryStats(
                    totalCount = totalCount,
                    conformitePercent = conformitePercent
                )
            }

            // Filtres d'historique
            item {
                HistoryFilterRow(
                    selectedFilter = selectedFilter,
                    onFilterChange = { selectedFilter = it },
                    totalCount = totalCount,
                    arriveeCount = historiqueItems.count { it.type == "ARRIVEE" },
                    departCount = historiqueItems.count { it.type == "DEPART" },
                    anomalieCount = historiqueItems.count { it.statut != "VALIDE" }
                )
            }

            // Liste des pointages avec explications/anomalies
            if (filteredItems.isEmpty()) {
                // Shown when the current filter matches nothing, even if other filters would have
                // rows.
                item {
                    EmptyHistoryMessage()
                }
            } else {
                // Rows are addressed by position without stable keys.
                items(filteredItems.size) { index ->
                    val item = filteredItems[index]
                    RecentPointageRow(
                        item = item,
                        siteName = siteName
                    )
                }
            }

            // Footer informatif
            item {
                // The footer is always the last entry, whether or not any rows are shown.
                HistoryFooter()
            }
        }
    }
}
