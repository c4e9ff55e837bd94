package ru.welberen.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.welberen.mobile.data.PostAuthor
import ru.welberen.mobile.ui.theme.blue800

/** Круглый аватар автора: фото или инициалы на синем фоне. */
@Composable
fun AvatarView(
    author: PostAuthor?,
    size: Dp,
) {
    val photo = author?.profilePhoto
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(blue800),
        contentAlignment = Alignment.Center,
    ) {
        if (!photo.isNullOrBlank()) {
            AsyncImage(
                model = photo,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // With no author or no name, "?" stands in for the initials. The letters scale with
            // the circle: a 40 dp avatar gets 15 sp.
            Text(
                text = author?.initials.orEmpty().ifBlank { "?" },
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = (size.value * 0.38f).sp,
            )
        }
    }
}
