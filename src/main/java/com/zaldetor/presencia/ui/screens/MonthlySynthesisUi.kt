/*
 * Holds one month's summary for display; the defaults describe an empty month with punctuality at
 * 100.
 */
package com.zaldetor.presencia.ui.screens

data class MonthlySynthesisUi(
    val nomMois: String = "",
    val joursPointes: Int = 0,
    val heuresTravaillees: Double = 0.0,
    val tauxPonctualite: Int = 100,
    val anomaliesMois: Int = 0
)
