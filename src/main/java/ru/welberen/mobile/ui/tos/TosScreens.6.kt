package ru.welberen.mobile.ui.tos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.data.TosEventItem
import ru.welberen.mobile.ui.theme.AppTheme

@Composable
private fun EventsTab(
    items: List<TosEventItem>,
    hasMore: Boolean,
    loading: Boolean,
    load: (Boolean) -> Unit
) {
    // The spinner shows only while the first page loads, so rows already shown stay visible during
    // paging; "load more" always calls load(true).
    PagedListScaffold("Событий пока нет", items.isEmpty(), loading && items.isEmpty(), hasMore, { load(true) }) {
        // Keying by id keeps row state attached to the right event when pages are appended;
        // LazyColumn rejects duplicate keys, so ids must be unique.
        items(items.size, key = { items[it].id }) { index ->
            val item = items[index]
            Card {
                val (badge, title) = eventLabel(item.eventType)
                Text(badge, fontWeight = FontWeight.Bold, color = AppTheme.colors.primary)
                Text(title, fontWeight = FontWeight.Medium)
                item.durationSec?.let {
                    Text("Длительность: ${durationLabel(it)}", color = AppTheme.colors.secondaryText)
                }
                item.callId?.let {
                    CopyableValue("Звонок", it, monospace = true)
                }
                item.fragmentCount?.let { Text("Fragments: $it", color = AppTheme.colors.secondaryText) }
                item.targetFragmentCount?.let {
                    Text("Целевых тел установлено: $it", color = AppTheme.colors.secondaryText)
                }
                // An empty list is skipped like null, so no label is shown with nothing after it.
                item.targetFragmentSeqs?.takeIf { it.isNotEmpty() }?.let {
                    Text(
                        "Целевые Frag: ${it.joinToString(", ")}",
                        fontFamily = FontFamily.Monospace,
                        color = AppTheme.colors.secondaryText
                    )
                }
                item.revealedCount?.let { Text("Открыто: $it", color = AppTheme.colors.secondaryText) }
                // Only null hides this line; false is still shown.
                item.callEnded?.let {
                    Text("Звонок завершён: ${if (it) "да" else "нет"}", color = AppTheme.colors.secondaryText)
                }
                item.proofKeys?.let {
                    // Only the key stored under this event's own type is shown; a missing entry
                    // shows nothing.
                    val keys = it[item.eventType]
                    if (keys != null) CopyableValue("Proof key", keys)
                }
                item.acceptedTargetFragmentCount?.let {
                    Text("Принято целевых тел: $it", color = AppTheme.colors.secondaryText)
                }
                item.note?.let { Text("Примечание: $it") }
                item.finalizedBy?.let { CopyableValue("Финализировал", it) }
                CopyableValue("Device", item.deviceId)
                // A null device counter is shown as "#—".
                FooterRow(formatTime(item.occurredAt), "#${item.deviceCounter ?: "—"}", item.sha256)
            }
        }
    }
}

@Composable
private fun PagedListScaffold(
    emptyText: String,
    itemsEmpty: Boolean,
    loading: Boolean,
    hasMore: Boolean,
    onMore: () -> Unit,
    content: LazyListScope.() -> Unit
) {
    // Loading is checked before emptiness, so the empty text never flashes while the first page is
    // still loading.
    when {
        loading -> Center { CircularProgressIndicator(color = AppTheme.colors.primary) }
        itemsEmpty -> Center { Text(emptyText, color = AppTheme.colors.secondaryText) }
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            content()
            // The load-more row always comes after every content item and appears only while
            // hasMore is true.
            if (hasMore) item { LoadMoreItem(onMore) }
        }
    }
}

@Composable
private fun Center(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        content()
    }
}
