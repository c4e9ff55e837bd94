package ru.welberen.mobile.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.PostAuthor
import ru.welberen.mobile.ui.components.formatCount
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

// Bottom sheet listing the users who liked a post; loads them when opened and
// shows a loading, error, empty or list state below the header.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LikersBottomSheet(
    postId: String,
    likesCount: Int,
    onDismiss: () -> Unit,
    onOpenAuthor: (accountId: String) -> Unit,
) {
    val c = AppTheme.colors
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var likers by remember { mutableStateOf<List<PostAuthor>>(emptyList()) }

    // Keyed on postId, so a different post reloads and resets loading and error; the same post
    // reopened while still composed does not reload.
    LaunchedEffect(postId) {
        loading = true
        error = null
        runCatching {
            withContext(Dispatchers.IO) { loadLikeUsers(postId) }
        }.onSuccess {
            likers = it; loading = false
        }.onFailure {
            // A failure whose exception has no message still gets a user-facing fallback text.
            error = it.message ?: "Не удалось загрузить"; loading = false
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = c.card,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
        ) {
            // The header count comes from likesCount, not likers.size, so it can differ from the
            // rows shown.
            Text(
                "Нравится · ${formatCount(likesCount)}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = c.onSurface,
                modifier = Modifier.padding(bottom = 12.dp)
            )
            // Branch order matters: the spinner wins while loading, an error hides the list, and
            // the empty text shows only after a successful load with no users.
            when {
                loading -> {
                    Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = blue800,
                            strokeWidth = 2.5.dp
                        )
                    }
                }
                error != null -> {
                    Text(
                        error!!,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                likers.isEmpty() -> {
                    Text(
                        "Пока никто не оценил",
                        style = MaterialTheme.typography.bodyMedium,
                        color = c.secondaryText
                    )
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 420.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Keys must be unique; two likers with the same id make LazyColumn throw.
                        items(likers, key = { it.id }) { u ->
                            LikerItem(u, onOpenAuthor = onOpenAuthor, c = c)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LikerItem(
    u: PostAuthor,
    onOpenAuthor: (String) -> Unit,
    c: ru.welberen.mobile.ui.theme.AppColors
) {
    // High-assurance accounts get no click handler, so tapping them never calls onOpenAuthor.
    val isHa = u.authorType == "high_assurance"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isHa) Modifier else Modifier.clickable { onOpenAuthor(u.id) })
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PostAvatar(name = u.displayName, url = u.avatarUrl, size = 40.dp, isHighAssurance = isHa)
        Spacer(Modifier.width(12.dp))
        Text(
            u.displayName.ifBlank { "Пользователь ${"#"}${u.id.take(8)}" },
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            color = c.onSurface,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
