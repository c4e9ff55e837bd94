package ru.welberen.mobile.ui.tos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import ru.welberen.mobile.data.TosDetail
import ru.welberen.mobile.data.TosDocumentItem
import ru.welberen.mobile.data.TosNewsItem
import ru.welberen.mobile.data.TosVotingItem

@Composable
private fun OverviewTab(d: TosDetail) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Surface(border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Takes the first non-null of name, type and form, uppercased; the value is
                    // null only when all three are null.
                    TosInfoRow("Тип", (d.managementTypeName ?: d.managementType ?: d.form)?.uppercase())
                    TosInfoRow("Форма", d.towm)
                    TosInfoRow("Статус", d.status)
                    TosInfoRow("Собственник", d.owner)
                    // Keeps at most the first ten characters; shorter values pass through whole.
                    TosInfoRow("Создан", d.createdAt?.take(10))
                    // Zero or negative counts are passed as null, like missing fields.
                    TosInfoRow("Комнаты", if (d.roomsCount > 0) d.roomsCount.toString() else null)
                    TosInfoRow("Участники", if (d.participantsCount > 0) d.participantsCount.toString() else null)
                    TosInfoRow("Задолженность", if (d.debtorsCount > 0) d.debtorsCount.toString() else null)
                    // Locale.US fixes the decimal separator as a dot whatever the device locale,
                    // so 12.345 shows as "12.3%".
                    TosInfoRow("Активность участников", d.participantActivity?.let { "${"%.1f".format(Locale.US, it)}%" })
                    TosInfoRow("ИНН", d.inn)
                    TosInfoRow("ОГРН", d.ogrn)
                }
            }
        }
    }
}

@Composable
private fun NewsTab(items: List<TosNewsItem>, hasMore: Boolean, loading: Boolean, load: (Boolean) -> Unit) {
    // The loading state is passed only while the list is empty, so fetching a further page keeps
    // the loaded items on screen.
    PagedListScaffold("Новостей пока нет", items.isEmpty(), loading && items.isEmpty(), hasMore, { load(true) }) {
        // Lazy list keys must be unique, so a repeated id throws.
        items(items.size, key = { items[it].id }) { NewsItemRow(items[it]) }
    }
}

@Composable
private fun DocsTab(items: List<TosDocumentItem>, hasMore: Boolean, loading: Boolean, onOpen: (String) -> Unit, load: (Boolean) -> Unit) {
    PagedListScaffold("Документов пока нет", items.isEmpty(), loading && items.isEmpty(), hasMore, { load(true) }) {
        items(items.size, key = { items[it].id }) { DocumentItemRow(items[it], onOpen) }
    }
}

@Composable
private fun VotesTab(items: List<TosVotingItem>, hasMore: Boolean, loading: Boolean, load: (Boolean) -> Unit) {
    PagedListScaffold("Голосований пока нет", items.isEmpty(), loading && items.isEmpty(), hasMore, { load(true) }) {
        items(items.size, key = { items[it].id }) { VotingItemRow(items[it]) }
    }
}
