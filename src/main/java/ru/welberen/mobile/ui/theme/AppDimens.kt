package ru.welberen.mobile.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Общие размеры: скругления, высота кнопок, аватар в списках.
 */
object AppDimens {
    val radiusMd = 14.dp
    val buttonHeight = 52.dp
    val listAvatar = 48.dp
}
