package ru.welberen.mobile.ui.tos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.welberen.mobile.data.TosListItem
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.glassFieldShape
import ru.welberen.mobile.ui.components.sheetOutlinedTextFieldColors
import ru.welberen.mobile.ui.portal.PortalTopBar

@Composable
fun TosCatalogScreen(onBack: () -> Unit, onOpenTos: (TosListItem) -> Unit, onStatus: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var items by remember { mutableStateOf<List<TosListItem>>(emptyList()) }
    var page by remember { mutableIntStateOf(1) }
    var totalPages by remember { mutableIntStateOf(1) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var searchJob by remember { mutableStateOf<Job?>(null) }

    // A reset reloads the first page, otherwise the next page is appended.
    fun load(reset: Boolean, queryOverride: String? = null) {
        scope.launch {
            if (reset) { loading = true } else { loadingMore = true }
            error = null
            val pageToLoad = if (reset) 1 else page + 1
            // Trimming means a query of only spaces is sent as an empty query.
            val q = (queryOverride ?: query).trim()
            runCatching { TosApi.getPublicTosList(pageToLoad, q) }
                .onSuccess { p ->
                    val all = if (reset) p.items.distinctBy { it.id } else (items + p.items).distinctBy { it.id }
                    items = all
                    // The page and total count come from the response rather than pageToLoad, so
                    // "load more" continues from what the server returned.
                    page = p.page
                    totalPages = p.totalPages
                    error = null
                }
                .onFailure {
                    error = ApiError.format(it)
                    onStatus(error!!)
                }
            // Both flags are cleared after success and after failure, so a failed request never
            // leaves a spinner running.
            loading = false
            loadingMore = false
        }
    }

    // The Unit key makes the first page load once, when the screen first composes.
    LaunchedEffect(Unit) { load(true) }

    GlassAmbientBackground {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PortalTopBar("Публичные ТОС", onBack)
            OutlinedTextField(
                value = query,
                onValueChange = { q ->
                    query = q
                    searchJob?.cancel()
                    searchJob = scope.launch {
                        // Each keystroke cancels the previous job, so only an edit followed by 400
                        // ms without typing reloads. Cancelling stops only the wait: load starts
                        // its own coroutine in scope, so a request already sent is not cancelled.
                        delay(400)
                        page = 1
                        // The text is passed in because the debounced call must search for the
                        // value typed at that keystroke.
                        load(true, q.trim())
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Название, поставщик…") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = glassFieldShape,
                colors = sheetOutlinedTextFieldColors(),
            )

            when {
                // Loading is checked first, so a reset hides the current list behind the spinner.
                loading -> Center { CircularProgressIndicator(color = Accent) }
                // The full-screen error appears only when nothing is listed. If items are already
                // shown, the failure is reported only through onStatus, and the list stays.
                error != null && items.isEmpty() -> {
                    Center {
                        Text(error!!, color = TextColor, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(12.dp))
                        Button(
                            onClick = { load(true) },
                            colors = ButtonDefaults.buttonColors(containerColor = Accent),
                        ) { Text("Повторить") }
                    }
                }
                items.isEmpty() -> Center {
                    Text("Документы не найдены.", color = TextColor, fontWeight = FontWeight.SemiBold)
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(items, key = { it.id }) { item ->
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { onOpenTos(item) },
                            colors = CardDefaults.cardColors(containerColor = RowBg),
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.14f)),
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(15.dp),
                        ) {
                            Column(Modifier.padding(14.dp)) {
                                Text(item.title, color = TextColor, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    item.supplierName ?: "Независимый поставщик",
                                    color = TextDim,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                    // The footer is shown only while pages remain, for example on page 2 of 5 but
                    // not on page 5 of 5.
                    if (page < totalPages) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                                // The spinner replaces the button while an append runs, so a
                                // second tap cannot request the same page again.
                                if (loadingMore) CircularProgressIndicator(color = Accent, strokeWidth = 2.dp)
                                else TextButton(onClick = { load(false) }) {
                                    Text("Загрузить ещё", color = TextDim)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
