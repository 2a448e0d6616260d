/*
 * Renders a small icon button that flips a caller-owned boolean state and shows an open-eye or
 * crossed-eye icon to match it.
 */
package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * True shows Visibility and false shows VisibilityOff; each tap writes the negation back to the
 * same state, so the icon alternates, and the icon passes null as its content description.
 */
@Composable fun AncienVisibilityToggle(ancienVisible: MutableState<Boolean>) { IconButton(onClick = { ancienVisible.value = !ancienVisible.value }) { Icon(if (ancienVisible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff, null, modifier = Modifier.size(18.dp)) } }
