/*
 * Builds the label content for a submit button row from a shared boolean state: while the flag is
 * true it shows a small white spinner, otherwise the submit text. Because the flag is read inside
 * the composable lambda, flipping it from elsewhere recomposes the label.
 */
package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Label slot of the password-change submit button: spinner while the request is in flight, the action text otherwise. */
private fun ChangePasswordButtonLabel(isChangingPassword: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    if (isChangingPassword.value) {
        // Fixed 20dp size and 2dp stroke keep the spinner small enough to stand in for the text in
        // the row.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        // Shown whenever the flag is false.
        Text("Enregistrer & Accéder à mon Espace", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
