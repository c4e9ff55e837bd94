/*
 * Hosts the app's whole Compose UI in one activity and keeps navigation, badge and refresh state
 * as remembered values that MainScreen reads and changes through setter lambdas. Deep links, push
 * taps and answered calls are parsed in onCreate and onNewIntent into activity-level state
 * holders. LaunchedEffect blocks inside setContent turn those holders into screen changes once a
 * user is signed in. A process-wide lifecycle observer and the signed-in user's id together start
 * and stop a presence heartbeat and an online-users poll on one coroutine scope. A RealtimeHub
 * started per user feeds the counters and refresh ticks, while private helpers handle push
 * delivery, the OTA version check and APK install.
 */
package ru.welberen.mobile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatKind
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.OnlineStore
import ru.welberen.mobile.data.SupportTicket
import ru.welberen.mobile.data.User
import ru.welberen.mobile.data.portalUrl
import ru.welberen.mobile.network.RealtimeHub
import ru.welberen.mobile.ota.OtaRemoteInfo
import ru.welberen.mobile.push.LocalPushNotifier
import ru.welberen.mobile.push.PushAvailability
import ru.welberen.mobile.push.RealtimePushService
import ru.welberen.mobile.ui.calls.CallSession
import ru.welberen.mobile.ui.calls.CallSignalMeta
import ru.welberen.mobile.ui.calls.IncomingCallCoordinator
import ru.welberen.mobile.ui.calls.IncomingCallNotifier
import ru.welberen.mobile.ui.lms.ObservePaymentResume
import ru.welberen.mobile.ui.theme.WelberenTheme
import ru.welberen.mobile.ui.theme.ThemeMode
import java.io.File

class MainActivity : ComponentActivity() {
    /**
     * Read by checkOtaUpdate and passed on to MainScreen together with the APK URL; both are built
     * through portalUrl once, when the activity is constructed.
     */
    private val otaVersionUrl = portalUrl("https://portal.example/api/mobile/android/version.json")
    private val otaApkUrl = portalUrl("https://portal.example/api/mobile/android/app-debug.apk")

    /** Токен из deep link set-password?token=… — открываем экран смены пароля. */
    private val setPasswordTokenState = mutableStateOf<String?>(null)

    /** Токен из deep link confirm-email?token=… — подтверждаем e-mail после регистрации. */
    private val confirmEmailTokenState = mutableStateOf<String?>(null)

    /** Токен из deep link register?inviteToken=… — открываем анкету регистрации. */
    private val registerInviteTokenState = mutableStateOf<String?>(null)
    /**
     * Filled from the email query parameter of a register deep link and read by the LaunchedEffect
     * keyed on openRegisterFromDeepLink to prefill the registration e-mail; an absent parameter
     * leaves it null, which becomes an empty string there.
     */
    private val registerEmailFromDeepLink = mutableStateOf<String?>(null)
    /**
     * Set to true by handleDeepLinkIntent for the register host. The effect keyed on this value
     * runs when it changes, so the switch to the "register" screen happens on the false-to-true
     * transition.
     */
    private val openRegisterFromDeepLink = mutableStateOf(false)

    private val paymentSuccessDeepLinkTick = mutableIntStateOf(0)
    /**
     * Raised by the SimpleGraphQl session-expiry callback after AuthStore is cleared. The effect
     * keyed on it stops realtime, drops the user and the unread counts, and returns to the auth
     * screen; 0 means no expiry yet.
     */
    private val sessionExpiredTick = mutableIntStateOf(0)

    /**
     * Данные открытия чата из пуша, ждут готовности auth/списка чатов.
     */
    private val pendingMessageOpen = mutableStateOf<PendingMessageOpen?>(null)

    /** Открыть экран новости после тапа по push. */
    private val pendingNewsOpen = mutableStateOf<String?>(null)

    /** ЛС со звонящим после принятого входящего звонка. */
    private val pendingCallChat = mutableStateOf<ChatListItem?>(null)

