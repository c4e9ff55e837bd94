package ru.welberen.mobile.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/** Пустой список: иконка, заголовок, пояснение и, если задано, кнопка действия. */
@Composable
fun AppEmptyState(
    title: String,
    subtitle: String?,
    icon: ImageVector,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val c = AppTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MutedCircleIcon(icon, size = 64.dp)
        Spacer(Modifier.height(16.dp))
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = c.onSurface,
            textAlign = TextAlign.Center,
        )
        // A null or blank subtitle leaves no empty line under the title.
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = c.secondaryText,
                textAlign = TextAlign.Center,
            )
        }
        // The button needs both a label and a handler; either one alone shows nothing.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(20.dp))
            Button(
                onClick = onAction,
                shape = glassShapeSm,
                colors = ButtonDefaults.buttonColors(
                    containerColor = blue800,
                    contentColor = Color.White,
                ),
            ) {
                Text(actionLabel, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Ошибка загрузки с кнопкой «Повторить». При [glass] — на стеклянной карточке, при [fillMaxSize] —
 * по центру всей доступной области.
 */
@Composable
fun AppErrorState(
    message: String?,
    onRetry: () -> Unit,
    title: String? = null,
    glass: Boolean = false,
    fillMaxSize: Boolean = false,
) {
    Box(
        modifier = Modifier
            .then(if (fillMaxSize) Modifier.fillMaxSize() else Modifier.fillMaxWidth())
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (glass) {
            GlassCard(shape = glassShape, contentPadding = 24.dp) {
                ErrorStateBody(message, onRetry, title)
            }
        } else {
            ErrorStateBody(message, onRetry, title)
        }
    }
}

@Composable
private fun ErrorStateBody(
    message: String?,
    onRetry: () -> Unit,
    title: String?,
) {
    val c = AppTheme.colors
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
            modifier = Modifier.size(40.dp),
        )
        if (title != null) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = c.onSurface,
                textAlign = TextAlign.Center,
            )
        }
        if (!message.isNullOrBlank()) {
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = c.secondaryText,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(4.dp))
        Button(
            onClick = onRetry,
            shape = glassShapeSm,
            colors = ButtonDefaults.buttonColors(
                containerColor = blue800,
                contentColor = Color.White,
            ),
        ) {
            Text("Повторить", fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Индикатор загрузки по центру доступной области. */
@Composable
fun AppLoadingState() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = blue800)
    }
}

/** Кисть скелетона: светлая полоса, бегущая по диагонали. */
@Composable
fun rememberShimmerBrush(): Brush {
    val c = AppTheme.colors
    val transition = rememberInfiniteTransition(label = "shimmer")
    // The offsets are in pixels. The band is 300 px wide and sweeps from before the top-left
    // corner to 1000 px, which covers list-sized placeholders; outside the band the brush clamps
    // to shimmerBase.
    val shift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1200, easing = LinearEasing)),
        label = "shimmerShift",
    )
    return Brush.linearGradient(
        colors = listOf(c.shimmerBase, c.shimmerHighlight, c.shimmerBase),
        start = Offset(shift - 300f, shift - 300f),
        end = Offset(shift, shift),
    )
}
