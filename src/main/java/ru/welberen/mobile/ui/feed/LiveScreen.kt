package ru.welberen.mobile.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.StoryItem
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.components.GlassScreenHeader
import ru.welberen.mobile.ui.theme.AppTheme

/**
 * Прямой эфир: автор, подпись и место под видео. Видео идёт через медиасервер, которого в
 * приложении нет, поэтому на его месте заглушка. Ведущий может завершить эфир; назад уходят оба, и
 * ведущий потом возвращается в свой эфир из ленты историй.
 */
@Composable
fun LiveScreen(storyId: String, isHost: Boolean, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var live by remember { mutableStateOf<StoryItem?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var ending by remember { mutableStateOf(false) }

    // The broadcast is one of the story feed's entries; one missing from it has ended.
    LaunchedEffect(storyId) {
        runCatching { withContext(Dispatchers.IO) { loadStories() } }
            .onSuccess { stories ->
                live = stories.find { it.id == storyId }
                if (live == null) error = "Эфир завершён"
            }
            .onFailure { error = it.message ?: "Не удалось открыть эфир" }
    }

    GlassAmbientBackground {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            GlassScreenHeader("Прямой эфир", onBack = onBack, glass = true)
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                Text("LIVE", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            }
            Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                live?.author?.let { Text(it.fullName, fontWeight = FontWeight.SemiBold, color = AppTheme.colors.onSurface) }
                live?.caption?.let { Text(it, color = AppTheme.colors.secondaryText) }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (isHost) {
                    GlassPrimaryButton(
                        text = "Завершить эфир",
                        onClick = {
                            ending = true
                            scope.launch {
                                runCatching { withContext(Dispatchers.IO) { Api.endLiveStory(storyId) } }
                                    .onSuccess { onBack() }
                                    .onFailure { error = it.message ?: "Не удалось завершить эфир" }
                                ending = false
                            }
                        },
                        loading = ending,
                        loadingText = "Завершение…",
                    )
                }
            }
        }
    }
}
