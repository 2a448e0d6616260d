/*
 * Holds the data for a pointage detail modal: type, status, server time, site, distance, score and
 * agent are required, while the photo and anomaly fields are optional.
 */
package com.zaldetor.presencia.ui.screens

data class PointageModalDetails(
    val type: String,
    val statut: String,
    val heureServeur: String,
    val dateServeur: String,
    val siteNom: String,
    val distanceMetres: Int,
    val scoreConfiance: Int,
    val agentNom: String,
    val bssid: String = "",
    val photoUrl: String? = null,
    val photoBase64: String? = null,
    val motifCourt: String = "",
    val raisonAnomalie: String? = null,
    val anomalieId: String? = null,
    val isRetard: Boolean = false,
    val agentId: String = ""
)