    /**
     * Push extras copied by captureMessageOpenIntent and held until a user is signed in. A
     * non-blank chatId selects a group chat; otherwise a non-blank senderId selects a direct
     * dialog.
     */
    private data class PendingMessageOpen(
        val chatId: String?,
        val senderId: String?,
        val conversationId: String?,
        val title: String?,
        val avatarUrl: String?,
    )
    /**
     * The running heartbeat loop, or null. Its isActive check lets onStart and the login effect
     * both call startPresenceHeartbeat without launching a second loop.
     */
    private var presenceJob: Job? = null
    /**
     * The running online-users poll, or null, guarded the same way as presenceJob against a second
     * loop.
     */
    private var onlinePollJob: Job? = null
    /**
     * Runs on the main dispatcher with a SupervisorJob, so a failing child does not cancel the
     * other loop; network calls switch to Dispatchers.IO inside. The scope lives with the activity
     * instance and is cancelled in onDestroy.
     */
    private val presenceScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the Activity Result API requires.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        Log.i("AppFCM", "POST_NOTIFICATIONS granted=$granted")
        // A denial is only logged; push delivery is then not set up by this path.
        if (granted) setupPushDelivery()
    }

    /**
     * Attached to ProcessLifecycleOwner, so its callbacks follow the whole app moving to and from
     * the foreground rather than this activity alone. Both start functions return early without a
     * stored token, so before login nothing starts here.
     */
    private val appLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            startPresenceHeartbeat()
            startOnlinePolling()
        }

        // Only the heartbeat and the online poll stop in the background; the RealtimeHub is
        // stopped only by the sign-out and session-expiry paths.
        override fun onStop(owner: LifecycleOwner) {
            stopPresenceHeartbeat()
            stopOnlinePolling()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge drawing plus setDecorFitsSystemWindows(false) lets content lay out behind
        // the system bars, and ADJUST_RESIZE shrinks the window when the keyboard opens.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // The notification channel exists before any incoming push or call notification is shown
        // from this process.
        ensureNotificationChannel()
        // The launch intent is parsed into state holders before setContent, so the first
        // composition already sees deep-link tokens, push targets and answered calls.
        handleDeepLinkIntent(intent)
        captureMessageOpenIntent(intent)
        captureAnsweredCall(intent)
        // Adding the observer brings it up to the process's current state, so if the app is
        // already in the foreground onStart runs at once. It is removed again in onDestroy.
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)

        // The expiry callback may arrive off the main thread, so it hops to the UI thread before
        // clearing the stored session and bumping the tick that composition observes.
        SimpleGraphQl.init(this) {
            runOnUiThread {
                AuthStore.clear(this)
                sessionExpiredTick.intValue++
            }
        }

        // All per-screen state below lives as remembered locals of this composition and reaches
        // MainScreen as value and setter pairs, so navigation is a plain string held in screen.
        setContent {
            val context = this
            // Kept as a MutableState and handed to MainScreen whole, so a theme change there
            // recomputes darkTheme on the next recomposition; SYSTEM follows the device setting.
            val themeMode = remember { mutableStateOf(ThemePreferences.getMode(context)) }
            val darkTheme = when (themeMode.value) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            var status by remember { mutableStateOf("") }
            // Computed once per composition. A stored token only chooses the "boot" start screen
            // over "auth" and is not checked against the server here.
            val hasStoredSession = remember {
                !AuthStore.getToken(context).isNullOrBlank()
            }
            var screen by remember { mutableStateOf(if (hasStoredSession) "boot" else "auth") }
            var registerEmail by remember { mutableStateOf("") }
            var registerInviteCompleted by remember { mutableStateOf(false) }
            var twoFactorUserId by remember { mutableStateOf<String?>(null) }

            // При открытии через deep link register?inviteToken=… переходим сразу на
            // экран регистрации.
            val pendingOpenRegister = openRegisterFromDeepLink.value
            // Keyed on the flag's value, so the effect reruns only when the flag changes. The
            // e-mail is read from the activity-level holder at that moment.
            LaunchedEffect(pendingOpenRegister) {
                if (pendingOpenRegister) {
                    registerEmail = registerEmailFromDeepLink.value ?: ""
                    screen = "register"
                }
            }

            // A null currentUser means signed out. Its id keys the realtime, presence and
            // pending-open effects, so each sign-in or sign-out reruns them.
            var currentUser by remember { mutableStateOf<User?>(null) }
            var unreadNotifications by remember { mutableIntStateOf(0) }
            // Maps a conversation id to its unread count. The total is recomputed only when a new
            // map instance is assigned: for example, {a:2, b:3} gives 5.
            var unreadMessageCounts by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
            val totalUnreadMessages = remember(unreadMessageCounts) {
                unreadMessageCounts.values.sum()
            }

            var openChat by remember { mutableStateOf<ChatListItem?>(null) }
            var openGroupId by remember { mutableStateOf<String?>(null) }
            var openPostId by remember { mutableStateOf<String?>(null) }
            var openPostGroupId by remember { mutableStateOf<String?>(null) }
            var openUserId by remember { mutableStateOf<String?>(null) }
            var userProfileBackScreen by remember { mutableStateOf("feed") }
            var musicUserId by remember { mutableStateOf<String?>(null) }
            var musicBackScreen by remember { mutableStateOf("profile") }
            var openNewsId by remember { mutableStateOf<String?>(null) }
            var lmsCourseId by remember { mutableStateOf<String?>(null) }
            var lmsLessonId by remember { mutableStateOf<String?>(null) }
            var lmsTestId by remember { mutableStateOf<String?>(null) }
            var lmsPendingPaymentId by remember { mutableStateOf<String?>(null) }
            var lmsPaymentRefreshTick by remember { mutableIntStateOf(0) }
            var tosSlug by remember { mutableStateOf<String?>(null) }
            var openTicket by remember { mutableStateOf<SupportTicket?>(null) }
            var messagesRefreshTick by remember { mutableIntStateOf(0) }
            var newsRefreshTick by remember { mutableIntStateOf(0) }
            // Баннер «Новости»: количество непрочитанных новостей.
            var unreadNewsBadge by remember { mutableIntStateOf(0) }
            // Заголовок непрочитанной новости для баннера.
            var newsBannerTitle by remember { mutableStateOf<String?>(null) }
            var notificationsRefreshTick by remember { mutableIntStateOf(0) }
            // Обновление списка контактов по событиям realtime.
            var contactsRefreshTick by remember { mutableIntStateOf(0) }
            // Значок «Люди»: непросмотренные входящие заявки.
            var contactsBadge by remember { mutableIntStateOf(0) }
            var contactsBackScreen by remember { mutableStateOf("messages") }
            var peopleSearchBackScreen by remember { mutableStateOf("messages") }
            val pendingOpen by pendingMessageOpen
            val pendingNews by pendingNewsOpen
            // Created once per composition. The providers are read lazily, so the hub sees the
            // current token and user, and it falls back to the stored user id before currentUser
            // is loaded.
            val realtimeHub = remember {
                RealtimeHub(
                    tokenProvider = { AuthStore.getToken(context) },
                    userIdProvider = { currentUser?.id ?: AuthStore.getUserId(context) },
                )
            }
            val snackbarHostState = remember { SnackbarHostState() }
            val scope = rememberCoroutineScope()
            // Stays null until checkOtaUpdate finds a newer build; MainScreen reads it to show the
            // update prompt.
            var otaPrompt by remember { mutableStateOf<OtaRemoteInfo?>(null) }
            var otaDownloading by remember { mutableStateOf(false) }

            // A fire-and-forget request; a failure is swallowed and the previous count stays on
            // screen.
            fun refreshUnread() {
                scope.launch {
                    runCatching { withContext(Dispatchers.IO) { Api.unreadNotificationsCount() } }
                        .onSuccess { unreadNotifications = it }
                }
            }

            // Returns without any request when no user id is known yet. On success it replaces the
            // whole map with the server's counts.
            fun refreshMessageUnread() {
                val uid = currentUser?.id ?: AuthStore.getUserId(context) ?: return
                scope.launch {
                    runCatching { withContext(Dispatchers.IO) { Api.unreadCountsForUser(uid) } }
                        .onSuccess { unreadMessageCounts = it }
                }
            }

            // Счётчик 0 и меньше убирает беседу из карты непрочитанных.
            fun patchMessageUnread(conversationId: String, count: Int) {
                // Example: with {c1:2}, patching (c1, 0) gives {} and patching (c2, 5) gives
                // {c1:2, c2:5}. Each call assigns a new map, which triggers recomposition and a
                // new total.
                unreadMessageCounts = if (count <= 0) {
                    unreadMessageCounts - conversationId
                } else {
                    unreadMessageCounts + (conversationId to count)
                }
            }

            fun openNotifications() {
                screen = "notifications"
            }

            // The event callbacks write straight into this composition's state, so badges and
            // refresh ticks change without any screen reloading itself.
            fun startRealtime() {
                Log.i("RealtimeHub", "startRealtime user=${currentUser?.id}")
                realtimeHub.start(object : RealtimeHub.Events {
                    override fun onConnected() {
                        // Each connection fetches the full unread map, covering any events that
                        // arrived while the hub was disconnected.
                        refreshMessageUnread()
                    }

                    override fun onNotificationCreated(title: String?, message: String?) {
                        // The count is bumped locally with no request, and the tick tells the
                        // notifications screen to reload. A snackbar appears only for a non-blank
                        // title, and its action opens the notifications screen.
                        unreadNotifications++
                        notificationsRefreshTick++
                        if (!title.isNullOrBlank()) {
                            scope.launch {
                                val result = snackbarHostState.showSnackbar(title, actionLabel = "Открыть")
                                if (result == SnackbarResult.ActionPerformed) openNotifications()
                            }
                        }
                    }

                    override fun onUnreadCountChanged(conversationId: String, unreadCount: Int) {
                        // Applies the server's count for that conversation, so 0 removes it from
                        // the map, and the tick makes the chat list reload.
                        patchMessageUnread(conversationId, unreadCount)
                        messagesRefreshTick++
                    }

                    // Own messages too change the chat list, so every new message refreshes it.
                    override fun onMessageActivity() {
                        messagesRefreshTick++
                    }

                    override fun onFriendRequestChanged() {
                        // The event carries no count, so the contacts badge takes the number of
                        // incoming requests read afresh, while the news badge below is raised by
                        // one per event.
                        scope.launch {
                            // A failed request leaves the badge at its old value; the contacts
                            // list refresh tick is raised either way.
                            runCatching { withContext(Dispatchers.IO) { Api.getFriendRelationIds().incomingFromIds.size } }
                                .onSuccess { contactsBadge = it }
                        }
                        contactsRefreshTick++
                    }

                    override fun onNewsAdded(newsId: String?, title: String?, lead: String?, imageUrl: String?) {
                        // Each event adds one to the news badge, and the banner shows the latest
                        // title, which becomes null when the event has none.
                        newsRefreshTick++
                        unreadNewsBadge++
                        newsBannerTitle = title
                    }

                    override fun onIncomingCall(fromUserId: String, callKind: String, data: String?) {
                        // The caller's name and avatar come from the signal's kind and data
                        // payload; a missing name is shown as an empty string.
                        val info = CallSignalMeta.parse(callKind, data)
                        IncomingCallNotifier.show(context, fromUserId, info.callerName.orEmpty(), info.video, info.callerAvatar)
                    }

                    // The app has no in-call screen, so the peer's end signal also ends an answered call.
                    override fun onCallEnded(fromUserId: String) {
                        // The incoming-call notification is cancelled whoever sent the end signal,
                        // but the active call session ends only when the sender is its recorded
                        // peer.
                        IncomingCallNotifier.cancel(context)
                        if (CallSession.activePeerUserId == fromUserId) CallSession.end()
                    }
                })
            }

            fun stopRealtime() {
                realtimeHub.stop()
            }

            // Tracks the pending payment id. On completion it clears the id and bumps the course
            // refresh tick. When a course id comes back, it jumps to that course only if an lms
            // screen is already showing, so other screens are not interrupted.
            ObservePaymentResume(
                paymentId = lmsPendingPaymentId,
                onComplete = { courseId ->
                    lmsPendingPaymentId = null
                    lmsPaymentRefreshTick++
                    if (!courseId.isNullOrBlank()) {
                        lmsCourseId = courseId
                        if (screen.startsWith("lms")) {
                            screen = "lmsCourse"
                        }
                    }
                },
                onStatusChange = { status = it },
            )

            // Deep link payment — после возврата из браузера сбрасываем ожидание
            // оплаты и обновляем курсы.
            val paymentDeepLinkTick = paymentSuccessDeepLinkTick.intValue
            // The browser return is treated like a finished payment: the pending id is dropped and
            // the course lists reload, without a course id to jump to.
            LaunchedEffect(paymentDeepLinkTick) {
                if (paymentDeepLinkTick > 0) {
                    lmsPendingPaymentId = null
                    lmsPaymentRefreshTick++
                }
            }

            // Runs once when the composition starts; any network or parse failure yields null and
            // therefore no prompt.
            LaunchedEffect(Unit) {
                otaPrompt = checkOtaUpdate(context)
            }

            // The initial badge fetch; the message counts are skipped when no user id is stored
            // yet.
            LaunchedEffect(Unit) {
                refreshUnread()
                refreshMessageUnread()
            }

            // Reading intValue here makes the key follow the activity-level counter, so each
            // expiry reruns the effect, while the initial 0 does nothing.
            LaunchedEffect(sessionExpiredTick.intValue) {
                if (sessionExpiredTick.intValue > 0) {
                    stopRealtime()
                    currentUser = null
                    unreadMessageCounts = emptyMap()
                    screen = "auth"
                }
            }

            // Presence and polling are started here as well as in onStart because both return
            // early without a token, which is the case at app start before sign-in.
            LaunchedEffect(currentUser?.id) {
                if (currentUser != null) {
                    startRealtime()
                    // After a fresh sign-in onStart has already passed with no token: presence,
                    // polling and the badge start here.
                    startPresenceHeartbeat()
                    startOnlinePolling()
                    refreshUnread()
                } else {
                    stopRealtime()
                    stopPresenceHeartbeat()
                    stopOnlinePolling()
                }
            }

            // Any open chat is cleared while a push-requested chat is pending. Keying on the user
            // id repeats this after login, when the chat opens: a group by its chat id, a dialog by
            // its sender.
            LaunchedEffect(pendingOpen, currentUser?.id) {
                // Examples: chatId "g1" gives a group item with id "g1"; a blank chatId with
                // senderId "u7" gives a direct item "dm:u7" with peer u7. With neither id,
                // openChat stays null and the screen does not change.
                if (pendingOpen != null) openChat = null
                val open = pendingOpen ?: return@LaunchedEffect
                // Without a user the pending request is kept, and the effect reruns when
                // currentUser's id appears.
                if (currentUser == null) return@LaunchedEffect
                val chatId = open.chatId?.takeIf { it.isNotBlank() }
                val senderId = open.senderId?.takeIf { it.isNotBlank() }
                openChat = when {
                    chatId != null -> ChatListItem(chatId, open.title ?: "Чат", null, open.avatarUrl, null, 0, ChatKind.GROUP)
                    senderId != null -> ChatListItem("dm:$senderId", open.title ?: "Диалог", null, open.avatarUrl, null, 0,
                        ChatKind.DIRECT, peerUserId = senderId)
                    else -> null
                }
                if (openChat != null) screen = "chat"
                // Cleared only after a signed-in user has been handled, so a push tapped before
                // login survives until sign-in.
                pendingMessageOpen.value = null
            }

            // The pending news id is copied into openNewsId, and its detail opens once a user with a
            // completed profile is signed in. Clearing it is left to onConsumePendingNewsOpen.
            LaunchedEffect(pendingNews, currentUser?.id) {
                if (pendingNews != null) openNewsId = pendingNews
                // With a profile that is not completed, only openNewsId is set and the screen
                // stays where it is.
                if (pendingNews != null && currentUser?.profileCompleted == true) screen = "newsDetail"
            }

            // A call answered on the incoming-call screen opens the chat with the caller once a
            // user is signed in.
            val pendingCall by pendingCallChat
            LaunchedEffect(pendingCall, currentUser?.id) {
                if (pendingCall != null && currentUser != null) {
                    openChat = pendingCall
                    screen = "chat"
                    // Cleared after use, so later changes of the user id do not reopen the
                    // caller's chat.
                    pendingCallChat.value = null
                }
            }

            // WelberenTheme receives the resolved darkTheme, so the LIGHT, DARK and SYSTEM modes
            // are mapped to a boolean before theming.
            WelberenTheme(darkTheme = darkTheme) {
                MainScreen(
                    context = context,
                    themeMode = themeMode,
                    screen = screen,
                    setScreen = { screen = it },
                    status = status,
                    setStatus = { status = it },
                    snackbarHostState = snackbarHostState,
                    realtimeHub = realtimeHub,
                    scope = scope,
                    otaPrompt = otaPrompt,
                    otaDownloading = otaDownloading,
                    setOtaDownloading = { otaDownloading = it },
                    setOtaPrompt = { otaPrompt = it },
                    otaVersionUrl = otaVersionUrl,
                    otaApkUrl = otaApkUrl,
                    onInstallApk = ::startInstall,
                    setPasswordTokenState = setPasswordTokenState,
                    confirmEmailTokenState = confirmEmailTokenState,
                    registerInviteTokenState = registerInviteTokenState,
                    registerEmailFromDeepLink = registerEmailFromDeepLink,
                    openRegisterFromDeepLink = openRegisterFromDeepLink,
                    registerEmail = registerEmail,
                    setRegisterEmail = { registerEmail = it },
                    twoFactorUserId = twoFactorUserId,
                    setTwoFactorUserId = { twoFactorUserId = it },
                    registerInviteCompleted = registerInviteCompleted,
                    setRegisterInviteCompleted = { registerInviteCompleted = it },
                    currentUser = currentUser,
                    setCurrentUser = { currentUser = it },
                    unreadNotifications = unreadNotifications,
                    setUnreadNotifications = { unreadNotifications = it },
                    unreadMessageCounts = unreadMessageCounts,
                    setUnreadMessageCounts = { unreadMessageCounts = it },
                    totalUnreadMessages = totalUnreadMessages,
                    openChat = openChat,
                    setOpenChat = { openChat = it },
                    openGroupId = openGroupId,
                    setOpenGroupId = { openGroupId = it },
                    openPostId = openPostId,
                    setOpenPostId = { openPostId = it },
                    openPostGroupId = openPostGroupId,
                    setOpenPostGroupId = { openPostGroupId = it },
                    openUserId = openUserId,
                    setOpenUserId = { openUserId = it },
                    userProfileBackScreen = userProfileBackScreen,
                    setUserProfileBackScreen = { userProfileBackScreen = it },
                    musicUserId = musicUserId,
                    setMusicUserId = { musicUserId = it },
                    musicBackScreen = musicBackScreen,
                    setMusicBackScreen = { musicBackScreen = it },
                    openNewsId = openNewsId,
                    setOpenNewsId = { openNewsId = it },
                    pendingNewsOpen = pendingNewsOpen.value,
                    onConsumePendingNewsOpen = { pendingNewsOpen.value = null },
                    contactsBackScreen = contactsBackScreen,
                    setContactsBackScreen = { contactsBackScreen = it },
                    peopleSearchBackScreen = peopleSearchBackScreen,
                    setPeopleSearchBackScreen = { peopleSearchBackScreen = it },
                    lmsCourseId = lmsCourseId,
                    setLmsCourseId = { lmsCourseId = it },
                    lmsLessonId = lmsLessonId,
                    setLmsLessonId = { lmsLessonId = it },
                    lmsTestId = lmsTestId,
                    setLmsTestId = { lmsTestId = it },
                    lmsPaymentRefreshTick = lmsPaymentRefreshTick,
                    lmsPendingPaymentId = lmsPendingPaymentId,
                    setLmsPendingPaymentId = { lmsPendingPaymentId = it },
                    tosSlug = tosSlug,
                    setTosSlug = { tosSlug = it },
                    openTicket = openTicket,
                    setOpenTicket = { openTicket = it },
                    messagesRefreshTick = messagesRefreshTick,
                    setMessagesRefreshTick = { messagesRefreshTick = it },
                    newsRefreshTick = newsRefreshTick,
                    setNewsRefreshTick = { newsRefreshTick = it },
                    unreadNewsBadge = unreadNewsBadge,
                    setUnreadNewsBadge = { unreadNewsBadge = it },
                    newsBannerTitle = newsBannerTitle,
                    setNewsBannerTitle = { newsBannerTitle = it },
                    contactsRefreshTick = contactsRefreshTick,
                    onContactsChanged = { contactsRefreshTick++ },
                    contactsBadge = contactsBadge,
                    setContactsBadge = { contactsBadge = it },
                    notificationsRefreshTick = notificationsRefreshTick,
                    setNotificationsRefreshTick = { notificationsRefreshTick = it },
                    requestNotificationPermissionIfNeeded = { requestNotificationPermissionIfNeeded() },
                )
            }
        }
    }

    private fun ensureNotificationChannel() {
        // Called from onCreate, before any intent is handled or a notification is shown.
        LocalPushNotifier.ensureChannel(this)
    }

    /** Системный диалог разрешений до Android 13 не требуется — канал уже создан. */
    private fun requestNotificationPermissionIfNeeded() {
        // Below Android 13 there is no runtime notification permission, so delivery is set up
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            setupPushDelivery()
            return
        }
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            setupPushDelivery()
        } else {
            // The outcome arrives in notificationPermissionLauncher's callback, which sets up
            // delivery only when permission is granted.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun setupPushDelivery() {
        // With Play services the realtime fallback service is stopped and FCM is used; without
        // them only the fallback service runs. Either way, one of the two paths remains after this
        // call.
        if (PushAvailability.hasGooglePlayServices(this)) {
            RealtimePushService.stop(this)
            registerFcmToken()
        } else {
            Log.i("AppFCM", "no GMS — starting RealtimePushService fallback")
            RealtimePushService.startIfNeeded(this)
        }
    }

    private fun registerFcmToken() {
        // The token arrives asynchronously. A blank token or a failed request both start the
        // realtime fallback instead of FCM.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                if (token.isNullOrBlank()) {
                    Log.w("AppFCM", "empty FCM token — starting realtime fallback")
                    RealtimePushService.startIfNeeded(this)
                    return@addOnSuccessListener
                }
                Log.i("AppFCM", "got FCM token len=${token.length}")
                // Task listeners run on the main thread, so the blocking registration call runs on
                // a plain background thread; a failure is only logged and is not retried here.
                Thread {
                    runCatching {
                        Api.registerDeviceToken("android", token)
                        Log.i("AppFCM", "device token registered")
                    }.onFailure { e ->
                        Log.w("AppFCM", "registerDeviceToken failed: ${e.message}")
                    }
                }.start()
            }
            .addOnFailureListener { e ->
                Log.w("AppFCM", "get FCM token failed: ${e.message} — realtime fallback")
                RealtimePushService.startIfNeeded(this)
            }
    }

    /** Reads the portal's version.json: a build newer than the installed one gives the prompt's info. */
    private suspend fun checkOtaUpdate(context: Context): OtaRemoteInfo? = withContext(Dispatchers.IO) {
        // Any exception, such as network, JSON or a missing versionCode, turns into null, so a
        // failed check just shows no prompt.
        runCatching {
            val json = OkHttpClient().newCall(Request.Builder().url(otaVersionUrl).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                JSONObject(resp.body?.string().orEmpty())
            }
            // Example: installed 41 and remote versionCode 42 give the info; a remote 41 or lower
            // gives null.
            val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
            // getInt throws when versionCode is missing, which also ends in null; blank notes
            // become null.
            OtaRemoteInfo(json.getInt("versionCode"), json.optString("versionName"), json.optString("notes").ifBlank { null })
                .takeIf { it.versionCode > installed }
        }.getOrNull()
    }

    private fun startInstall(apkFile: File) {
        // The authority string must match a FileProvider declared for this app, or getUriForFile
        // fails. The content URI lets the installer read a file inside the app's storage.
        val apkUri = FileProvider.getUriForFile(
            this,
            "ru.welberen.mobile.fileprovider",
            apkFile,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read grant lets the package installer open the content URI, and NEW_TASK starts
            // it as a separate task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the new intent, and the same three parsers as
        // onCreate update the state holders that the running composition observes.
        setIntent(intent)
        handleDeepLinkIntent(intent)
        captureMessageOpenIntent(intent)
        captureAnsweredCall(intent)
    }

    override fun onDestroy() {
        // The observer is process-wide, so it is removed here to keep callbacks from reaching a
        // destroyed activity. The scope is cancelled after the loops are stopped.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleObserver)
        stopPresenceHeartbeat()
        stopOnlinePolling()
        presenceScope.coroutineContext[Job]?.cancel()
        super.onDestroy()
    }

    private fun captureMessageOpenIntent(intent: Intent?) {
        intent ?: return
        // The "type" extra selects the target. Any other type is ignored, and a NEWS push without
        // a non-blank newsId changes nothing.
        when (intent.getStringExtra("type")) {
            "MESSAGE_RECEIVED" -> pendingMessageOpen.value = PendingMessageOpen(
                chatId = intent.getStringExtra("chatId"),
                senderId = intent.getStringExtra("senderId"),
                conversationId = intent.getStringExtra("conversationId"),
                title = intent.getStringExtra("title") ?: intent.getStringExtra("senderName"),
                avatarUrl = intent.getStringExtra("senderAvatar")?.takeIf { it.isNotBlank() },
            )
            "NEWS" -> {
                val newsId = intent.getStringExtra("newsId")
                if (!newsId.isNullOrBlank()) pendingNewsOpen.value = newsId
            }
        }
    }

    /**
     * Звонок, принятый на экране входящего. Экрана разговора в приложении нет (WebRTC), поэтому
     * звонок отмечается в CallSession и открывается ЛС со звонящим.
     */
    private fun captureAnsweredCall(intent: Intent?) {
        // Only an explicit true flag counts; a missing extra or a null intent returns early.
        if (intent?.getBooleanExtra("answeredFromIncomingUi", false) != true) return
        val peerUserId = intent.getStringExtra(IncomingCallCoordinator.EXTRA_PEER_USER_ID).orEmpty()
        // Without a peer id there is no dialog to open, so the call is neither recorded nor
        // opened.
        if (peerUserId.isBlank()) return
        // Recording the peer lets the realtime onCallEnded handler end this session when that peer
        // hangs up.
        CallSession.begin(peerUserId)
        // Built in the same "dm:<peer>" form as a direct dialog opened from a push; a blank name
        // falls back to "Диалог".
        pendingCallChat.value = ChatListItem(
            id = "dm:$peerUserId",
            title = intent.getStringExtra(IncomingCallCoordinator.EXTRA_PEER_NAME).orEmpty().ifBlank { "Диалог" },
            subtitle = null,
            avatarUrl = intent.getStringExtra(IncomingCallCoordinator.EXTRA_PEER_AVATAR),
            lastMessageAt = null,
            unreadCount = 0,
            kind = ChatKind.DIRECT,
            peerUserId = peerUserId,
        )
    }

    /** Пока приложение на экране — периодически отправляем heartbeat присутствия. */
    private fun startPresenceHeartbeat() {
        // Without a stored token nothing starts. A running loop is kept, so repeated calls from
        // onStart and the login effect are harmless.
        if (AuthStore.getToken(this).isNullOrBlank()) return
        if (presenceJob?.isActive == true) return
        presenceJob = presenceScope.launch {
            // The first ping is sent at once, then one every 30 seconds. A failed ping is ignored,
            // and the loop runs until the job is cancelled.
            while (isActive) {
                runCatching { withContext(Dispatchers.IO) { Api.ping() } }
                delay(30_000)
            }
        }
    }

    private fun stopPresenceHeartbeat() {
        presenceJob?.cancel()
        presenceJob = null
    }

    private fun startOnlinePolling() {
        if (AuthStore.getToken(this).isNullOrBlank()) return
        if (onlinePollJob?.isActive == true) return
        onlinePollJob = presenceScope.launch {
            while (isActive) {
                // The online set is replaced every 60 seconds, starting at once; a failed request
                // keeps the previous set in OnlineStore.
                runCatching { withContext(Dispatchers.IO) { Api.getOnlineUsersList() } }
                    .onSuccess { OnlineStore.replaceAll(it) }
                delay(60_000)
            }
        }
    }

    private fun stopOnlinePolling() {
        onlinePollJob?.cancel()
        onlinePollJob = null
    }

    private fun handleDeepLinkIntent(intent: Intent?) {
        // An intent with no data URI, such as a push tap, is left to the other two parsers.
        val uri = intent?.data ?: return
        // Only the "welberen" scheme is handled, and unknown hosts are ignored.
        if (uri.scheme != "welberen") return
        when (uri.host) {
            "payment" -> {
                // Only the counter changes here; the composition's effect does the clearing and
                // refreshing.
                paymentSuccessDeepLinkTick.intValue++
            }
            "set-password" -> {
                // A missing token parameter stores null, the same as having no pending token.
                setPasswordTokenState.value = uri.getQueryParameter("token")
            }
            "confirm-email" -> {
                confirmEmailTokenState.value = uri.getQueryParameter("token")
            }
            "register" -> {
                // register?inviteToken=...&email=... — приглашение в организацию.
                registerInviteTokenState.value =
                    uri.getQueryParameter("inviteToken") ?: uri.getQueryParameter("token")
                registerEmailFromDeepLink.value = uri.getQueryParameter("email")
                // Setting the flag last lets the effect it triggers read the e-mail already
                // stored.
                openRegisterFromDeepLink.value = true
            }
        }
    }
}
