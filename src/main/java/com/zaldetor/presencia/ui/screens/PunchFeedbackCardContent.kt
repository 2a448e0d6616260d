/*
 * Lays out the body of the punch feedback card as one row: a red warning icon, the current message
 * and a close button. The message is read from a MutableState handed in by the caller, so the same
 * state object held by the parent card drives the text. Writing null through the close button is
 * the only change this file makes to that state.
 */
package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Classe dédiée au contenu de la carte de retour de pointage : icône
 * d'alerte, message occupant la largeur restante et bouton de fermeture
 * qui efface le message.
 */
internal class PunchFeedbackCardContent(
    private val punchFeedbackMessage: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color(0xFFEF4444)
            )
            Spacer(Modifier.width(10.dp))
            // A null message is shown as empty text. weight(1f) gives the text whatever width is
            // left after the 22 dp icon, the 10 dp gap and the 24 dp button, so long messages wrap
            // instead of pushing the button out of the row.
            Text(
                text = punchFeedbackMessage.value.orEmpty(),
                modifier = Modifier.weight(1f),
                color = Color(0xFF991B1B),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            // The click lambda is remembered, so the same instance is reused across
            // recompositions. It captures the state object, and setting it to null clears the
            // message for every reader of that state.
            IconButton(
                onClick = remember { { punchFeedbackMessage.value = null } },
                modifier = Modifier.size(24.dp)
            ) {
                // Unlike the warning icon, this icon has a description, so the close button is
                // announced to accessibility services.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Fermer",
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFF888888)
                )
            }
        }
    }
}
