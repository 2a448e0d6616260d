package com.zaldetor.presencia.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zaldetor.presencia.location.LocationHelper

/**
 * Classe dédiée à l'affichage de la pastille de positionnement : la preuve de
 * présence fournie par [LocationHelper] est lue une seule fois puis mémorisée,
 * l'autorisation de localisation est vérifiée à chaque recomposition, et le
 * tout est transmis à [LocationPill].
 */
internal class LocationPillItem(
    private val context: Context,
    private val siteName: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The proof is read once, when this item enters composition. The SSID and BSSID shown stay
        // fixed across recompositions until the item leaves and re-enters composition.
        val currentProof = remember { LocationHelper.getPresenceProof(context) }
        LocationPill(
            siteName = siteName.value,
            hasPermission = LocationHelper.hasLocationPermission(context),
            wifiSsid = currentProof.wifiSsid,
            bssid = currentProof.bssid
        )
    }
}
