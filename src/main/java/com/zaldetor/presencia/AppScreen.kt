/*
 * Lists the three screens the app can show: enrollment, login and home.
 */
package com.zaldetor.presencia

// ── Navegación ────────────────────────────────────────────────────────────────

enum class AppScreen {
    ENROLL,
    LOGIN,
    HOME,
}
