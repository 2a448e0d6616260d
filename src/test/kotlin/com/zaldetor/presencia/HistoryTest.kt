/*
 * Checks the history tab against a canned GET response built from four sample rows and an optional
 * monthly summary. open signs in, sets the route, launches, taps the clickable "Historique" node
 * and waits for a first text. count then gives how many nodes show an exact text.
 */
package com.zaldetor.presencia

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** J7: the HISTORIQUE tab against GET /pointages/historique/AG-001. */
class HistoryTest : AppTestBase() {
    private val path = "/pointages/historique/AG-001"
    /**
     * Two VALIDE rows, one RETARD and one ANOMALIE. Rows 3 and 4 carry a short reason, and row 4's
     * long reason is empty.
     */
    private val rows = listOf(
        """{"id":"1","type":"ARRIVEE","heure":"08:00","date":"02/05","statut":"VALIDE","score_confiance":95}""",
        """{"id":"2","type":"DEPART","heure":"17:00","date":"02/05","statut":"VALIDE","score_confiance":90}""",
        """{"id":"3","type":"ARRIVEE","heure":"08:40","date":"03/05","statut":"RETARD","score_confiance":80,"motif_court":"Retard","raison_anomalie":"Arrivée après 08:00"}""",
        """{"id":"4","type":"ARRIVEE","heure":"09:00","date":"04/05","statut":"ANOMALIE","score_confiance":20,"motif_court":"Wi-Fi inconnu","raison_anomalie":""}"""
    )
    /**
     * A bare key-value fragment without braces, which body splices into its object through extra
     * after a comma.
     */
    private val synthese = """"synthese_mois":{"nom_mois":"Mai 2024","jours_pointes":12,"heures_travaillees":96.5,"taux_ponctualite":91,"anomalies_mois":2}"""

    /**
     * body(0) yields an empty historique_recent list.
     */
    private fun body(n: Int, extra: String = "") = """{"historique_recent":[${rows.take(n).joinToString(",")}]$extra}"""

    private fun open(body: String, first: String) {
        signIn()
        route("GET", path, body)
        launch()
        compose.onNode(hasText("Historique") and hasClickAction()).performClick()
        waitForText(first)
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun serverListAndMonthlyFiguresShown() {
        open(body(4, ",$synthese"), "Mai 2024")
        // 2 of the 4 rows are VALIDE, giving "50 % conformes", and decimals use a comma. Row 3
        // shows its long reason while row 4 falls back to its short one, so "Retard" must not
        // appear.
        listOf("12", "96,5 h", "91 %", "2", "4 pointages", "50 % conformes", "Arrivée après 08:00", "Wi-Fi inconnu", "02/05 • 08:00")
            .forEach { assertEquals(it, 1, count(it)) }
        assertEquals(0, count("Retard"))
    }

    @Test fun eachFilterNarrowsTheListAndShowsItsCount() {
        open(body(4, ",$synthese"), "Tous (4)")
        // Each chip maps to the expected counts of "Arrivée" and "Départ" labels. The RETARD and
        // ANOMALIE arrivals both count as anomalies, hence 2 to 0.
        mapOf("Arrivées (3)" to (3 to 0), "Départs (1)" to (0 to 1), "Anomalies (2)" to (2 to 0), "Tous (4)" to (3 to 1)).forEach { (chip, n) ->
            compose.onNodeWithText(chip).performClick()
            compose.waitForIdle()
            assertEquals(chip, n, count("Arrivée") to count("Départ"))
        }
    }

    @Test fun withoutServerSynthesisFiguresAreComputedLocally() {
        open(body(3), "Synthèse Récente")
        // With no synthese_mois the figures come from the 3 rows: 2 VALIDE out of 3 gives 66 %,
        // cut from 66.7 rather than rounded.
        listOf("8,0 h", "66 %", "66 % conformes").forEach { assertEquals(it, 1, count(it)) }
    }

    @Test fun failedRefreshKeepsThePreviousList() {
        open(body(3), "3 pointages")
        route("GET", path, """{"message":"Erreur"}""", 500)
        compose.onNodeWithContentDescription("Actualiser").performClick()
        // The first wait sees the second request arrive. The second waits for the refresh icon to
        // return before the test checks that the old rows are still listed.
        compose.waitUntil(5_000) { requests.count { it.path == "/api/v1$path" } == 2 }
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Actualiser").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, count("Arrivée après 08:00"))
    }

    @Test fun emptyHistoryShowsItsMessage() {
        open(body(0), "Aucun pointage pour ce filtre.")
    }
}
