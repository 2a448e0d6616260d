/*
 * Draws the label row of a profile-photo button. It shows a small blue camera icon, a 6 dp gap,
 * then semibold blue text whose wording depends on whether an avatar URI is currently held.
 */
package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reading avatarUriString.value inside invoke subscribes this label to the state, so the wording
 * recomposes whenever the URI is set or cleared elsewhere.
 */
class ProfileAvatarButtonContent(
    private val avatarUriString: MutableState<String?>
) {
    @Composable
    operator fun RowScope.invoke() {
        // No content description, since the text beside the icon already states the action.
        Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFF2563EB))
        Spacer(Modifier.width(6.dp))
        // Null selects the add wording, and any non-null value selects the modify wording.
        Text(
            if (avatarUriString.value != null) "Modifier la photo" else "Ajouter une photo",
            color = Color(0xFF2563EB),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
