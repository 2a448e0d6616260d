package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Card wrapper for the avatar section. All state and the picker launcher pass straight through to
 * ProfileAvatarCardBody.
 */
class ProfileAvatarItem(
    private val avatarUriString: MutableState<String?>,
    private val context: android.content.Context,
    private val agentName: MutableState<String?>,
    private val photoPickerLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val agentRole: MutableState<String?>
) {
    @Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke() {
        // White surface and fixed border, whatever the avatar state.
        androidx.compose.material3.Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = Color.White),
            border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFE2E8F0))
        ) {
            ProfileAvatarCardBody(avatarUriString, context, agentName, photoPickerLauncher, agentRole)
        }
    }
}
