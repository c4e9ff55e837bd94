/*
 * Immutable value describing one story entry: image, texts, ring colours, counter, flags and tap
 * callback.
 */
package ru.welberen.mobile.ui.feed

import androidx.compose.ui.graphics.Color

data class StoryVisual(
    val id: String,
    val photo: String?,
    val label: String,
    val accessibility: String,
    val ring: List<Color>?,
    val initials: String,
    val showAdd: Boolean,
    val count: Int?,
    val isLive: Boolean = false,
    val onClick: () -> Unit,
)
