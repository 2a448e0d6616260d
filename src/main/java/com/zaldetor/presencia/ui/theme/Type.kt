package com.zaldetor.presencia.ui.theme

import androidx.compose.ui.text.font.FontFamily

/** The app's font family: the platform sans-serif, as no font file is bundled. */
val presenciaFontFamily: FontFamily = FontFamily.SansSerif
