/*
 * Shows the result of a profile action as a dismissible banner card inside a lazy list. A single
 * success flag picks the leading icon and every colour, with green tones and a check mark when
 * true and red tones and a warning when false. The message comes from a nullable state, and the
 * close button writes null back into that same state. The card never hides itself, so whether it
 * appears at all depends on the caller reacting to that null.
 */
package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both states are read during composition, so a change to either recomposes the banner. Nothing
 * here links the two, so a stale flag keeps its colours when a new message arrives.
 */
class ProfileFeedbackItem(
    private val isProfileFeedbackSuccess: MutableState<Boolean>,
    private val profileFeedbackMessage: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Fill and border use the same flag test as the icon and text below, so true gives a pale
        // green fill with a green border and false a pale red fill with a red border.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(if (isProfileFeedbackSuccess.value) 0xFFECFDF5 else 0xFFFEF2F2)
            ),
            border = BorderStroke(1.dp, Color(if (isProfileFeedbackSuccess.value) 0xFFA7F3D0 else 0xFFFCA5A5))
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = if (isProfileFeedbackSuccess.value) Icons.Default.CheckCircle else Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(if (isProfileFeedbackSuccess.value) 0xFF10B981 else 0xFFEF4444)
                )
                Spacer(Modifier.width(8.dp))
                // A null message renders as empty text. weight(1f) gives the text the width left
                // after the icon, spacer and close button, so long messages wrap rather than
                // pushing the button off the row.
                Text(
                    text = profileFeedbackMessage.value ?: "",
                    modifier = Modifier.weight(1f),
                    color = Color(if (isProfileFeedbackSuccess.value) 0xFF065F46 else 0xFF991B1B),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
                // Dismissing clears only the message, and the success flag keeps its value for the
                // next one.
                IconButton(
                    onClick = { profileFeedbackMessage.value = null },
                    modifier = Modifier.size(20.dp)
                ) {
                    // A 14 dp icon inside the 20 dp button, tinted with the text colour so it
                    // follows the success flag.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Fermer",
                        modifier = Modifier.size(14.dp),
                        tint = Color(if (isProfileFeedbackSuccess.value) 0xFF065F46 else 0xFF991B1B)
                    )
                }
            }
        }
    }
}
