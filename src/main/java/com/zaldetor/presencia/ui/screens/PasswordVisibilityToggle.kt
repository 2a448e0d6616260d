/*
 * Returns an icon button that flips the shared visibility flag. The remembered click lambda
 * captures the state object, not its value, so it keeps toggling correctly across recompositions.
 */
package com.zaldetor.presencia.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Visibility toggle for the new-password field. */
private fun PasswordVisibilityToggle(newPasswordVisible: MutableState<Boolean>): @Composable () -> Unit = {
    IconButton(onClick = remember { { newPasswordVisible.value = !newPasswordVisible.value } }) {
        // The icon receives the same state object, so it follows each toggle.
        PasswordVisibilityIcon(newPasswordVisible)
    }
}
