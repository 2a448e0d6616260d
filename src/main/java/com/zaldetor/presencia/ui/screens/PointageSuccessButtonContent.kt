/*
 * Renders the label and trailing arrow inside the main button of the punch success modal, picking
 * the label from two flags passed in at construction. It is invoked from inside a button row, so
 * the text, the gap and the icon line up side by side.
 */
package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetor.presencia.ui.theme.presenciaFontFamily

/**
 * Classe dédiée au contenu du bouton principal de PointageSuccessModal.
 */
internal class PointageSuccessButtonContent(
    private val isValide: Boolean,
    private val isArrivee: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The invalid case is checked first, so when isValide is false the label is "Compris,
        // continuer" whatever isArrivee holds. Only a valid punch is split into the arrival and
        // departure labels.
        val label = when {
            !isValide -> "Compris, continuer"
            isArrivee -> "Prendre mon poste"
            else -> "Terminer ma journée"
        }
        Text(
            text = label,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = presenciaFontFamily
        )
        Spacer(Modifier.width(8.dp))
        // The arrow is decorative and has a null contentDescription, so accessibility services
        // read only the label text.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
    }
}
