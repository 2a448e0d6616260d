package com.zaldetor.presencia.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat

/** The proof of presence sent with a punch: the Wi-Fi network the phone is connected to. */
object LocationHelper {
    /** SSID and BSSID of the current Wi-Fi; null when unknown or not allowed. */
    data class PresenceProof(val wifiSsid: String?, val bssid: String?)

    private const val HIDDEN_BSSID = "02:00:00:00:00:00"

    /** Android hides the SSID/BSSID without the fine location permission. */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Reads the current Wi-Fi connection (SSID without its quotes). */
    @Suppress("DEPRECATION")
    fun getPresenceProof(context: Context): PresenceProof {
        if (!hasLocationPermission(context)) return PresenceProof(null, null)
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = wifiManager.connectionInfo
        val ssid = info?.ssid?.removeSurrounding("\"")?.takeIf { it.isNotBlank() && it != WifiManager.UNKNOWN_SSID }
        val bssid = info?.bssid?.takeIf { it.isNotBlank() && it != HIDDEN_BSSID }
        return PresenceProof(ssid, bssid)
    }
}
