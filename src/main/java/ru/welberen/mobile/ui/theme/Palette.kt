package ru.welberen.mobile.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * Фирменная палитра: синий акцент и несколько цветов статусов.
 */

// ── Brand blue ──────────────────────────────────────────────────────────
val blue800 = Color(0xFF1565C0)
val blue700 = Color(0xFF1976D2)
val blue50 = Color(0xFFE3F2FD)
val BluePrimary = blue800
val coverBlue = Color(0xFF42A5F5)
val brandGradientEnd = Color(0xFF5E35B1)

// ── Status ──────────────────────────────────────────────────────────────
val warningOrange = Color(0xFFF57C00)
val successGreen = Color(0xFF2EB872)

// ── Theme-dependent text and outline ───────────────────────────────────
// These follow the current AppColors, so text stays readable on light and dark sheets.
val TextPrimary: Color
    @Composable
    @ReadOnlyComposable
    get() = AppTheme.colors.onSurface

val TextSecondary: Color
    @Composable
    @ReadOnlyComposable
    get() = AppTheme.colors.secondaryText

val GlassOutline: Color
    @Composable
    @ReadOnlyComposable
    get() = AppTheme.colors.outline
