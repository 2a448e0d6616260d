/*
 * Shows the confirm button's label as bold white 13 sp text in the app's font family. The caller
 * chooses the wording through actionButtonText.
 */
package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zaldetor.presencia.ui.theme.presenciaFontFamily

@Composable
fun RowScope.PointageConfirmButtonContent(actionButtonText: String) {
    Text(
        text = actionButtonText,
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = presenciaFontFamily
    )
}
