/*
 * Wraps the profile avatar section as one lazy-list item: a full-width white card with 24 dp
 * rounded corners and a 1 dp light grey border. It holds the avatar URI, name and role states, a
 * context and a photo-picker launcher, and hands all five, unchanged, to ProfileAvatarCardBody as
 * the card's content.
 */
package com.zaldetor.presencia.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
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
 * The launcher takes a String input and yields a nullable Uri, and nothing in this class launches
 * it.
 */
class ProfileAvatarItem(
    private val avatarUriString: MutableState<String?>,
    private val context: Context,
    private val agentName: MutableState<String?>,
    private val photoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val agentRole: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, Color(0xFFE2E8F0))
        ) {
            // Arguments are passed by position, so their order must match ProfileAvatarCardBody's
            // parameter list, whatever order this class declares its fields in.
            ProfileAvatarCardBody(avatarUriString, context, agentName, photoPickerLauncher, agentRole)
        }
    }
}
