/*
 * Picks one screen composable from the `screen` string and draws the shared bottom layer
 * (snackbar, status line, section bar) and the update dialog over it. All state is hoisted to the
 * caller and comes in as values with setters, so every navigation is a `setScreen` call. Most
 * detail routes need their id or object set before `setScreen` is called. A route whose id is
 * still null composes nothing. Sign-in runs from "boot" or "auth", optionally through "twoFactor",
 * into `onSignedIn`. Back targets are either fixed or stored in a `...BackScreen` value by the
 * screen that opened the route.
 */
package ru.welberen.mobile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.SupportTicket
import ru.welberen.mobile.data.User
import ru.welberen.mobile.network.RealtimeHub
import ru.welberen.mobile.ota.OtaRemoteInfo
import ru.welberen.mobile.ota.downloadOtaApk
import ru.welberen.mobile.push.RealtimePushService
import ru.welberen.mobile.ui.auth.LoginScreen
import ru.welberen.mobile.ui.auth.ProfileCompletionScreen
import ru.welberen.mobile.ui.auth.RegisterScreen
import ru.welberen.mobile.ui.auth.RegisterStatusScreen
import ru.welberen.mobile.ui.auth.SetPasswordScreen
import ru.welberen.mobile.ui.auth.TwoFactorScreen
import ru.welberen.mobile.ui.components.AppLoadingState
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassSnackbarHost
import ru.welberen.mobile.ui.components.glassShape
import ru.welberen.mobile.ui.messages.ChatScreen
import ru.welberen.mobile.ui.messages.MessagesScreen
import ru.welberen.mobile.ui.help.HelpScreen
import ru.welberen.mobile.ui.help.TicketDetailScreen
import ru.welberen.mobile.ui.lms.LmsCourseScreen
import ru.welberen.mobile.ui.lms.LmsCoursesScreen
import ru.welberen.mobile.ui.lms.LmsLessonScreen
import ru.welberen.mobile.ui.lms.LmsTestScreen
import ru.welberen.mobile.ui.contacts.ContactsScreen
import ru.welberen.mobile.ui.contacts.PeopleSearchScreen
import ru.welberen.mobile.ui.news.NewsDetailScreen
import ru.welberen.mobile.ui.news.NewsScreen
import ru.welberen.mobile.ui.notifications.NotificationsScreen
import ru.welberen.mobile.ui.feed.FeedScreen
import ru.welberen.mobile.ui.feed.LiveScreen
import ru.welberen.mobile.ui.feed.PostDetailScreen
import ru.welberen.mobile.ui.groups.GroupScreen
import ru.welberen.mobile.ui.groups.GroupsScreen
import ru.welberen.mobile.ui.profile.MusicScreen
import ru.welberen.mobile.ui.profile.OtaScreen
import ru.welberen.mobile.ui.profile.OtaUpdatePrompt
import ru.welberen.mobile.ui.profile.ProfileScreen
import ru.welberen.mobile.ui.profile.UserProfileScreen
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.ThemeMode
import ru.welberen.mobile.ui.theme.blue800
import ru.welberen.mobile.ui.tos.TosCatalogScreen
import ru.welberen.mobile.ui.tos.TosDetailScreen
import java.io.File

/** Разделы нижней панели: экран, подпись, иконка. */
private data class MainSection(val screen: String, val label: String, val icon: ImageVector)

/**
 * The order of this list is the left-to-right order of the bottom bar. Being in this list is also
 * the only thing that makes a screen show the bar, and each `screen` string here doubles as the
 * key for its badge count.
 */
private val MAIN_SECTIONS = listOf(
    MainSection("feed", "Лента", Icons.Outlined.Home),
    MainSection("messages", "Сообщения", Icons.Outlined.ChatBubbleOutline),
    MainSection("news", "Новости", Icons.AutoMirrored.Outlined.Article),
    MainSection("groups", "Группы", Icons.Outlined.Groups),
    MainSection("profile", "Профиль", Icons.Outlined.Person),
)

