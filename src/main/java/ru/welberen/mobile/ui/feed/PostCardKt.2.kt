package ru.welberen.mobile.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.data.Post
import ru.welberen.mobile.data.PostMedia
import ru.welberen.mobile.ui.components.AvatarView
import ru.welberen.mobile.ui.theme.AppTheme

// Card for a shared post: the original author row, its text and attached media.
@Composable
private fun SharedFromPreview(original: Post, plainContent: String, media: List<PostMedia>, onOpenAuthor: ((String) -> Unit)?, onOpenMedia: (Int) -> Unit) {
    val c = AppTheme.colors
    val oa = original.author
    // Outer padding acts as a margin. Clip comes before background so the tinted fill takes the
    // rounded corners, and the last padding insets the content.
    Column(
        Modifier
            .padding(horizontal = 12.dp)
            .padding(bottom = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.surfaceVariant.copy(alpha = 0.55f))
            .padding(12.dp)
    ) {
        // Taps only work when the author has an id and a callback is given. Otherwise the row is
        // not clickable and a tap does nothing.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = oa?.id != null && onOpenAuthor != null) { oa?.id?.let { onOpenAuthor?.invoke(it) } },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarView(oa, size = 32.dp)
            Column(Modifier.weight(1f)) {
                // A null author falls back to a placeholder name on one ellipsized line.
                Text(oa?.fullName ?: "Пользователь", style = MaterialTheme.typography.labelLarge, color = c.onSurface, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("Оригинальный пост", style = MaterialTheme.typography.labelSmall, color = c.secondaryText)
            }
        }
        if (plainContent.isNotBlank()) {
            Text(plainContent, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall, color = c.onSurface, maxLines = 6, overflow = TextOverflow.Ellipsis)
        }
        // The unavailable note shows only when there is no media and the text is blank, so an
        // empty original never renders an empty card.
        if (media.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            PostMediaBlock(media, onOpenMedia, true)
        } else if (plainContent.isBlank()) {
            Text("Оригинал недоступен", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall, color = c.secondaryText)
        }
    }
}
