package ru.welberen.mobile.ui.feed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welberen.mobile.data.StoryReactionInfo
import ru.welberen.mobile.data.StoryViewerInfo

/** Story stats sheet: who viewed the story and which reactions it got. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StoryStatsSheet(
    storyId: String,
    onDismiss: () -> Unit,
) {
    // The lists start empty and loading starts true, so the empty-state texts never flash before
    // the first fetch finishes.
    var loading by remember { mutableStateOf(true) }
    var views by remember { mutableStateOf(emptyList<StoryViewerInfo>()) }
    var reactions by remember { mutableStateOf(emptyList<StoryReactionInfo>()) }

    // Keyed on storyId, so a new story resets loading and refetches. A failed fetch is swallowed
    // by getOrNull and shows as empty lists, so the user sees "no views" and "no reactions" rather
    // than an error.
    LaunchedEffect(storyId) {
        loading = true
        val stats = repo.storyStats(storyId).getOrNull()
        views = stats?.views ?: emptyList()
        reactions = stats?.reactions ?: emptyList()
        loading = false
    }

    // The sheet state rejects every change to Hidden, so the sheet never settles into the hidden
    // state on its own. skipPartiallyExpanded makes it open fully expanded, with no half-height
    // stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { it != SheetValue.Hidden },
        ),
        containerColor = OatSurface1,
        scrimColor = Color.Black.copy(alpha = 0.6f),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text(
                "Устатистика",
                color = OatTextPrimary,
                fontSize = 20.sp,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(12.dp))

            // The spinner replaces both sections until the fetch ends. Afterwards each section
            // chooses its own empty text independently.
            when {
                loading -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = OatAccentMuted, strokeWidth = 2.dp)
                    }
                }
                else -> {
                    Text("Просмотры", color = OatAccentMuted, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    if (views.isEmpty()) {
                        Text("Пока нет просмотров.", color = OatTextSecondary, fontSize = 13.sp)
                    } else {
                        views.forEach { v ->
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The display name doubles as the avatar's fallback when no image
                                // is shown.
                                Avatar(url = v.avatarUrl, fallback = v.displayName, size = 32.dp)
                                Spacer(Modifier.width(10.dp))
                                // weight(1f) gives the name column all the width left after the
                                // 32dp avatar and its 10dp gap.
                                Column(Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(v.displayName, color = OatTextPrimary, fontSize = 14.sp)
                                    }
                                    Text(
                                        "@${v.username}",
                                        color = OatTextSecondary,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(14.dp))
                    Text("Реакции", color = OatAccentMuted, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    if (reactions.isEmpty()) {
                        Text("Пока нет реакций.", color = OatTextSecondary, fontSize = 13.sp)
                    } else {
                        // Each reaction is one line of emoji and count, for example "🔥 × 3", in
                        // the order the stats return them.
                        reactions.forEach { r ->
                            Text(
                                "${r.emoji} × ${r.count}",
                                color = OatTextPrimary,
                                fontSize = 14.sp,
                                modifier = Modifier.padding(vertical = 2.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
