package com.zaldetor.presencia.storage

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object SessionManager {
    private const val PREFS_NAME = "presencia_prefs"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_DEVICE_UID = "device_uid"
    
    // Clés pour l'état de session
    private const val KEY_AGENT_ID = "agent_id"
    private const val KEY_AGENT_NOM = "agent_nom"
    private const val KEY_AGENT_ROLE = "agent_role"
    private const val KEY_AGENT_SITE = "agent_site"
    private const val KEY_AGENT_LOGIN = "agent_login"
    private const val KEY_AGENT_AVATAR_URI = "agent_avatar_uri"
    
    // Clés d'activation biométrique (version v2)
    private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled_v2"
    
    // Clés pour la session mémorisée
    private const val KEY_REMEMBERED_AGENT_ID = "remembered_agent_id"
    private const val KEY_REMEMBERED_AGENT_NOM = "remembered_agent_nom"
    private const val KEY_REMEMBERED_AGENT_ROLE = "remembered_agent_role"
    private const val KEY_REMEMBERED_AGENT_SITE = "remembered_agent_site"
    private const val KEY_REMEMBERED_AGENT_LOGIN = "remembered_agent_login"
    
    // Clés pour stocker l'état de pointage du jour
    private const val KEY_POINTAGE_EST_EN_POSTE = "pointage_est_en_poste"
    private const val KEY_POINTAGE_ARRIVEE_TS = "pointage_arrivee_timestamp"
    private const val KEY_POINTAGE_DEPART_TS = "pointage_depart_timestamp"
    private const val KEY_POINTAGE_DUREE_SEC = "pointage_duree_secondes"
    private const val KEY_POINTAGE_DERNIER_TYPE = "pointage_dernier_type"
    private const val KEY_POINTAGE_DATE_JOUR = "pointage_date_jour"
    
    // Clé pour timestamp derniere mise en arriere-plan
    private const val KEY_BACKGROUND_TIMESTAMP = "background_timestamp"

    // Adresse HTTPS de production par défaut
    const val DEFAULT_SERVER_URL: String = "https://server.example/api/v1"

    private const val KEY_AUTO_LOGOUT_TIMEOUT_MINUTES = "auto_logout_timeout_minutes"
    // Paramètre de déconnexion automatique par défaut : 5 minutes
    const val DEFAULT_AUTO_LOGOUT_TIMEOUT_MINUTES = 5

    private fun getPrefs(context: Context): SharedPreferences {
        // MODE_PRIVATE keeps this file readable only by this app.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getServerUrl(context: Context): String {
        val prefs = getPrefs(context)
        val currentUrl = prefs.getString(KEY_SERVER_URL, null)
        
        // Aucune URL enregistrée : on enregistre et retourne l'adresse par défaut
        if (currentUrl == null || currentUrl.isBlank()) {
            setServerUrl(context, DEFAULT_SERVER_URL)
            return DEFAULT_SERVER_URL
        }
        return currentUrl
    }

    fun setServerUrl(context: Context, url: String) {
        val cleanUrl = url.trim().removeSuffix("/")
        getPrefs(context).edit().putString(KEY_SERVER_URL, cleanUrl).apply()
    }

    fun getDeviceUid(context: Context): String? {
        val prefs = getPrefs(context)
        var uid = prefs.getString(KEY_DEVICE_UID, null)
        if (uid == null || uid.isBlank()) {
            // Génération automatique d'un UID aléatoire de 8 caractères hexadécimaux
            uid = "DEVICE-" + UUID.randomUUID().toString().take(8).uppercase()
            prefs.edit().putString(KEY_DEVICE_UID, uid).apply()
        }
        return uid
    }

    fun setDeviceUid(context: Context, uid: String) {
        getPrefs(context).edit().putString(KEY_DEVICE_UID, uid).apply()
    }

    /**
     * Current and remembered copies are written in one edit, so they are applied together and stay
     * in sync. The login is not part of this call and is stored by setAgentLogin.
     */
    fun saveAgentSession(context: Context, id: String, nom: String, role: String, site: String) {
        getPrefs(context).edit()
            .putString(KEY_AGENT_ID, id)
            .putString(KEY_AGENT_NOM, nom)
            .putString(KEY_AGENT_ROLE, role)
            .putString(KEY_AGENT_SITE, site)
            // Sauvegarder aussi pour la session mémorisée
            .putString(KEY_REMEMBERED_AGENT_ID, id)
            .putString(KEY_REMEMBERED_AGENT_NOM, nom)
            .putString(KEY_REMEMBERED_AGENT_ROLE, role)
            .putString(KEY_REMEMBERED_AGENT_SITE, site)
            .apply()
    }

    /**
     * This never returns null. With no session it returns the fixed fallback value rather than
     * signalling absence.
     */
    fun getAgentId(context: Context): String {
        return getPrefs(context).getString(KEY_AGENT_ID, "01a0b961-e32c-73c1-85b4-46d702635f5e") ?: "01a0b961-e32c-73c1-85b4-46d702635f5e"
    }

    fun getAgentNom(context: Context): String {
        return getPrefs(context).getString(KEY_AGENT_NOM, "Jean Dupont") ?: "Jean Dupont"
    }

    fun getAgentRole(context: Context): String {
        return getPrefs(context).getString(KEY_AGENT_ROLE, "Commerce & Ventes") ?: "Commerce & Ventes"
    }

    fun getAgentSite(context: Context): String {
        return getPrefs(context).getString(KEY_AGENT_SITE, "Siège Social Plateau") ?: "Siège Social Plateau"
    }

    fun getAgentLogin(context: Context): String {
        return getPrefs(context).getString(KEY_AGENT_LOGIN, "jean.dupont") ?: "jean.dupont"
    }

    /**
     * The login goes to both the current and the remembered slot so a later restore can bring it
     * back.
     */
    fun setAgentLogin(context: Context, login: String) {
        getPrefs(context).edit()
            .putString(KEY_AGENT_LOGIN, login)
            .putString(KEY_REMEMBERED_AGENT_LOGIN, login)
            .apply()
    }

    fun getAvatarUri(context: Context): String? {
        return getPrefs(context).getString(KEY_AGENT_AVATAR_URI, null)
    }

    /**
     * Passing null to putString removes the key, so a null uri clears the avatar.
     */
    fun setAvatarUri(context: Context, uri: String?) {
        getPrefs(context).edit().putString(KEY_AGENT_AVATAR_URI, uri).apply()
    }

    fun isLoggedIn(context: Context): Boolean {
        // This reads with a null default, unlike getAgentId, which always returns a fixed
        // fallback. Test for a session here, not through getAgentId.
        return getPrefs(context).getString(KEY_AGENT_ID, null)?.isNotBlank() == true
    }

    fun isBiometricEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_BIOMETRIC_ENABLED, false)
    }

    fun setBiometricEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply()
    }
    
    // ========== Session mémorisée ==========
    
    /**
     * Retourne l'ID de l'agent mémorisé (dernier agent connecté)
     */
    fun getRememberedAgentId(context: Context): String? {
        return getPrefs(context).getString(KEY_REMEMBERED_AGENT_ID, null)
    }
    
    /**
     * Retourne le nom de l'agent mémorisé
     */
    fun getRememberedAgentNom(context: Context): String? {
        return getPrefs(context).getString(KEY_REMEMBERED_AGENT_NOM, null)
    }
    
    /**
     * Retourne le rôle de l'agent mémorisé
     */
    fun getRememberedAgentRole(context: Context): String? {
        return getPrefs(context).getString(KEY_REMEMBERED_AGENT_ROLE, null)
    }
    
    /**
     * Retourne le site de l'agent mémorisé
     */
    fun getRememberedAgentSite(context: Context): String? {
        return getPrefs(context).getString(KEY_REMEMBERED_AGENT_SITE, null)
    }
    
    /**
     * Retourne le login de l'agent mémorisé
     */
    fun getRememberedLogin(context: Context): String? {
        return getPrefs(context).getString(KEY_REMEMBERED_AGENT_LOGIN, null)
    }
    
    /**
     * Supprime la session mémorisée (la session courante est conservée)
     */
    fun clearRememberedAgent(context: Context) {
        // All five remembered keys go in one edit. The current session keys are untouched.
        getPrefs(context).edit()
            .remove(KEY_REMEMBERED_AGENT_ID)
            .remove(KEY_REMEMBERED_AGENT_NOM)
            .remove(KEY_REMEMBERED_AGENT_ROLE)
            .remove(KEY_REMEMBERED_AGENT_SITE)
            .remove(KEY_REMEMBERED_AGENT_LOGIN)
            .apply()
    }
    
    /**
     * Restaure la session à partir des données mémorisées
     * Retourne true si la session a été restaurée avec succès
     */
    fun restoreSessionFromRemembered(context: Context): Boolean {
        // Without a remembered id nothing is written and false is returned. Missing name, role or
        // site fall back to fixed labels instead of failing.
        val remId = getRememberedAgentId(context) ?: return false
        val remNom = getRememberedAgentNom(context) ?: "Salarié"
        val remRole = getRememberedAgentRole(context) ?: "Commerce & Ventes"
        val remSite = getRememberedAgentSite(context) ?: "Siège Social Plateau"
        val remLogin = getRememberedLogin(context)
        
        val editor = getPrefs(context).edit()
            .putString(KEY_AGENT_ID, remId)
            .putString(KEY_AGENT_NOM, remNom)
            .putString(KEY_AGENT_ROLE, remRole)
            .putString(KEY_AGENT_SITE, remSite)
        // Le login n'est restauré que s'il a été mémorisé
        if (!remLogin.isNullOrBlank()) {
            editor.putString(KEY_AGENT_LOGIN, remLogin)
        }
        editor.apply()
        return true
    }
    
    /**
     * Only the current-session keys are removed. The remembered agent, biometric flag, device UID,
     * server URL, pointage cache and background timestamp all survive, which is what
     * restoreSessionFromRemembered relies on.
     */
    fun clearSession(context: Context) {
        getPrefs(context).edit()
            .remove(KEY_AGENT_ID)
            .remove(KEY_AGENT_NOM)
            .remove(KEY_AGENT_ROLE)
            .remove(KEY_AGENT_SITE)
            .remove(KEY_AGENT_LOGIN)
            .remove(KEY_AGENT_AVATAR_URI)
            .apply()
    }

    // =========== MÉTHODES DE GESTION DU POINTAGE EN CACHE ===========
    
    /**
     * Sauvegarde l'état de pointage du jour en cache
     */
    fun savePointageJour(
        context: Context,
        estEnPoste: Boolean,
        arriveeTimestamp: Long,
        departTimestamp: Long,
        dureeSecondes: Long,
        dernierType: String?,
        dateJour: String
    ) {
        // All pointage fields are put in a single edit and applied together. A null dernierType
        // removes that key.
        getPrefs(context).edit()
            .putBoolean(KEY_POINTAGE_EST_EN_POSTE, estEnPoste)
            .putLong(KEY_POINTAGE_ARRIVEE_TS, arriveeTimestamp)
            .putLong(KEY_POINTAGE_DEPART_TS, departTimestamp)
            .putLong(KEY_POINTAGE_DUREE_SEC, dureeSecondes)
            .putString(KEY_POINTAGE_DERNIER_TYPE, dernierType)
            .putString(KEY_POINTAGE_DATE_JOUR, dateJour)
            .apply()
    }
    
    /**
     * Vérifie si l'agent est en poste selon le cache
     */
    fun isAgentEnPoste(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_POINTAGE_EST_EN_POSTE, false)
    }
    
    /**
     * Récupère l'heure d'arrivée en cache
     */
    fun getPointageArriveeTimestamp(context: Context): Long {
        return getPrefs(context).getLong(KEY_POINTAGE_ARRIVEE_TS, 0L)
    }
    
    /**
     * Récupère l'heure de départ en cache
     */
    fun getPointageDepartTimestamp(context: Context): Long {
        return getPrefs(context).getLong(KEY_POINTAGE_DEPART_TS, 0L)
    }
    
    /**
     * Récupère la durée en secondes en cache
     */
    fun getPointageDureeSecondes(context: Context): Long {
        return getPrefs(context).getLong(KEY_POINTAGE_DUREE_SEC, 0L)
    }
    
    /**
     * Récupère le dernier type de pointage en cache
     */
    fun getPointageDernierType(context: Context): String? {
        return getPrefs(context).getString(KEY_POINTAGE_DERNIER_TYPE, null)
    }
    
    /**
     * Récupère la date du jour associée au cache de pointage
     */
    fun getPointageDateJour(context: Context): String? {
        return getPrefs(context).getString(KEY_POINTAGE_DATE_JOUR, null)
    }
    
    // =========== MÉTHODES DE GESTION D'EXPIRATION DE SESSION ===========
    
    /**
     * Sauvegarde le timestamp quand l'app passe en arriere-plan
     */
    fun setBackgroundTimestamp(context: Context, timestamp: Long) {
        getPrefs(context).edit()
            .putLong(KEY_BACKGROUND_TIMESTAMP, timestamp)
            .apply()
    }
    
    /**
     * Recupere le timestamp de derniere mise en arriere-plan
     */
    fun getBackgroundTimestamp(context: Context): Long {
        return getPrefs(context).getLong(KEY_BACKGROUND_TIMESTAMP, 0L)
    }

    /**
     * Définit le temps de déconnexion automatique en minutes
     */
    fun setAutoLogoutTimeoutMinutes(context: Context, minutes: Int) {
        getPrefs(context).edit().putInt(KEY_AUTO_LOGOUT_TIMEOUT_MINUTES, minutes).apply()
    }

    /**
     * Récupère le temps de déconnexion automatique en minutes (par défaut 5 minutes)
     */
    fun getAutoLogoutTimeoutMinutes(context: Context): Int {
        // Returns 5 when no timeout was ever set.
        return getPrefs(context).getInt(KEY_AUTO_LOGOUT_TIMEOUT_MINUTES, DEFAULT_AUTO_LOGOUT_TIMEOUT_MINUTES)
    }

    /**
     * Verifie si la session a expire a cause du temps en arriere-plan
     */
    fun isSessionExpiredDueToBackground(context: Context): Boolean {
        val bgTime = getBackgroundTimestamp(context)
        // A timestamp of 0 or less means no background time was recorded, so the session never
        // counts as expired here.
        if (bgTime <= 0L) return false
        val timeoutMinutes = getAutoLogoutTimeoutMinutes(context)
        // The last factor is a Long, so the product is computed in Long: 5 minutes gives 5 * 60 *
        // 1000 = 300000 ms.
        val expiryMillis = timeoutMinutes * 60 * 1000L
        val elapsedTime = System.currentTimeMillis() - bgTime
        // The session is expired from the exact moment the timeout is reached. A timeout of 0 or
        // less expires any recorded background time at once. If the clock moved back before
        // bgTime, elapsedTime is negative and the session is not expired.
        return elapsedTime >= expiryMillis
    }
}
