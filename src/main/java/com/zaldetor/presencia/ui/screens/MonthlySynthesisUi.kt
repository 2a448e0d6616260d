package com.zaldetor.presencia.ui.screens

/**
 * Defaults describe an empty month: zero days and anomalies, punctuality at 100.
 */
data class MonthlySynthesisUi(
    val monthName: String = "",
    val daysWorked: Int = 0,
    val hoursWorked: Double = 0.0,
    val punctualityRate: Int = 100,
    val anomaliesCount: Int = 0
)
