/*
 * Builds two support screens: a help list showing one knowledge-base article and the user's
 * tickets, and a single-ticket thread with a reply box. Each screen keeps its data in remembered
 * Compose state. Each refreshes that state by launching a coroutine on its composition scope,
 * running the HelpApi calls on Dispatchers.IO and writing the results back afterwards. Creating a
 * ticket or sending a reply goes through small suspend wrappers that turn any exception into
 * false. After a success the screen reloads, and the thread screen finds its ticket by id in the
 * full ticket list.
 */
package ru.welberen.mobile.ui.help

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.HelpApi
import ru.welberen.mobile.data.HelpContent
import ru.welberen.mobile.data.SupportTicket
import ru.welberen.mobile.data.SupportTicketMessage
import ru.welberen.mobile.ui.components.GlassCard
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.components.formatRelativeTime
import ru.welberen.mobile.ui.components.glassFieldShape
import ru.welberen.mobile.ui.components.sheetOutlinedTextFieldColors
import ru.welberen.mobile.ui.portal.PortalTopBar
import ru.welberen.mobile.ui.theme.AppTheme

/**
 * Help tab: knowledge base and the user's support tickets.
 *   * Tickets are listed newest first; tapping one opens it.
 *   * The FAB opens a sheet that creates a new ticket from a subject and a message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpScreen(
    onBack: () -> Unit,
    onOpenTicket: (SupportTicket) -> Unit,
    onStatus: (String) -> Unit,
) {
    // Coroutines launched here are cancelled when HelpScreen leaves the composition, so a reload
    // or ticket creation still running at that point stops with it.
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the spinner, not an empty ticket list, before the
    // initial reload has run.
    var loading by remember { mutableStateOf(true) }
    // Null when the knowledge-base fetch failed; loadHelpContent swallows that failure, so the
    // tickets can still load and display.
    var kb by remember { mutableStateOf<HelpContent?>(null) }
    var tickets by remember { mutableStateOf<List<SupportTicket>>(emptyList()) }
    // Holds the message of the last failed reload; it is shown full-screen only while kb is also
    // null.
    var error by remember { mutableStateOf<String?>(null) }
    var showComposer by remember { mutableStateOf(false) }

    // Clears the old error and shows the spinner, then fetches both parts off the main thread. An
    // exception from the ticket call lands in onFailure, and kb and tickets keep whatever the
    // previous successful load left in them.
    fun reload() {
        loading = true
        error = null
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { loadHelpContent() } }
                .onSuccess { (knowledgeBase, list) ->
                    kb = knowledgeBase
                    // Sorted newest first. On an equal lastActivityAt, the fetched order is kept.
                    tickets = list.sortedByDescending { it.lastActivityAt }
                }
                .onFailure { error = it.message ?: "Не удалось загрузить поддержку" }
            // Runs after either branch, so the spinner ends whether the fetch returned or threw.
            loading = false
        }
    }

    // Keyed on Unit, so the first load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    GlassAmbientBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            PortalTopBar("Поддержка", onBack)
            // Order matters: loading hides everything else, so a retry shows only the spinner.
            // Example: the first load succeeds and a later reload fails. Then error is set but kb
            // is still non-null, so the list with the earlier tickets is shown and the error text
            // is not.
            when {
                loading -> BoxCenter { CircularProgressIndicator() }
                error != null && kb == null -> BoxCenter {
                    Text(
                        error.orEmpty(),
                        color = AppTheme.colors.secondaryText,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Retry reruns the same reload, which clears the error and brings back the
                    // spinner.
                    GlassPrimaryButton("Повторить", ::reload)
                }
                else -> LazyColumn(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item { SectionTitle("База знаний", Icons.Default.MenuBook) }
                    // With a null kb (knowledge base failed, tickets loaded) this card shows its
                    // own placeholder instead of the error screen.
                    item { HelpContentItem(kb) }
                    item { SectionTitle("Мои обращения", Icons.Default.Help) }
                    if (tickets.isEmpty()) {
                        item {
                            Text(
                                "Обращений пока нет",
                                color = AppTheme.colors.secondaryText,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    } else {
                        // Keyed by ticket id so rows keep their identity when a reload re-sorts
                        // the list. LazyColumn throws on duplicate keys, so ids must be unique.
                        items(tickets, key = { it.id }) { ticket ->
                            TicketItem(ticket) { onOpenTicket(ticket) }
                        }
                    }
                    // Trailing space lets the last ticket scroll clear of the floating button
                    // drawn over the list.
                    item { Spacer(Modifier.height(72.dp)) }
                }
            }
        }
        // New-ticket FAB, anchored bottom-end.
        FloatingActionButton(
            onClick = { showComposer = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp)
                .navigationBarsPadding(),
            containerColor = MaterialTheme.colorScheme.primary,
        ) { Icon(Icons.Default.Add, contentDescription = "Новое обращение") }
    }

    // The sheet state and both fields are remembered inside this branch. They are dropped when
    // showComposer turns false, so a reopened sheet starts empty.
    if (showComposer) {
        val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        var subject by remember { mutableStateOf("") }
        var message by remember { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        // Swipe or scrim dismissal is ignored while a send is in flight, so the sheet stays open
        // until the coroutine writes its result.
        ModalBottomSheet(
            onDismissRequest = { if (!busy) showComposer = false },
            sheetState = sheet,
            containerColor = AppTheme.colors.sheetContainer,
        ) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Новое обращение",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                OutlinedTextField(
                    value = subject,
                    onValueChange = { subject = it },
                    label = { Text("Тема") },
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    shape = glassFieldShape,
                    colors = sheetOutlinedTextFieldColors(),
                )
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it },
                    label = { Text("Сообщение") },
                    minLines = 4,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    shape = glassFieldShape,
                    colors = sheetOutlinedTextFieldColors(),
                )
                GlassPrimaryButton(
                    text = if (busy) "Отправка…" else "Отправить",
                    onClick = {
                        busy = true
                        scope.launch {
                            // createTicket switches to IO itself, so the state writes below happen
                            // back on the coroutine's original dispatcher.
                            if (createTicket(subject, message)) {
                                subject = ""
                                message = ""
                                showComposer = false
                                onStatus("Обращение создано")
                                // The reload picks up the new ticket in sorted order; the spinner
                                // replaces the list until it finishes.
                                reload()
                            } else {
                                onStatus("Не удалось создать обращение")
                            }
                            // Reset on both outcomes. On failure the sheet stays open with subject
                            // and message kept, so the user can resend.
                            busy = false
                        }
                    },
                    enabled = !busy && subject.isNotBlank() && message.isNotBlank(),
                    loading = busy,
                )
            }
        }
    }
}

/**
 * One support ticket: status line, message list and a reply field.
 * Closed tickets are read-only. When no matching ticket is passed in, the ticket list is reloaded to find it.
 */
