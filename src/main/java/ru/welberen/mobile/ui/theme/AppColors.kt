package ru.welberen.mobile.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Extended semantic colors.
 */
data class AppColors(
    val isDark: Boolean,

    // ── Background layer ────────────────────────────────────────────────
    val background: Color,      // main screen background
    val surface: Color,         // card fill
    val card: Color,            // elevated card
    val surfaceVariant: Color,  // input / hover fill

    // ── Text ─────────────────────────────────────────────────────────────
    val onSurface: Color,       // primary text
    val secondaryText: Color,   // labels, secondary text
    val mutedText: Color,       // hints, placeholders

    // ── Ink (chat / timestamps) ────────────────────────────────────────
    val inkSecondary: Color,
    val inkTertiary: Color,

    // ── Section label ────────────────────────────────────────────────────
    val sectionLabel: Color,

    // ── Divider / border ─────────────────────────────────────────────────
    val divider: Color,
    val outline: Color,          // thin border

    // ── Field fill (auth) ────────────────────────────────────────────────
    val fieldFill: Color,

    // ── Icon ─────────────────────────────────────────────────────────────
    val iconMuted: Color,

    // ── Accent ───────────────────────────────────────────────────────────
    val primary: Color,          // accent: badges, progress
    val accentRed: Color,        // inline field errors

    // ── Auth-specific ────────────────────────────────────────────────────
    val authInk: Color,          // auth text ink
    val authMuted: Color,        // muted label in auth fields

    // ── Warning banners ──────────────────────────────────────────────────
    val warningBg: Color,        // main warning fill
    val warningSoftBg: Color,    // subtler warning fill
    val warningBorder: Color,

    // ── Chat ─────────────────────────────────────────────────────────────
    val bubbleMine: Color,
    val bubbleOther: Color,
    val chatInputBg: Color,
    val chatDatePill: Color,
    val chatMetaMine: Color,
    val chatVoiceTrackMine: Color,
    val chatVoiceTrackOther: Color,

    // ── Liquid Glass tokens ────────────────────────────────────────────
    val glassAmbientTop: Color,
    val glassAmbientMid: Color,
    val glassAmbientBottom: Color,
    val glassOrb1: Color,
    val glassOrb2: Color,
    val glassOrb3: Color,
    val glassFill: Color,
    val glassFillTop: Color,
    val glassBorder: Color,
    val glassNavFill: Color,
    val glassNavFillTop: Color,
    val glassHeaderTop: Color,
    val glassHeaderBottom: Color,
    val glassFieldFocused: Color,
    val glassFieldUnfocused: Color,
    val glassDialog: Color,
    val sheetContainer: Color,

    // ── Skeleton shimmer ────────────────────────────────────────────────
    val shimmerBase: Color,
    val shimmerHighlight: Color,
)
