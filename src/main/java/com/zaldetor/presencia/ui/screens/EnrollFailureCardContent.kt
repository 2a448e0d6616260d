/*
 * Builds a composable lambda for a ColumnScope that lays out a centered failure card: a red error
 * icon, a bold title, the current error text and a retry button. It reads errorMessage and writes
 * currentStep. Both are MutableState objects owned by the caller, so this content only shows and
 * changes the caller's state.
 */
package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of the enrollment failure card: an error icon, the error message
 * and a button that returns to the credentials step.
 */
internal fun enrollFailureCardContent(
    brandBlue: Color,
    errorMessage: MutableState<String>,
    currentStep: MutableState<EnrollStep>,
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription makes accessibility services skip the icon, so the title text
        // below carries the meaning.
        Icon(
            imageVector = Icons.Default.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = Color(0xFFDC2626)
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Échec d'enrôlement",
            color = Color(0xFFDC2626),
            fontWeight = FontWeight.Bold
        )
        // Reading errorMessage.value during composition means a new message recomposes this text.
        Text(
            errorMessage.value,
            modifier = Modifier.padding(vertical = 8.dp),
            color = Color(0xFF64748B),
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        // remember has no keys here, so the click lambda is created once and keeps the currentStep
        // it captured on first composition, even if a different state object is passed later.
        Button(
            onClick = remember {
                {
                    // Only the step changes; errorMessage keeps its old text after the retry.
                    currentStep.value = EnrollStep.INPUT_CREDENTIALS
                }
            },
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brandBlue)
        ) {
            Text("Réessayer")
        }
    }
}
