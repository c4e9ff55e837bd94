package ru.welberen.mobile.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.StoryReactionInfo
import ru.welberen.mobile.data.StoryViewerInfo
import ru.welberen.mobile.ui.theme.AppTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StoryStatsSheet(
    storyId: String,
    onDismiss: () -> Unit
) {
    rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var views by remember { mutableStateOf<List<StoryViewerInfo>>(emptyList()) }
    var reactions by remember { mutableStateOf<List<StoryReactionInfo>>(emptyList()) }

    // The sheet opens fully expanded, with no half-height step.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keyed on storyId, so a new id cancels the running load and starts over.
    LaunchedEffect(storyId) {
        loading = true
        runCatching {
            withContext(Dispatchers.IO) {
                // Both calls run one after the other on the IO dispatcher. If either throws,
                // neither list is updated.
                StoryRepository.viewers(storyId) to StoryRepository.reactions(storyId)
            }
        }
            .onSuccess { (v, r) ->
                views = v
                reactions = r
            }
        // Cleared on failure as well as success. A failed load leaves both lists as they were, so
        // the first failure shows the empty-views text.
        loading = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheet,
        containerColor = AppTheme.colors.sheetContainer
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 28.dp)
                .heightIn(max = 480.dp)
        ) {
            Text("Зрители и реакции", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))

            if (loading) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (reactions.isNotEmpty()) {
                        item { StoryReactionsHeader() }
                        // The "r-" and "v-" prefixes keep keys unique in this one LazyColumn,
                        // since the same id can appear as both a reaction and a viewer. Duplicate
                        // keys would throw.
                        items(reactions, key = { "r-${it.id}" }) { reaction -> StoryReactionRow(reaction) }
                    }
                    // The views header always shows, even at zero, while the reactions section is
                    // left out when there are no reactions.
                    item { StoryViewsHeader(views) }
                    if (views.isEmpty()) {
                        item { StoryViewsEmpty() }
                    } else {
                        items(views, key = { "v-${it.id}" }) { viewer -> StoryViewerRow(viewer) }
                    }
                }
            }
        }
    }
}

@Composable
private fun StoryViewsHeader(viewers: List<StoryViewerInfo>) {
    // The count is the list size, so three viewers gives "Просмотры · 3".
    Text(
        text = "Просмотры · ${viewers.size}",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun StoryViewsEmpty() {
    Text(
        text = "Пока никто не посмотрел",
        color = AppTheme.colors.mutedText,
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
private fun StoryReactionsHeader() {
    Text(
        text = "Реакции",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun StoryReactionRow(reaction: StoryReactionInfo) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AvatarImage(reaction.avatarUrl, reaction.displayName, 36.dp, AppTheme.colors.surfaceVariant)
        Spacer(Modifier.width(10.dp))
        // Weight takes the free width, pushing the emoji to the row's end.
        Column(Modifier.weight(1f)) {
            Text(reaction.displayName, fontWeight = FontWeight.Medium, color = AppTheme.colors.onSurface)
            Text("@${reaction.handle}", color = AppTheme.colors.secondaryText)
        }
        Text(
            reaction.emoji,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 22.sp)
        )
    }
}
