package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Eye icon of PasswordVisibilityToggle: open while the caller-owned state is true, as in the toggles beside it. */
@Composable fun PasswordVisibilityIcon(visible: MutableState<Boolean>) { Icon(if (visible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff, null, modifier = Modifier.size(18.dp)) }