/**
 * Маршрутизатор приложения: по строке [screen] выбирает экран и рисует поверх него общее —
 * нижнюю панель разделов, строку статуса, snackbar и диалог обновления. Состояние живёт в
 * MainActivity и приходит сюда парами «значение + сеттер».
 */
@Composable
fun MainScreen(
    context: Context,
    themeMode: MutableState<ThemeMode>,
    screen: String,
    setScreen: (String) -> Unit,
    status: String,
    setStatus: (String) -> Unit,
    snackbarHostState: SnackbarHostState,
    realtimeHub: RealtimeHub,
    scope: CoroutineScope,
    otaPrompt: OtaRemoteInfo?,
    otaDownloading: Boolean,
    setOtaDownloading: (Boolean) -> Unit,
    setOtaPrompt: (OtaRemoteInfo?) -> Unit,
    otaVersionUrl: String,
    otaApkUrl: String,
    onInstallApk: (File) -> Unit,
    setPasswordTokenState: MutableState<String?>,
    confirmEmailTokenState: MutableState<String?>,
    registerInviteTokenState: MutableState<String?>,
    registerEmailFromDeepLink: MutableState<String?>,
    openRegisterFromDeepLink: MutableState<Boolean>,
    registerEmail: String,
    setRegisterEmail: (String) -> Unit,
    twoFactorUserId: String?,
    setTwoFactorUserId: (String?) -> Unit,
    registerInviteCompleted: Boolean,
    setRegisterInviteCompleted: (Boolean) -> Unit,
    currentUser: User?,
    setCurrentUser: (User?) -> Unit,
    unreadNotifications: Int,
    setUnreadNotifications: (Int) -> Unit,
    unreadMessageCounts: Map<String, Int>,
    setUnreadMessageCounts: (Map<String, Int>) -> Unit,
    totalUnreadMessages: Int,
    openChat: ChatListItem?,
    setOpenChat: (ChatListItem?) -> Unit,
    openGroupId: String?,
    setOpenGroupId: (String?) -> Unit,
    openPostId: String?,
    setOpenPostId: (String?) -> Unit,
    openPostGroupId: String?,
    setOpenPostGroupId: (String?) -> Unit,
    openUserId: String?,
    setOpenUserId: (String?) -> Unit,
    userProfileBackScreen: String,
    setUserProfileBackScreen: (String) -> Unit,
    musicUserId: String?,
    setMusicUserId: (String?) -> Unit,
    musicBackScreen: String,
    setMusicBackScreen: (String) -> Unit,
    openNewsId: String?,
    setOpenNewsId: (String?) -> Unit,
    pendingNewsOpen: String?,
    onConsumePendingNewsOpen: () -> Unit,
    contactsBackScreen: String,
    setContactsBackScreen: (String) -> Unit,
    peopleSearchBackScreen: String,
    setPeopleSearchBackScreen: (String) -> Unit,
    lmsCourseId: String?,
    setLmsCourseId: (String?) -> Unit,
    lmsLessonId: String?,
    setLmsLessonId: (String?) -> Unit,
    lmsTestId: String?,
    setLmsTestId: (String?) -> Unit,
    lmsPaymentRefreshTick: Int,
    lmsPendingPaymentId: String?,
    setLmsPendingPaymentId: (String?) -> Unit,
    tosSlug: String?,
    setTosSlug: (String?) -> Unit,
    openTicket: SupportTicket?,
    setOpenTicket: (SupportTicket?) -> Unit,
    messagesRefreshTick: Int,
    setMessagesRefreshTick: (Int) -> Unit,
    newsRefreshTick: Int,
    setNewsRefreshTick: (Int) -> Unit,
    unreadNewsBadge: Int,
    setUnreadNewsBadge: (Int) -> Unit,
    newsBannerTitle: String?,
    setNewsBannerTitle: (String?) -> Unit,
    contactsRefreshTick: Int,
    onContactsChanged: () -> Unit,
    contactsBadge: Int,
    setContactsBadge: (Int) -> Unit,
    notificationsRefreshTick: Int,
    setNotificationsRefreshTick: (Int) -> Unit,
    requestNotificationPermissionIfNeeded: () -> Unit,
) {
    // A signed-in user goes on to the feed, or first to the questionnaire while the profile is
    // not complete.
    fun onSignedIn(user: User) {
        // The user is stored before the screen changes, so the next screen already composes with a
        // non-null `currentUser`.
        setCurrentUser(user)
        // Clearing the two-factor id means a later visit to "twoFactor" does not reuse a finished
        // challenge.
        setTwoFactorUserId(null)
        // For example, a user whose `profileCompleted` is false lands on "profileCompletion",
        // which renders only while `currentUser` is set.
        setScreen(if (user.profileCompleted) "feed" else "profileCompletion")
    }

    // The server is told first; whatever it answers, the stored session is dropped.
    fun signOut() {
        // Launched on the caller's scope rather than inside composition, so the network call does
        // not hold up the UI and can be triggered from click handlers.
        scope.launch {
            // The logout request runs on the IO dispatcher and is awaited before any local state
            // is touched.
            withContext(Dispatchers.IO) { Api.logout() }
            // `AuthStore.clear` drops the in-memory session, any pending two-factor login and the
            // saved preferences.
            AuthStore.clear(context)
            // Stops the realtime push service, which would otherwise keep running for the old
            // session.
            RealtimePushService.stop(context)
            // With `currentUser` null, the permission effect below is re-keyed to null and
            // requests nothing.
            setCurrentUser(null)
            // Sending the user to "auth" last means they land on the login screen only after the
            // stored session has been cleared.
            setScreen("auth")
        }
    }

    // A stored session is checked against the server once; any failure leads to sign-in.
    if (screen == "boot") {
        // Keyed on Unit, so it runs once for as long as "boot" stays in composition. Leaving and
        // re-entering "boot" would run it again.
        LaunchedEffect(Unit) {
            // `getMe` runs on IO with whatever session `AuthStore` holds. A success goes through
            // the same `onSignedIn` path as a fresh login, and any thrown error falls back to the
            // login screen.
            runCatching { withContext(Dispatchers.IO) { Api.getMe() } }
                .onSuccess { onSignedIn(it) }
                .onFailure { setScreen("auth") }
        }
    }

    // Keyed on the user id, so the permission request runs once per signed-in user instead of on
    // every recomposition, and again if a different user signs in.
    LaunchedEffect(currentUser?.id) {
        if (currentUser != null) requestNotificationPermissionIfNeeded()
    }

    // Deep link confirm-email?token=…: confirmed at once, the answer goes to the snackbar.
    val confirmToken = confirmEmailTokenState.value
    // Keyed on the token itself, so a new confirm link re-runs the effect but a recomposition with
    // the same token does not.
    LaunchedEffect(confirmToken) {
        // The effect also starts when the state is null, so that case has to return at once.
        if (confirmToken == null) return@LaunchedEffect
        // The server's answer text is shown on success; on failure the exception's message is
        // used, or the fixed fallback when it has none.
        val message = runCatching { withContext(Dispatchers.IO) { Api.confirmEmail(confirmToken) } }
            .getOrElse { it.message ?: "Не удалось подтвердить e-mail" }
        // The token is consumed here so the same link is not confirmed a second time.
        confirmEmailTokenState.value = null
        // `showSnackbar` suspends until the snackbar is dismissed or replaced.
        snackbarHostState.showSnackbar(message)
    }

    // Read on every composition. While it is non-null it takes over the whole content area, ahead
    // of the `when` over `screen` below.
    val setPasswordToken = setPasswordTokenState.value
    // The live broadcast opened from the feed's stories: its story id, and whether this user hosts it.
    var openLive by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // For example, "feed" or "news" shows the bottom bar, while "chat" or "post" does not.
    val inMainSection = MAIN_SECTIONS.any { it.screen == screen }
    // The Box stacks its children in order: the routed screen is drawn first and the bottom column
    // afterwards, on top of it.
    Box(Modifier.fillMaxSize()) {
        // The set-password link wins over whatever screen is showing until it is used or dropped.
        if (setPasswordToken != null) {
            // After the password is set, only a signed-out user is sent to login; a signed-in user
            // stays on whatever `screen` was underneath. Cancelling just clears the token and
            // shows that screen again.
            SetPasswordScreen(
                token = setPasswordToken,
                onDone = { message ->
                    setPasswordTokenState.value = null
                    setStatus(message)
                    if (currentUser == null) setScreen("auth")
                },
                onCancel = { setPasswordTokenState.value = null },
            )
        } else when (screen) {
            "boot" -> GlassAmbientBackground { AppLoadingState() }
            "auth" -> LoginScreen(
                onLoggedIn = ::onSignedIn,
                onTwoFactor = { userId ->
                    setTwoFactorUserId(userId)
                    setScreen("twoFactor")
                },
                onRegister = { email ->
                    setRegisterEmail(email)
                    setScreen("register")
                },
                onStatus = setStatus,
            )
            "twoFactor" -> TwoFactorScreen(
                userId = twoFactorUserId.orEmpty(),
                onLoggedIn = ::onSignedIn,
                onBack = {
                    setTwoFactorUserId(null)
                    setScreen("auth")
                },
            )
            // Leaving registration resets the deep-link flag, so the next register link opens
            // it again.
            "register" -> RegisterScreen(
                initialEmail = registerEmail,
                inviteToken = registerInviteTokenState.value,
                onBack = {
                    openRegisterFromDeepLink.value = false
                    setScreen("auth")
                },
                onSuccess = { inviteCompleted ->
                    openRegisterFromDeepLink.value = false
                    setRegisterInviteCompleted(inviteCompleted)
                    setScreen("registerStatus")
                },
                onStatus = setStatus,
            )
            "registerStatus" -> RegisterStatusScreen(registerInviteCompleted) { setScreen("auth") }
            "profileCompletion" -> currentUser?.let { user ->
                ProfileCompletionScreen(
                    user = user,
                    onCompleted = { updated ->
                        setCurrentUser(updated)
                        setScreen("feed")
                    },
                    onLogout = ::signOut,
                    onStatus = setStatus,
                )
            }
            "ota" -> OtaScreen(
                versionUrl = otaVersionUrl,
                apkUrl = otaApkUrl,
                onBack = { setScreen("profile") },
                onStatus = setStatus,
                onInstallApk = onInstallApk,
            )
            "messages" -> MessagesScreen(
                myUserId = currentUser?.id ?: AuthStore.getUserId(context).orEmpty(),
                unreadCounts = unreadMessageCounts,
                refreshTick = messagesRefreshTick,
                contactsBadge = contactsBadge,
                onContacts = {
                    setContactsBackScreen("messages")
                    setScreen("contacts")
                },
                onOpenChat = { chat ->
                    setOpenChat(chat)
                    setScreen("chat")
                },
            )
            "profile" -> ProfileScreen(
                user = currentUser,
                onUserUpdated = setCurrentUser,
                themeMode = themeMode.value,
                // Applied at once through MainActivity's themeMode and kept for the next start.
                onThemeChange = { mode ->
                    themeMode.value = mode
                    ThemePreferences.setMode(context, mode)
                },
                onLogout = ::signOut,
                onOpenLms = { setScreen("lms") },
                onOpenTos = { setScreen("tos") },
                onOpenHelp = { setScreen("help") },
                onOpenUpdate = { setScreen("ota") },
                onOpenMusic = {
                    setMusicUserId(currentUser?.id)
                    setMusicBackScreen("profile")
                    setScreen("music")
                },
            )
            "help" -> HelpScreen(
                onBack = { setScreen("profile") },
                onOpenTicket = { ticket ->
                    setOpenTicket(ticket)
                    setScreen("ticket")
                },
                onStatus = setStatus,
            )
            "ticket" -> openTicket?.let { ticket ->
                TicketDetailScreen(
                    ticketId = ticket.id,
                    initial = ticket,
                    myUserId = currentUser?.id ?: AuthStore.getUserId(context).orEmpty(),
                    onBack = {
                        setOpenTicket(null)
                        setScreen("help")
                    },
                    onStatus = setStatus,
                )
            }
            "tos" -> TosCatalogScreen(
                onBack = { setScreen("profile") },
                onOpenTos = { tos ->
                    setTosSlug(tos.slug)
                    setScreen("tosDetail")
                },
                onStatus = setStatus,
            )
            "tosDetail" -> tosSlug?.let { slug ->
                TosDetailScreen(slug = slug, onBack = { setScreen("tos") }, onStatus = setStatus)
            }
            "lms" -> LmsCoursesScreen(
                onBack = { setScreen("profile") },
                onOpenCourse = { course ->
                    setLmsCourseId(course.id)
                    setScreen("lmsCourse")
                },
            )
            "lmsCourse" -> lmsCourseId?.let { courseId ->
                LmsCourseScreen(
                    courseId = courseId,
                    currentUserId = currentUser?.id,
                    refreshTick = lmsPaymentRefreshTick,
                    pendingPaymentId = lmsPendingPaymentId,
                    onPendingPayment = setLmsPendingPaymentId,
                    onBack = { setScreen("lms") },
                    onOpenLesson = { lessonId ->
                        setLmsLessonId(lessonId)
                        setScreen("lmsLesson")
                    },
                    onOpenTest = { testId ->
                        setLmsTestId(testId)
                        setScreen("lmsTest")
                    },
                    onStatus = setStatus,
                )
            }
            "lmsLesson" -> lmsLessonId?.let { lessonId ->
                LmsLessonScreen(lessonId = lessonId, onBack = { setScreen("lmsCourse") }, onOpenLesson = setLmsLessonId)
            }
            "lmsTest" -> lmsTestId?.let { testId ->
                LmsTestScreen(testId = testId, onBack = { setScreen("lmsCourse") }, onStatus = setStatus)
            }
            "notifications" -> NotificationsScreen(
                onBack = { setScreen("feed") },
                onUnreadChanged = setUnreadNotifications,
                refreshTick = notificationsRefreshTick,
            )
            "news" -> {
                // Being in the section clears its badge, also for news that arrive meanwhile.
                LaunchedEffect(unreadNewsBadge) {
                    // Because the effect is keyed on the badge value, news arriving while here
                    // (for example the badge rising from 0 to 2) re-runs it and sets the badge
                    // back to 0.
                    if (unreadNewsBadge > 0) setUnreadNewsBadge(0)
                }
                // Pull-to-refresh bumps the shared tick, which then comes back into this screen as
                // `refreshTick`. The banner title is cleared once the banner has been opened.
                NewsScreen(
                    refreshTick = newsRefreshTick,
                    onRefresh = { setNewsRefreshTick(newsRefreshTick + 1) },
                    bannerTitle = newsBannerTitle,
                    onBannerOpened = { setNewsBannerTitle(null) },
                    onOpenNews = { id ->
                        setOpenNewsId(id)
                        setScreen("newsDetail")
                    },
                )
            }
            // Opened from the list, the banner or a push; leaving it drops the push's news id too.
            "newsDetail" -> openNewsId?.let { newsId ->
                NewsDetailScreen(
                    newsId = newsId,
                    onBack = {
                        setOpenNewsId(null)
                        onConsumePendingNewsOpen()
                        setScreen("news")
                    },
                )
            }
            "contacts" -> {
                // Being in the contacts clears the badge of incoming requests.
                LaunchedEffect(contactsBadge) {
                    // Works like the news badge: the effect is keyed on the count, so a new
                    // request that raises it while here is reset to 0 again.
                    if (contactsBadge > 0) setContactsBadge(0)
                }
                // Back goes to whatever `contactsBackScreen` holds; the messages screen writes
                // "messages" there before opening contacts.
                ContactsScreen(
                    onBack = { setScreen(contactsBackScreen) },
                    onOpenChat = { chat ->
                        setOpenChat(chat)
                        setScreen("chat")
                    },
                    onSearchPeople = {
                        setPeopleSearchBackScreen("contacts")
                        setScreen("peopleSearch")
                    },
                    refreshTick = contactsRefreshTick,
                )
            }
            "peopleSearch" -> PeopleSearchScreen(
                myUserId = currentUser?.id ?: AuthStore.getUserId(context).orEmpty(),
                onBack = { setScreen(peopleSearchBackScreen) },
                onOpenChat = { chat ->
                    setOpenChat(chat)
                    setScreen("chat")
                },
            )
            // Keyed on the chat, so a push tap into another chat starts its screen afresh.
            "chat" -> openChat?.let { chat ->
                key(chat.id) {
                    // Shares `messagesRefreshTick` with the messages list, so one tick bump
                    // reaches both screens. The user id falls back to the stored one while
                    // `currentUser` is not loaded yet.
                    ChatScreen(
                        chat = chat,
                        myUserId = currentUser?.id ?: AuthStore.getUserId(context).orEmpty(),
                        refreshTick = messagesRefreshTick,
                        onBack = {
                            setOpenChat(null)
                            setScreen("messages")
                        },
                    )
                }
            }
            "feed" -> FeedScreen(
                token = AuthStore.getToken(context).orEmpty(),
                currentUser = currentUser,
                onOpenPost = { id ->
                    setOpenPostId(id)
                    setOpenPostGroupId(null)
                    setScreen("post")
                },
                onOpenAuthor = { id ->
                    setOpenUserId(id)
                    setUserProfileBackScreen("feed")
                    setScreen("userProfile")
                },
                onNotifications = { setScreen("notifications") },
                unreadNotifications = unreadNotifications,
                // A story reply that could not be sent opens the chat; the chat screen takes no draft.
                onOpenChat = { chat, _ ->
                    setOpenChat(chat)
                    setScreen("chat")
                },
                onOpenLive = { storyId, isHost ->
                    openLive = storyId to isHost
                    setScreen("live")
                },
            )
            "live" -> openLive?.let { (storyId, isHost) ->
                LiveScreen(storyId, isHost, onBack = {
                    openLive = null
                    setScreen("feed")
                })
            }
            // A post opened from a group goes back to the group, any other back to the feed.
            "post" -> openPostId?.let { postId ->
                PostDetailScreen(
                    postId = postId,
                    groupId = openPostGroupId,
                    currentUserId = currentUser?.id,
                    onBack = { setScreen(if (openPostGroupId != null) "group" else "feed") },
                    onOpenAuthor = { id ->
                        setOpenUserId(id)
                        setUserProfileBackScreen("post")
                        setScreen("userProfile")
                    },
                )
            }
            "groups" -> GroupsScreen(
                onOpenGroup = { id ->
                    setOpenGroupId(id)
                    setScreen("group")
                },
            )
            "group" -> openGroupId?.let { groupId ->
                key(groupId) {
                    // `key` recreates GroupScreen's remembered state when the group id changes. A
                    // post opened from here records the group id, which makes the post's back
                    // action return to "group".
                    GroupScreen(
                        groupId = groupId,
                        currentUserId = currentUser?.id,
                        onBack = { setScreen("groups") },
                        onOpenPost = { id ->
                            setOpenPostId(id)
                            setOpenPostGroupId(groupId)
                            setScreen("post")
                        },
                        onOpenChat = { chat ->
                            setOpenChat(chat)
                            setScreen("chat")
                        },
                    )
                }
            }
            "userProfile" -> openUserId?.let { userId ->
                UserProfileScreen(
                    userId = userId,
                    currentUserId = currentUser?.id,
                    onBack = { setScreen(userProfileBackScreen) },
                    onOpenPost = { id ->
                        setOpenPostId(id)
                        setOpenPostGroupId(null)
                        setScreen("post")
                    },
                    onOpenAuthor = setOpenUserId,
                    onOpenChat = { chat ->
                        setOpenChat(chat)
                        setScreen("chat")
                    },
                    onOpenMusic = {
                        setMusicUserId(userId)
                        setMusicBackScreen("userProfile")
                        setScreen("music")
                    },
                )
            }
            "music" -> musicUserId?.let { userId ->
                MusicScreen(userId = userId, isSelf = userId == currentUser?.id, onBack = { setScreen(musicBackScreen) })
            }
            // A screen name with no route shows the bare background.
            else -> GlassAmbientBackground {}
        }

        // Pinned to the bottom and padded above the system navigation bar. From top to bottom it
        // stacks the snackbar, the status line and the section bar.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding()) {
            // The snackbar host is in the same column as the bar, so snackbars appear just above
            // the section bar whenever the bar is shown.
            GlassSnackbarHost(snackbarHostState)
            // A blank status takes no space at all.
            if (status.isNotBlank()) {
                // Limited to one line with an ellipsis, so a long error message cannot push the
                // bar upward.
                Text(
                    status,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    color = AppTheme.colors.mutedText,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The same check as `inMainSection`, so detail and sign-in screens get the full height
            // without the bar.
            if (inMainSection) {
                // Only "messages" and "news" get counts here; every other section has no entry and
                // `MainNavBar` treats that as 0. Tapping a section replaces `screen` directly,
                // without clearing any open detail ids.
                MainNavBar(
                    current = screen,
                    badges = mapOf("messages" to totalUnreadMessages, "news" to unreadNewsBadge),
                    onSelect = setScreen,
                )
            }
        }
    }

    // Composed outside the Box, so the update dialog appears over any screen, including the
    // set-password screen and the sign-in screens.
    otaPrompt?.let { info ->
        OtaUpdatePrompt(
            info = info,
            downloading = otaDownloading,
            onUpdateNow = {
                setOtaDownloading(true)
                scope.launch {
                    // Any failure while downloading is turned into a status line instead of
                    // escaping the coroutine.
                    runCatching { downloadOtaApk(context, otaApkUrl) }
                        .onSuccess { apk ->
                            setOtaPrompt(null)
                            // The prompt is closed before the APK is handed to the installer
                            // callback.
                            onInstallApk(apk)
                        }
                        .onFailure { setStatus("Не удалось скачать обновление: ${it.message}") }
                    // Reached after both success and failure, so the dialog's downloading state
                    // never stays stuck on.
                    setOtaDownloading(false)
                }
            },
            onLater = { setOtaPrompt(null) },
        )
    }
}

/** Стеклянная нижняя панель разделов со счётчиками непрочитанного. */
@Composable
private fun MainNavBar(current: String, badges: Map<String, Int>, onSelect: (String) -> Unit) {
    // Theme colours for the glass fill, border and muted icons.
    val c = AppTheme.colors
    // The gradient fill and the 1 dp border use the same `glassShape`, so the outline follows the
    // rounded background. The inner vertical padding is applied after them, inside the border.
    Row(
        Modifier
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(c.glassNavFillTop, c.glassNavFill)), glassShape)
            .border(1.dp, c.glassBorder, glassShape)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // One column per entry of `MAIN_SECTIONS`, in list order.
        MAIN_SECTIONS.forEach { section ->
            val selected = section.screen == current
            // The current section is tinted `blue800` and the others use the muted icon colour;
            // the label below reuses the same tint.
            val tint = if (selected) blue800 else c.iconMuted
            // A section missing from `badges` counts as 0, for example "feed".
            val count = badges[section.screen] ?: 0
            // The whole column, icon and label together, is the tap target. Tapping the current
            // section calls `onSelect` with the name that is already showing.
            Column(
                Modifier.clickable { onSelect(section.screen) }.padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A count of 0 draws no badge at all; a count of 12 draws "12".
                BadgedBox(badge = { if (count > 0) Badge { Text(count.toString()) } }) {
                    // The icon has no content description; the label text below names the section.
                    Icon(section.icon, contentDescription = null, tint = tint)
                }
                // The label uses the same tint as the icon, so the selected section is marked
                // twice.
                Text(section.label, color = tint, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
