package ru.welberen.mobile.ui.feed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.welberen.mobile.data.Post
import ru.welberen.mobile.ui.components.AppHaptics

private fun fireLike(
    haptics: AppHaptics,
    scope: CoroutineScope,
    post: Post,
    onLike: () -> Unit,
    triggerAnim: MutableState<Boolean>,
    showBurstHeart: MutableState<Boolean>,
    burstScale: Animatable<Float, AnimationVector1D>,
    burstAlpha: Animatable<Float, AnimationVector1D>,
    fromDoubleTap: Boolean = false,
) {
    // Haptics and the like animation run even when the early return below skips onLike, so a
    // double tap on an already-liked post still gives feedback.
    haptics.confirm()
    triggerAnim.value = true
    if (fromDoubleTap) {
        // Big heart over the card: pop in, hold briefly, fade out
        showBurstHeart.value = true
        scope.launch {
            // Resetting both values first lets a repeated double tap restart the pop from small
            // and fully opaque.
            burstScale.snapTo(0.4f)
            burstAlpha.snapTo(1f)
            burstScale.animateTo(1.2f, spring(dampingRatio = 0.55f, stiffness = 1500f))
            // After the spring, the heart holds 280 ms, then fades over 220 ms.
            delay(280)
            burstAlpha.animateTo(0f, tween(220))
            // Hidden only after the fade, so the overlay never lingers at zero alpha.
            showBurstHeart.value = false
        }
    }
    // A double tap never removes an existing like
    if (fromDoubleTap && post.viewerHasLiked) return
    onLike()
}

private fun openLikerAuthor(
    onOpenAuthor: ((String) -> Unit)?,
    showLikers: MutableState<Boolean>,
    id: String,
) {
    // Closes the likers list before navigating to the author.
    showLikers.value = false
    onOpenAuthor?.invoke(id)
}

@Composable
private fun PostActionButton(
    selected: Boolean, icon: ImageVector,
    label: String?, tint: Color, contentDescription: String,
    onClick: () -> Unit, onLabelClick: (() -> Unit)? = null, iconModifier: Modifier = Modifier,
) {
    // Clipping before clickable keeps the ripple inside the rounded corners.
    Row(modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(imageVector = icon, contentDescription = contentDescription, modifier = iconModifier.size(22.dp), tint = tint)
        // A null or blank label shows the icon alone.
        if (!label.isNullOrBlank()) Text(text = label, modifier = Modifier.padding(start = 6.dp)
            .then(if (onLabelClick != null) Modifier.clickable(onClick = onLabelClick) else Modifier),
            color = tint, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium, style = MaterialTheme.typography.labelLarge)
    }
}