@Composable
fun TicketDetailScreen(
    ticketId: String,
    initial: SupportTicket?,
    myUserId: String,
    onBack: () -> Unit,
    onStatus: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Seeded from the caller's copy. It is replaced only by a fetched ticket with the same id or
    // cleared by the effect below.
    var ticket by remember { mutableStateOf(initial) }
    // Spinner only when no ticket was handed in; a passed ticket renders at once.
    var loading by remember { mutableStateOf(initial == null) }
    var reply by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }

    // Fetches the whole ticket list and picks the ticket by id. If the id is absent, the ticket
    // already on screen is kept, so a refresh never blanks a shown thread. Errors go to onStatus,
    // not to the screen, and loading ends either way.
    fun reloadTicket() {
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { loadTickets() } }
                .onSuccess { list -> ticket = list.find { it.id == ticketId } ?: ticket }
                .onFailure { onStatus(it.message ?: "Не удалось обновить тикет") }
            loading = false
        }
    }

    LaunchedEffect(ticketId) {
        // Fetches only when the passed-in ticket is missing or belongs to another id. A mismatched
        // initial ticket is cleared, so the spinner (loading and a null ticket) shows during the
        // fetch, and a ticket that isn't found is shown as such.
        if (initial?.id != ticketId) {
            ticket = null
            loading = true
            reloadTicket()
        }
    }

    GlassAmbientBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            PortalTopBar(ticket?.subject ?: "Обращение", onBack)
            when {
                // loading is set true only by the effect, not by later refreshes, so a refresh
                // after a reply keeps the thread visible instead of flashing the spinner.
                loading && ticket == null -> BoxCenter { CircularProgressIndicator() }
                ticket == null -> BoxCenter {
                    Text("Обращение не найдено", style = MaterialTheme.typography.bodyMedium)
                }
                else -> {
                    // The !! holds because the branch above caught a null ticket. A delegated var
                    // cannot be smart-cast, hence the explicit assertion.
                    val current = ticket!!
                    Column(
                        Modifier.weight(1f).fillMaxWidth(),
                    ) {
                        Text(
                            "${current.statusLabel} · ${current.priorityLabel}",
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = AppTheme.colors.secondaryText,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Messages are keyed by their id, so those ids must be unique within a
                            // ticket or LazyColumn throws.
                            items(current.messages, key = { it.id }) { msg ->
                                TicketMessageItem(msg, myUserId)
                            }
                        }
                        // The comparison ignores case, so "closed" or "Closed" also hide the reply
                        // box. Any other status value, including an unrecognised one, allows
                        // replies.
                        if (!current.status.equals("CLOSED", ignoreCase = true)) {
                            Column(
                                Modifier.fillMaxWidth().padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                OutlinedTextField(
                                    value = reply,
                                    onValueChange = { reply = it },
                                    label = { Text("Сообщение") },
                                    minLines = 2,
                                    enabled = !sending,
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = glassFieldShape,
                                    colors = sheetOutlinedTextFieldColors(),
                                )
                                GlassPrimaryButton(
                                    text = if (sending) "Отправка…" else "Отправить",
                                    onClick = {
                                        sending = true
                                        scope.launch {
                                            // Posts under ticketId, which matches the shown
                                            // ticket: both the initial check and reloadTicket
                                            // select by that id.
                                            val ok = sendTicketReply(ticketId, reply)
                                            if (ok) {
                                                // The draft is cleared only on success, so a failed
                                                // message stays in the field for another try.
                                                reply = ""
                                                onStatus("Сообщение отправлено")
                                                // Refetches the list so the new message appears; the
                                                // current thread stays on screen meanwhile because
                                                // loading is not raised.
                                                reloadTicket()
                                            } else {
                                                onStatus("Не удалось отправить сообщение")
                                            }
                                            sending = false
                                        }
                                    },
                                    enabled = !sending && reply.isNotBlank(),
                                    loading = sending,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Section header: a primary-tinted icon followed by the title. */
@Composable
private fun SectionTitle(title: String, icon: ImageVector) {
    // The icon has no content description because the title text beside it carries the meaning.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text(
            title,
            color = AppTheme.colors.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * Despite its name this is a Column filling the available space and centring children both ways.
 * That is why the error text, spacer and retry button stack vertically in the middle.
 */
@Composable
private fun BoxCenter(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { content() }
}

/** Renders an HTML fragment in a WebView with scripts disabled and basic styling. */
@Composable
private fun HtmlPreview(html: String) {
    // The page is rebuilt only when html changes. The fragment is placed into the body as-is,
    // under a fixed viewport and stylesheet that scale images to the view's width.
    val wrapped = remember(html) {
        """
        <html><head>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <style>
          body{font-family:sans-serif;font-size:15px;line-height:1.45;color:#1a1a1a;margin:0;padding:0;word-wrap:break-word;}
          img{max-width:100%;height:auto;}
          a{color:#1565C0;}
        </style>
        </head><body>$html</body></html>
        """.trimIndent()
    }
    // factory builds the WebView; update loads the wrapped page into it with a fixed base URL, so
    // relative links and images in the fragment resolve against that base. Height is bounded
    // between 120 and 420 dp, and longer articles scroll inside the view.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // With a plain WebViewClient set, tapped links load inside this WebView instead of
                // being handed to another app.
                webViewClient = WebViewClient()
                settings.javaScriptEnabled = false
                // A fully transparent background lets the surrounding glass card show through the
                // page.
                setBackgroundColor(0x00000000)
            }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 420.dp),
        update = { view ->
            view.loadDataWithBaseURL("https://portal.example/", wrapped, "text/html", "utf-8", null)
        },
    )
}

/** The knowledge base ("main") and the user's tickets; a missing knowledge base gives null. */
private fun loadHelpContent(): Pair<HelpContent?, List<SupportTicket>> =
    runCatching { HelpApi.getHelpContent() }.getOrNull() to HelpApi.myTickets()

/**
 * Unsorted ticket list. TicketDetailScreen only searches it by id, and exceptions reach the
 * caller's runCatching.
 */
private fun loadTickets(): List<SupportTicket> = HelpApi.myTickets()

/** Runs on IO; a failure gives false. */
private suspend fun createTicket(subject: String, message: String): Boolean =
    withContext(Dispatchers.IO) { runCatching { HelpApi.createTicket(subject, message) }.isSuccess }

/** Runs on IO; a failure gives false. */
private suspend fun sendTicketReply(ticketId: String, text: String): Boolean =
    withContext(Dispatchers.IO) { runCatching { HelpApi.addTicketMessage(ticketId, text) }.isSuccess }

/** The knowledge-base article: its title and the HTML body. */
@Composable
private fun HelpContentItem(kb: HelpContent?) {
    // Both states render inside the same card, so the list layout does not shift when the
    // knowledge base is missing.
    GlassCard(Modifier.fillMaxWidth()) {
        // A null kb is drawn as placeholder text; no WebView is created in that case.
        if (kb == null) {
            Text("База знаний пока недоступна", color = AppTheme.colors.secondaryText)
        } else {
            Text(kb.title, color = AppTheme.colors.onSurface, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            HtmlPreview(kb.contentHtml)
        }
    }
}

/**
 * The whole card is clickable. The second line pairs the status label with the relative time of
 * lastActivityAt, the same field HelpScreen sorts by.
 */
@Composable
private fun TicketItem(ticket: SupportTicket, onClick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Text(ticket.subject, color = AppTheme.colors.onSurface, fontWeight = FontWeight.SemiBold)
        Text(
            "${ticket.statusLabel} · ${formatRelativeTime(ticket.lastActivityAt)}",
            color = AppTheme.colors.secondaryText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** One message of the thread: the user's own on the right. */
@Composable
private fun TicketMessageItem(msg: SupportTicketMessage, myUserId: String) {
    // Exact match against myUserId; every other sender is drawn on the left with the support
    // label.
    val mine = msg.senderId == myUserId
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // The 300 dp width cap keeps bubbles from spanning the row, so their left or right
        // alignment stays visible.
        GlassCard(Modifier.widthIn(max = 300.dp), contentPadding = 12.dp) {
            Text(if (mine) "Вы" else "Поддержка", color = AppTheme.colors.secondaryText, style = MaterialTheme.typography.labelSmall)
            Text(msg.message, color = AppTheme.colors.onSurface)
            Text(formatRelativeTime(msg.createdAt), color = AppTheme.colors.mutedText, style = MaterialTheme.typography.labelSmall)
        }
    }
}
