package ru.welberen.mobile.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/** Нижний отступ контента под плавающую стеклянную панель навигации. */
val GlassNavContentInset = 88.dp

/**
 * Фон экранов в стиле «жидкого стекла»: мягкий вертикальный градиент и три размытых цветных пятна.
 */
@Composable
fun GlassAmbientBackground(content: @Composable BoxScope.() -> Unit) {
    val c = AppTheme.colors
    // background draws first and drawBehind second, so the orbs lie on the gradient and under
    // the content. Orb positions and radii are fractions of the box, so they scale with the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(c.glassAmbientTop, c.glassAmbientMid, c.glassAmbientBottom),
                ),
            )
            .drawBehind {
                drawOrb(c.glassOrb1, Offset(size.width * 0.1f, size.height * 0.08f), size.minDimension * 0.7f)
                drawOrb(c.glassOrb2, Offset(size.width * 0.95f, size.height * 0.4f), size.minDimension * 0.6f)
                drawOrb(c.glassOrb3, Offset(size.width * 0.3f, size.height * 0.9f), size.minDimension * 0.65f)
            },
        content = content,
    )
}

// A radial gradient that fades to the same colour at zero alpha gives the soft "blurred" edge
// without a blur effect, which older Android versions lack.
private fun DrawScope.drawOrb(color: Color, center: Offset, radius: Float) {
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(color, color.copy(alpha = 0f)),
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
    )
}

/** Полупрозрачная стеклянная карточка с тонкой обводкой. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: Shape? = null,
    cornerRadius: Dp = 20.dp,
    contentPadding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = AppTheme.colors
    // A given shape wins; cornerRadius shapes the card only when no shape is passed.
    val cardShape = shape ?: RoundedCornerShape(cornerRadius)
    // The fill is slightly more opaque at the top, like light catching the upper edge of glass.
    // The padding comes last, so it lies inside the fill and the border.
    Column(
        modifier = modifier
            .clip(cardShape)
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(c.glassFillTop, c.glassFill),
                ),
            )
            .border(1.dp, c.glassBorder, cardShape)
            .padding(contentPadding),
        content = content,
    )
}

/** Снекбары в стеклянном оформлении. */
@Composable
fun GlassSnackbarHost(
    state: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    val c = AppTheme.colors
    SnackbarHost(hostState = state, modifier = modifier) { data ->
        Snackbar(
            snackbarData = data,
            modifier = Modifier
                .padding(12.dp)
                .border(1.dp, c.glassBorder, glassShapeSm),
            shape = glassShapeSm,
            containerColor = c.glassDialog,
            contentColor = c.onSurface,
            actionColor = blue800,
        )
    }
}

/** Кнопка на стеклянной карточке; [accentColor] — цвет заливки. */
@Composable
fun GlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = glassShapeSm,
    accentColor: Color,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The label is white on the accent fill, so the accent must be a mid or dark colour. A
    // disabled button keeps its colour, only paler, so it still reads as the same button.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = accentColor.copy(alpha = 0.9f),
            contentColor = Color.White,
            disabledContainerColor = accentColor.copy(alpha = 0.5f),
            disabledContentColor = Color.White.copy(alpha = 0.8f),
        ),
        elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.3f)),
        content = content,
    )
}

/** Иконка в приглушённом круге: для пустых состояний и статусных карточек. */
@Composable
fun MutedCircleIcon(
    icon: ImageVector,
    size: Dp,
) {
    val c = AppTheme.colors
    // The icon takes half the circle, leaving an even ring of fill around it.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(c.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = c.iconMuted,
            modifier = Modifier.size(size / 2),
        )
    }
}
