package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale

/** Appels réseau de l'historique. */
object PresenciaNetworkUtils {
    /** Blocking GET /pointages/historique/{agentId}: (isSuccessful, body), or (false, "") on any failure. */
    fun fetchHistory(apiBaseUrl: String, agentId: String, client: OkHttpClient): Pair<Boolean, String> = try {
        val req = Request.Builder().url("$apiBaseUrl/pointages/historique/$agentId").header("Accept", "application/json").get().build()
        client.newCall(req).execute().use { Pair(it.isSuccessful, it.body?.string().orEmpty()) }
    } catch (e: Exception) {
        Pair(false, "")
    }
}

/** One row of the history list, as read from `historique_recent`. */
data class RecentPointageUiItem(
    val id: String,
    val type: String,
    val heure: String,
    val date: String,
    val statut: String,
    val score: Int,
    val motifCourt: String,
    val raisonAnomalie: String
)

private val slate = Color(0xFF0F172A)
private val grey = Color(0xFF64748B)
private val blue = Color(0xFF2563EB)

/** White rounded card with the light border shared by the history blocks. */
@Composable
private fun HistoryCard(content: @Composable () -> Unit) = Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(20.dp),
    colors = CardDefaults.cardColors(containerColor = Color.White),
    border = BorderStroke(1.dp, Color(0xFFE2E8F0))
) { Column(Modifier.padding(16.dp)) { content() } }

/** Title, subtitle and the refresh action (spinner while [isRefreshing]). */
@Composable
fun HistoryHeader(isRefreshing: Boolean, onRefresh: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Historique", color = slate, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("Vos pointages récents", color = grey, fontSize = 12.sp)
        }
        IconButton(onClick = onRefresh, enabled = !isRefreshing) {
            RefreshIndicatorOrIcon(remember { mutableStateOf(false) }.apply { value = isRefreshing })
        }
    }
}

/** Label over value, used by the summary card. */
@Composable
private fun SummaryFigure(label: String, value: String, modifier: Modifier) = Column(modifier) {
    Text(value, color = slate, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Text(label, color = grey, fontSize = 11.sp)
}

/** The month's figures: days, hours, punctuality and anomalies. */
@Composable
fun MonthlySummaryCard(synthese: MonthlySynthesisUi) = HistoryCard {
    Text(synthese.nomMois, color = Color(0xFF003087), fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Row(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        val m = Modifier.weight(1f)
        SummaryFigure("Jours pointés", "${synthese.joursPointes}", m)
        SummaryFigure("Heures", String.format(Locale.FRANCE, "%.1f h", synthese.heuresTravaillees), m)
        SummaryFigure("Ponctualité", "${synthese.tauxPonctualite} %", m)
        SummaryFigure("Anomalies", "${synthese.anomaliesMois}", m)
    }
}

/** Count of punches and share of valid ones. */
@Composable
fun HistoryStats(totalCount: Int, conformitePercent: Int) = Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
    Text("$totalCount pointages", color = slate, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    Text("$conformitePercent % conformes", color = Color(0xFF10B981), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/** One chip per [HistoryFilter], each with its count. */
@Composable
fun HistoryFilterRow(
    selectedFilter: HistoryFilter,
    onFilterChange: (HistoryFilter) -> Unit,
    totalCount: Int,
    arriveeCount: Int,
    departCount: Int,
    anomalieCount: Int
) = Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
    HistoryFilter.values().forEach { f ->
        val label = when (f) {
            HistoryFilter.TOUS -> "Tous ($totalCount)"
            HistoryFilter.ARRIVEES -> "Arrivées ($arriveeCount)"
            HistoryFilter.DEPARTS -> "Départs ($departCount)"
            HistoryFilter.ANOMALIES -> "Anomalies ($anomalieCount)"
        }
        FilterChip(selected = f == selectedFilter, onClick = { onFilterChange(f) }, label = { Text(label, fontSize = 12.sp) })
    }
}

/** Shown when the selected filter leaves no punch. */
@Composable
fun EmptyHistoryMessage() = HistoryCard {
    Text("Aucun pointage pour ce filtre.", color = grey, fontSize = 13.sp, modifier = Modifier.fillMaxWidth())
}

/** One punch: type, date and hour, site, status badge, score, and the anomaly reason when not VALIDE. */
@Composable
fun RecentPointageRow(item: RecentPointageUiItem, siteName: String) = HistoryCard {
    val valide = item.statut == "VALIDE"
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(if (item.type == "ARRIVEE") "Arrivée" else "Départ", color = slate, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("${item.date} • ${item.heure}", color = grey, fontSize = 12.sp)
            Text(siteName, color = grey, fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                item.statut, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                color = Color(if (valide) 0xFF065F46 else 0xFF991B1B),
                modifier = Modifier.background(Color(if (valide) 0xFFECFDF5 else 0xFFFEF2F2), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp)
            )
            Text("Score ${item.score} %", color = blue, fontSize = 11.sp)
        }
    }
    if (!valide) Text(item.raisonAnomalie.ifBlank { item.motifCourt }, color = Color(0xFF991B1B), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
}

/** Short note under the list. */
@Composable
fun HistoryFooter() = Text(
    "Les pointages sont vérifiés par le serveur RH.",
    color = Color(0xFF94A3B8), fontSize = 11.sp, modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)
)
