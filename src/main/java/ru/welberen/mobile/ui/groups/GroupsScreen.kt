/*
 * Lists groups for the current user. A LaunchedEffect keyed on the mine/all toggle, the type
 * filter and a reload counter fetches either the user's groups or all groups of the chosen type,
 * and the result drives a loading, error, empty or list view. A toggled form creates a group
 * through Api.createGroup and hands the new id to onOpenGroup, the same callback a tapped card
 * uses. A single error state is shared by the list load and the create form.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.GroupItem
import ru.welberen.mobile.ui.components.AppEmptyState
import ru.welberen.mobile.ui.components.AppErrorState
import ru.welberen.mobile.ui.components.AppLoadingState
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassCard
import ru.welberen.mobile.ui.components.GlassNavContentInset
import ru.welberen.mobile.ui.components.GlassScreenHeader
import ru.welberen.mobile.ui.theme.AppTheme

/** Фильтр «Все» по типу сообщества; key null — все типы. */
private val typeFilters = listOf(
    TypeFilter(null, "Все типы"),
    TypeFilter("COMMUNITY", "Сообщества"),
    TypeFilter("NEIGHBOURHOOD", "Дворы"),
    TypeFilter("BUSINESS", "Бизнес"),
    TypeFilter("SERVICE", "Сервисы"),
    TypeFilter("VOLUNTEER", "Волонтёры"),
)

/**
 * Раздел «Группы»: мои группы или все (с фильтром по типу), создание группы. Созданная группа
 * сразу открывается.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GroupsScreen(onOpenGroup: (String) -> Unit) {
    // Scope for the create request, which starts from a click handler rather than from
    // composition.
    val scope = rememberCoroutineScope()
    var mine by remember { mutableStateOf(true) }
    var filter by remember { mutableStateOf(typeFilters.first()) }
    var groups by remember { mutableStateOf<List<GroupItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by the header refresh and the error retry; only its change matters, as a
    // LaunchedEffect key.
    var reloadTick by remember { mutableIntStateOf(0) }
    var creating by remember { mutableStateOf(false) }
    // True while a create request is in flight; passed to the form as busy and cleared after
    // either success or failure.
    var createBusy by remember { mutableStateOf(false) }
    var requireApproval by remember { mutableStateOf(false) }

    // Reruns whenever any key changes, e.g. picking the Бизнес chip while on Все refetches with
    // type BUSINESS.
    LaunchedEffect(mine, filter, reloadTick) {
        // Groups are not cleared first, so the previous list stays on screen while the new one
        // loads; on failure it is kept and only error is set.
        loading = true
        runCatching { withContext(Dispatchers.IO) { if (mine) Api.getMyGroups() else Api.getGroups(type = filter.key) } }
            .onSuccess {
                groups = it
                error = null
            }
            .onFailure { error = it.message }
        loading = false
    }

    GlassAmbientBackground {
        Column(Modifier.fillMaxSize()) {
            GlassScreenHeader("Группы", onRefresh = { reloadTick++ })
            FlowRow(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = mine, onClick = { mine = true }, label = { Text("Мои") })
                FilterChip(selected = !mine, onClick = { mine = false }, label = { Text("Все") })
                FilterChip(selected = creating, onClick = { creating = !creating }, label = { Text("Новая группа") })
            }
            // Type chips only apply to Все; the chosen filter is kept while on Мои and reused when
            // switching back.
            if (!mine) {
                FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    typeFilters.forEach { f -> FilterChip(selected = f == filter, onClick = { filter = f }, label = { Text(f.label) }) }
                }
            }
            if (creating) {
                // The two labels fix the order of the values v: v[0] is the title and v[1] the
                // description.
                GroupForm(
                    listOf("Название группы", "Описание"),
                    "Создать группу",
                    busy = createBusy,
                    extra = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = requireApproval, onCheckedChange = { requireApproval = it })
                            Text("Вступление по заявке", color = AppTheme.colors.onSurface)
                        }
                        error?.let { Text(it, color = AppTheme.colors.accentRed) }
                    },
                ) { v ->
                    createBusy = true
                    scope.launch {
                        // requireApproval is read when the coroutine runs, so it reflects the
                        // checkbox at submit time.
                        runCatching { withContext(Dispatchers.IO) { Api.createGroup(v[0], v[1], requireApproval = requireApproval) } }
                            .onSuccess {
                                // Hides the form before navigating to the new group; a failure
                                // instead leaves the form open with the message under the
                                // checkbox.
                                creating = false
                                onOpenGroup(it.id)
                            }
                            .onFailure { error = it.message }
                        createBusy = false
                    }
                }
            }
            when {
                // Each state view is shown only while there is no list; with groups loaded, reload
                // progress and errors leave the list visible.
                loading && groups.isEmpty() -> AppLoadingState()
                error != null && groups.isEmpty() -> AppErrorState(error, onRetry = { reloadTick++ })
                // Also reached after a successful empty fetch; the text depends on whether Мои or
                // Все is active.
                groups.isEmpty() -> AppEmptyState(if (mine) "Вы пока не состоите в группах" else "Групп не найдено", null, Icons.Outlined.Groups)
                else -> LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = GlassNavContentInset),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keys by group id so rows keep their identity when a refetch replaces the
                    // list.
                    items(groups, key = { it.id }) { g -> GroupCard(g) { onOpenGroup(g.id) } }
                }
            }
        }
    }
}

@Composable
private fun GroupCard(g: GroupItem, onClick: () -> Unit) {
    val c = AppTheme.colors
    GlassCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Text(g.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = c.onSurface)
        // listOfNotNull drops missing labels: with typeLabel and roleLabel null and membersCount
        // 3, the line reads just «Участников: 3».
        Text(
            listOfNotNull(g.typeLabel, "Участников: ${g.membersCount}", g.roleLabel).joinToString(" · "),
            style = MaterialTheme.typography.labelMedium,
            color = c.secondaryText,
        )
    }
}
