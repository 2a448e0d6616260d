package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Écran principal une fois connecté : barre de navigation sur [MainTab] et contenu de l'onglet choisi.
 * [onLogout] est transmis à l'accueil, dont l'en-tête propose la déconnexion.
 */
@Composable
fun PresenciaMainScaffold(onLogout: () -> Unit) {
    var selectedTab by remember { mutableStateOf(MainTab.ACCUEIL) }
    Scaffold(
        containerColor = Color(0xFFF8FAFC),
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                MainTab.entries.forEach { tab ->
                    val selected = tab == selectedTab
                    NavigationBarItem(
                        selected = selected,
                        onClick = { selectedTab = tab },
                        icon = { Icon(if (selected) tab.selectedIcon else tab.unselectedIcon, contentDescription = null) },
                        label = { Text(tab.title) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Color(0xFF003087),
                            selectedTextColor = Color(0xFF003087),
                            indicatorColor = Color(0xFFDBEAFE)
                        )
                    )
                }
            }
        }
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding)) {
            when (selectedTab) {
                MainTab.ACCUEIL -> PresenciaHomeScreen(onLogout)
                MainTab.HISTORIQUE -> PresenciaHistoryScreen()
                MainTab.PROFIL -> PresenciaProfileScreen()
            }
        }
    }
}
