/*
 * Draws a small filled green circle of the given size with a thin ring around its edge, for
 * marking someone as online.
 */
package ru.welberen.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.successGreen

/** Зелёный индикатор «онлайн» с тонкой обводкой (по умолчанию в цвет карточки). */
@Composable
fun OnlineDot(
    modifier: Modifier = Modifier,
    size: Dp = 12.dp,
    borderColor: Color? = null,
) {
    val ring = borderColor ?: AppTheme.colors.card
    // The clip comes before the background so the green fill is circular. The border is drawn
    // after the fill, on the same circle inside the bounds, so the ring covers the outer 1.5 dp
    // and the dot stays exactly `size` wide.
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(successGreen)
            .border(1.5.dp, ring, CircleShape),
    )
}
