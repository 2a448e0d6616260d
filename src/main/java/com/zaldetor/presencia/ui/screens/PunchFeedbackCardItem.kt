/*
 * Wraps the punch feedback body in a full-width card with 16 dp rounded corners, a pale red
 * background and a 1 dp red border. The shared message state is passed unchanged to
 * PunchFeedbackCardContent.
 */
package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Classe dédiée à l'affichage de la carte de retour de pointage ; le contenu
 * vit dans [PunchFeedbackCardContent].
 */
internal class PunchFeedbackCardItem(
    private val punchFeedbackMessage: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFFEF2F2)),
            border = BorderStroke(1.dp, Color(0xFFFCA5A5))
        ) {
            // A new content object is built on each recomposition from the same state. It is then
            // invoked with the card's ColumnScope as its layout scope.
            PunchFeedbackCardContent(punchFeedbackMessage)(this)
        }
    }
}
