package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Feedback card whose whole palette follows isProfileFeedbackSuccess: true picks the green set,
 * false the red set, for background, border, icon, text and close tint.
 */
class ProfileFeedbackItem(
    private val isProfileFeedbackSuccess: MutableState<Boolean>,
    private val profileFeedbackMessage: MutableState<String?>
) {
    @Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke() {
        // The card draws even when the message is null. Hiding it is left to whoever places this
        // item.
        androidx.compose.material3.Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = androidx.compose.material3.CardDefaults.cardColors(
                containerColor = Color(if (isProfileFeedbackSuccess.value) 0xFFECFDF5 else 0xFFFEF2F2)
            ),
            border = androidx.compose.foundation.BorderStroke(1.dp, Color(if (isProfileFeedbackSuccess.value) 0xFFA7F3D0 else 0xFFFCA5A5))
        ) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                androidx.compose.material3.Icon(
                    imageVector = if (isProfileFeedbackSuccess.value) Icons.Default.CheckCircle else Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(if (isProfileFeedbackSuccess.value) 0xFF10B981 else 0xFFEF4444)
                )
                androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
                // A null message shows as empty text rather than failing.
                androidx.compose.material3.Text(
                    text = profileFeedbackMessage.value ?: "",
                    modifier = Modifier.weight(1f),
                    color = Color(if (isProfileFeedbackSuccess.value) 0xFF065F46 else 0xFF991B1B),
                    fontSize = 12.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                )
                androidx.compose.material3.IconButton(
                    onClick = { profileFeedbackMessage.value = null },
                    modifier = Modifier.size(20.dp)
                ) {
                    androidx.compose.material3.Icon(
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
