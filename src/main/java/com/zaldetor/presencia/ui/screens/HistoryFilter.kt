/*
 * Defines the four filter values for history views, with no logic attached here.
 */
package com.zaldetor.presencia.ui.screens

enum class HistoryFilter {
    TOUS, ARRIVEES, DEPARTS, ANOMALIES
}
