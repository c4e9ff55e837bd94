package ru.welberen.mobile.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.welberen.mobile.data.Post

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SharePostSheet(
    post: Post,
    onDismiss: () -> Unit,
    onShared: (Post) -> Unit,
    onError: (String) -> Unit,
) {
    var comment by remember { mutableStateOf("") }
    // While true, this disables the button and blocks dismissal, so one tap sends at most one
    // request until a result comes back.
    var sharing by remember { mutableStateOf(false) }

    // Пока репост отправляется, лист не закрывается
    ModalBottomSheet(onDismissRequest = { if (!sharing) onDismiss() }) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp)) {
            Text("Репост", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))

            // Превью оригинального поста (без реакций/меню — только контент)
            ElevatedCard(
                Modifier.fillMaxWidth(),
                elevation = CardDefaults.elevatedCardElevation(0.dp),
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ru.welberen.mobile.ui.Avatar(post.author, size = 28.dp)
                        Spacer(Modifier.width(8.dp))
                        // Empty name parts are dropped before joining. For example "Ann" and ""
                        // gives "Ann", and two empty parts fall back to "@" plus the username.
                        Text(
                            listOf(post.author.firstName, post.author.lastName)
                                .filter { it.isNotEmpty() }.joinToString(" ")
                                .ifEmpty { "@${post.author.username}" },
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    // An empty content leaves the preview with only the author row.
                    if (post.content.isNotEmpty()) {
                        ru.welberen.mobile.ui.MarkdownContent(post.content)
                    }
                }
            }
            // The grid is looked up by post id, and only when hasImages is set.
            if (post.hasImages) {
                Spacer(Modifier.height(8.dp))
                ru.welberen.mobile.ui.MediaGrid(post.id)
            }
            // Аудио/видео внутри оригинального поста
            val audioRepost = post.audioPath.orEmpty()
            // orEmpty treats a null path and an empty path the same, so the player appears only
            // when a path is present.
            if (audioRepost.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                ru.welberen.mobile.ui.AudioPlayer(
                    fileUrl = audioRepost,
                    durationSeconds = post.audioDurationSeconds,
                    waveformPeaks = post.audioWaveformPeaks,
                )
            }
            val videoRepost = post.videoPath.orEmpty()
            // Same rule as for audio: a null or empty videoPath shows no player.
            if (videoRepost.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                ru.welberen.mobile.ui.VideoPlayer(
                    fileUrl = videoRepost,
                    durationSeconds = post.videoDurationSeconds,
                    waveformPeaks = post.videoWaveformPeaks,
                    previewUrl = post.videoPreviewPath,
                )
            }

            Spacer(Modifier.height(12.dp))
            // Any edit that would make the text longer than 1000 characters is rejected whole, not
            // cut down. A paste that goes over the limit leaves the old text unchanged.
            OutlinedTextField(
                value = comment,
                onValueChange = { if (it.length <= 1000) comment = it },
                modifier = Modifier.fillMaxWidth(),
                minLines = 2,
                maxLines = 5,
                label = { Text("Комментарий (необязательно)") },
                supportingText = { Text("${comment.length} / 1000") },
            )

            Spacer(Modifier.height(16.dp))
            Button(
                onClick = {
                    sharing = true
                    ru.welberen.mobile.core.AppContainer.scope.launch {
                        // The repost runs on AppContainer.scope, not on a scope tied to this
                        // composition. The result reaches the caller only through onShared or
                        // onError.
                        val result = PostRepository.repost(post.id, comment)
                        // sharing is cleared before either callback runs. After a failure the
                        // button is enabled again and the sheet can be dismissed, so the user can
                        // retry.
                        sharing = false
                        result.fold(
                            onSuccess = onShared,
                            onFailure = { e -> onError(e.message ?: "Не удалось поделиться") },
                        )
                    }
                },
                enabled = !sharing,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (sharing) {
                    CircularProgressIndicator(Modifier.height(18.dp).width(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Отправка…")
                } else {
                    Text("Поделиться")
                }
            }

            // Пояснение о подписи репоста в анонимном режиме
            Spacer(Modifier.height(12.dp))
            Text(
                "В анонимном режиме репост подпишется текущим псевдонимом, " +
                    "который может отличаться от того, которым был оставлен " +
                    "исходный пост. Обычный режим: реплай/репост наследуют keyId " +
                    "исходного поста и профиль не дробится.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
