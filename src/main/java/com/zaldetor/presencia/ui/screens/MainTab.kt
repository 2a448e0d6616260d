/*
 * Defines the main navigation tabs, each pairing a display title with a filled icon for the
 * selected state and an outlined icon otherwise.
 */
package com.zaldetor.presencia.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.Person as OutlinedPerson
import androidx.compose.material.icons.outlined.Schedule as OutlinedSchedule
import androidx.compose.ui.graphics.vector.ImageVector

enum class MainTab(
    val title: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
) {
    /**
     * Declaration order sets the ordinals and the order of entries, so any ordinal-based tab index
     * follows this sequence.
     */
    ACCUEIL("Accueil", Icons.Default.Home, Icons.Outlined.OutlinedHome),
    HISTORIQUE("Historique", Icons.Default.Schedule, Icons.Outlined.OutlinedSchedule),
    PROFIL("Compte", Icons.Default.Person, Icons.Outlined.OutlinedPerson)
}
