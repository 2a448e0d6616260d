package com.zaldetor.presencia.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldetor.presencia.storage.SessionManager

/**
 * Classe dédiée à l'affichage du bloc d'en-tête du tableau de bord Presencia :
 * espacement vertical constant puis [HomeHeader], avec une déconnexion qui
 * vide la session sauvegardée et l'agent mémorisé avant d'appeler [onLogout].
 */
internal class HomeHeaderItem(
    private val agentName: MutableState<String>,
    private val agentRole: MutableState<String>,
    private val context: Context,
    private val onLogout: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(10.dp))
        // Both the saved session and the remembered agent are cleared before onLogout runs, so the
        // caller finds storage already empty when it reacts.
        HomeHeader(
            name = agentName.value,
            role = agentRole.value,
            onLogout = {
                SessionManager.clearSession(context)
                SessionManager.clearRememberedAgent(context)
                onLogout()
            }
        )
    }
}
