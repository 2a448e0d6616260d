/*
 * Supplies a save button's content: a white spinner while the caller's submit flag is true, and
 * bold "Enregistrer" text otherwise.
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

/**
 * Declaring it on RowScope means it can only be called inside a RowScope content slot, such as a
 * Button's; the flag is only read, so the caller must clear it once submission finishes.
 */
@Composable fun RowScope.SubmitButtonLabel(isSubmitting: MutableState<Boolean>) { if (isSubmitting.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text("Enregistrer", fontWeight = FontWeight.Bold) }
