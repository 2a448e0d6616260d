/*
 * Shows a blue spinner while the caller's refresh flag is true, and otherwise a blue refresh icon
 * labelled "Actualiser" for accessibility.
 */
package com.zaldetor.presencia.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The flag is only read here, never written, so the caller must set it true when refreshing starts
 * and false when it ends; the 16dp spinner is drawn slightly smaller than the 18dp icon.
 */
@Composable fun RefreshIndicatorOrIcon(isRefreshing: MutableState<Boolean>) { if (isRefreshing.value) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color(0xFF2563EB), strokeWidth = 2.dp) else Icon(Icons.Default.Refresh, contentDescription = "Actualiser", modifier = Modifier.size(18.dp), tint = Color(0xFF2563EB)) }
