/*
 * Drives the chat list and the chats in MainActivity as the IVAN account, then checks what reached
 * the portal by calling Api as another account through asUser. Most tests follow one path:
 * openMessages signs in and opens the chat list, openChat taps a row and waits for its last
 * message, and the test then clicks and types in Compose before reading the dialog back
 * (mariasHistory) or the unread counts. The ids in the companion must match the portal's seeded
 * data, which rule.portal serves anew for each test. The notification test also runs
 * RealtimePushService and the main looper itself, because the activity is stopped and the compose
 * rule then leaves the looper alone.
 */
package ru.welberen.mobile

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.RemoteInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.io.ByteArrayInputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.welberen.mobile.PortalRule.Companion.DMITRY
import ru.welberen.mobile.PortalRule.Companion.DMITRY_PASSWORD
import ru.welberen.mobile.PortalRule.Companion.IVAN
import ru.welberen.mobile.PortalRule.Companion.IVAN_PASSWORD
import ru.welberen.mobile.PortalRule.Companion.MARIA
import ru.welberen.mobile.PortalRule.Companion.MARIA_PASSWORD
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.StickerContent
import ru.welberen.mobile.push.RealtimePushService

/** The chat list and chats through MainActivity against the stand-in; the other side writes through the app's own Api. */
class MessagesTest : AppTest() {
    /**
     * Takes the first node labelled "Сообщения" because the label can match more than one node.
     * The "Избранное" row is the sign that the chat list is drawn, and every other opener builds
     * on this one.
     */
    private fun openMessages(): ActivityScenario<MainActivity> = launchSignedIn(IVAN, IVAN_PASSWORD).also {
        compose.onAllNodes(hasText("Сообщения"))[0].performClick()
        waitFor("Избранное")
    }

    /**
     * Waiting for lastMessage means callers start with the history already loaded, not just the
     * header.
     */
    private fun openChat(title: String, lastMessage: String): ActivityScenario<MainActivity> = openMessages().also {
        waitFor(title).performClick()
        waitFor(lastMessage)
    }

    /**
     * M3 is the newest message in this dialog, so seeing it proves the chat opened.
     */
    private fun openChatWithMaria() = openChat("Мария Смирнова", M3)

    /**
     * Reads the dialog from MARIA's side and keeps the first component of the result, a message
     * list that callers index with last() and first.
     */
    private fun mariasHistory() = asUser(MARIA, MARIA_PASSWORD) { Api.getMessagesBetweenUsers(MARIA_ID, IVAN_ID).first }

    @Test
    fun theChatListShowsSavedDialogsAndGroupsWithUnreadCountsAndOpensChatsAndContacts() {
        openMessages()
        waitFor(M3)
        waitFor("Совет ТОС «Заречье»")
        waitFor("Дмитрий Соколов")
        // One unread in Maria's dialog and one in the group; the section badge adds them up.
        compose.waitUntil(15_000) { count("1") == 2 && count("2") == 1 }
        // Gives the top edge, in root coordinates, of the first node with that text; the three
        // comparisons fix the order favourites, group, Maria's dialog, Dmitry's dialog.
        val top = { text: String -> compose.onAllNodes(hasText(text))[0].fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Избранное") < top("Совет ТОС «Заречье»"))
        assertTrue(top("Совет ТОС «Заречье»") < top("Мария Смирнова"))
        assertTrue(top("Мария Смирнова") < top("Дмитрий Соколов"))

        // Opening Dmitry's dialog and going back checks that the list survives the round trip;
        // tapping "Контакты" then leaves the list, which the disappearing "Избранное" row proves.
        waitFor("Дмитрий Соколов").performClick()
        waitFor("Да, вечером пришлю.")
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithContentDescription("Контакты").performClick()
        waitUntilGone("Избранное")
    }

    @Test
    fun searchFindsAMessageAndOpensItsChat() {
        openMessages()
        field("Поиск сообщений").performTextInput("протокол")
        // The search waits 320 ms after the last keystroke.
        compose.mainClock.advanceTimeBy(400)
        // Dmitry's row drops out because none of his messages contain "протокол", while M3 does.
        waitUntilGone("Дмитрий Соколов")
        waitFor(M3)
        waitFor("Мария Смирнова").performClick()
        waitFor("Добрый день! Буду обязательно.")
    }

    @Test
    fun openingADialogShowsItsHistoryAndThePeerOnlineAndReadsIt() {
        // The ping as MARIA before the chat opens is what lets the header show her as "в сети".
        asUser(MARIA, MARIA_PASSWORD) { Api.ping() }
        openChatWithMaria()
        waitFor("20 января")
        waitFor("Иван, добрый день! Собрание ТОС в субботу в 11:00.")
        waitFor("в сети")
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor("Избранное")
        // Only the group's unread is left, in its row and in the section badge.
        waitUntilGone("2")
        compose.waitUntil(15_000) { count("1") == 2 }
        // The server agrees: only the group keeps an unread, and Maria's dialog is absent from the
        // map rather than present with zero.
        assertEquals(mapOf(COUNCIL_ID to 1), Api.unreadCountsForUser(IVAN_ID))
    }

    @Test
    fun readingAGroupChatZeroesItsUnreadCount() {
        openChat("Совет ТОС «Заречье»", "Отлично, посмотрю сегодня.")
        // Waits for the server-side read first, so the list check below does not race the read
        // call.
        compose.waitUntil(15_000) { COUNCIL_ID !in Api.unreadCountsForUser(IVAN_ID) }
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor("Избранное")
        // Worked counts: before, Maria 1, group 1, badge 2; after reading the group, Maria 1 and
        // badge 1, so two "1" nodes and no "2".
        compose.waitUntil(15_000) { count("1") == 2 && count("2") == 0 }
    }

    @Test
    fun aTextReplyIsSentToTheDialog() {
        openChatWithMaria()
        // Tapping a message opens its action menu; "Ответить" puts a "Ответ: …" preview above the
        // composer, which must disappear once the message is sent.
        waitFor(M3).performClick()
        waitFor("Ответить").performClick()
        waitFor("Ответ: $M3")
        field("Сообщение").performTextInput("Конечно, захвачу")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitFor("Конечно, захвачу")
        waitUntilGone("Ответ: $M3")
        val sent = mariasHistory().last()
        assertEquals("Конечно, захвачу", sent.content)
        // The server keeps the reply link as the id of the quoted message, not its text.
        assertEquals(M3_ID, sent.replyToId)
    }

    @Test
    fun shortMessagesReadBackAsTheirText() {
        openChatWithMaria()
        // Their base64 has no padding, "+" or "/": 8 characters, and 20 for 15 bytes.
        for (text in listOf("Нет", "Hello, world!!!")) {
            field("Сообщение").performTextInput(text)
            compose.onNodeWithContentDescription("Отправить").performClick()
            waitFor(text)
        }
        // Both drafts are stored with exactly the text that was typed, as the last two messages of
        // the dialog.
        assertEquals(listOf("Нет", "Hello, world!!!"), mariasHistory().takeLast(2).map { it.content })
    }

    @Test
    fun anEmptyMessageIsNotSent() {
        openChatWithMaria()
        // Send stays disabled both for an empty draft and for one of only spaces, and the history
        // keeps its 3 seeded messages.
        compose.onNodeWithContentDescription("Отправить").assertIsNotEnabled()
        field("Сообщение").performTextInput("   ")
        compose.onNodeWithContentDescription("Отправить").assertIsNotEnabled()
        assertEquals(3, mariasHistory().size)
    }

    @Test
    fun aStickerAndAnEmojiAreSentToTheGroupChat() {
        openChat("Совет ТОС «Заречье»", "Отлично, посмотрю сегодня.")
        compose.onNodeWithContentDescription("Смайлы и стикеры").performClick()
        waitFor("Стикеры").performClick()
        // A sticker is sent as soon as it is tapped, so the test waits for a "Стикер" node; the
        // emoji below only goes into the draft and needs "Закрыть" and "Отправить".
        compose.onNodeWithContentDescription("😂").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Стикер").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Смайлы и стикеры").performClick()
        waitFor("Смайлы").performClick()
        waitFor("😎").performClick()
        compose.onNodeWithText("Закрыть").performClick()
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitFor("😎")
        val sent = asUser(MARIA, MARIA_PASSWORD) { Api.getChatMessages(COUNCIL_ID) }.takeLast(2).map { it.content }
        // On the server the sticker's content is its GIF URL passed through StickerContent.encode,
        // followed by the plain emoji.
        assertEquals(listOf(StickerContent.encode("https://fonts.gstatic.com/s/e/notoemoji/latest/1f602/512.gif"), "😎"), sent)
    }

    @Test
    fun aPickedPhotoIsUploadedAndSent() {
        val scenario = openChatWithMaria()
        val photo = Uri.parse("content://media/external/images/media/42")
        val bytes = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 1, 2, 3)
        // Registers the bytes for the content Uri in the shadow resolver so the app can read the
        // picked file.
        scenario.onActivity { shadowOf(it.contentResolver).registerInputStream(photo, ByteArrayInputStream(bytes)) }
        compose.onNodeWithContentDescription("Фото").performClick()
        // answerPicker returns the chosen Uri to the app and hands back the intent the app
        // started, which must be a GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, answerPicker(scenario, Intent().setData(photo)).action)
        waitFor("📷 Фото")
        val sent = mariasHistory().last()
        assertEquals("📷 Фото", sent.content)
        // The message carries exactly one attachment URL; the bytes fetched from it must equal the
        // bytes that were picked.
        val url = sent.attachmentUrls.single()
        val served = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertTrue(bytes.contentEquals(served))
    }

    @Test
    fun anOwnMessageIsEdited() {
        openChatWithMaria()
        // "Добрый день! Буду обязательно." is IVAN's own message (M2_ID), so its menu offers
        // "Изменить".
        waitFor("Добрый день! Буду обязательно.").performClick()
        waitFor("Изменить").performClick()
        field("Сообщение").performTextReplacement("Добрый день! Буду к 11:00.")
        compose.onNodeWithText("Сохранить").performClick()
        waitFor("Добрый день! Буду к 11:00.")
        waitFor("изменено", substring = true)
        val edited = mariasHistory().first { it.id == M2_ID }
        assertEquals("Добрый день! Буду к 11:00.", edited.content)
        // An edit keeps the message id, replaces its content and sets editedAt, which the UI marks
        // with "изменено".
        assertTrue(edited.editedAt != null)
    }

    @Test
    fun editingAnothersMessageIsNotOffered() {
        openChatWithMaria()
        // M3 comes from MARIA: once the menu is open ("Ответить" is shown), it must have no
        // "Изменить" item.
        waitFor(M3).performClick()
        waitFor("Ответить")
        assertEquals(0, count("Изменить"))
    }

    @Test
    fun aReactionIsToggledAndWhoReactedIsShown() {
        openChatWithMaria()
        waitFor(M3).performClick()
        // Tapping 👍 in M3's menu adds IVAN's reaction; the chip shows the count and the server
        // maps the emoji to the ids of the users who reacted.
        waitFor("👍").performClick()
        waitFor("👍 1")
        assertEquals(mapOf("👍" to listOf(IVAN_ID)), mariasHistory().first { it.id == M3_ID }.reactions)
        // M2 already carries a ❤️ from MARIA, which "Кто отреагировал" lists by her name.
        waitFor("Добрый день! Буду обязательно.").performClick()
        waitFor("Кто отреагировал").performClick()
        waitFor("❤️  Мария Смирнова")
    }

    @Test
    fun selectedMessagesAreForwarded() {
        openChatWithMaria()
        // A long click starts selection mode; after that, plain taps add messages to the
        // selection.
        waitFor(M3).performTouchInput { longClick() }
        waitFor("Выбрано: 1")
        waitFor("Добрый день! Буду обязательно.").performClick()
        waitFor("Выбрано: 2")
        compose.onNodeWithText("Переслать").performClick()
        waitFor("Дмитрий Соколов").performClick()
        waitFor("Переслано: 2")
        val received = asUser(DMITRY, DMITRY_PASSWORD) { Api.getMessagesBetweenUsers(DMITRY_ID, IVAN_ID).first }.takeLast(2)
        // Compared as a set because the test does not rely on the order in which the two forwards
        // arrive; each must be flagged isForwarded.
        assertEquals(setOf(M3, "Добрый день! Буду обязательно."), received.map { it.content }.toSet())
        assertTrue(received.all { it.isForwarded })
    }

    @Test
    fun noMoreThanTwentyMessagesCanBeSelectedForForwarding() {
        // 21 messages, one more than the limit, so the last tap must be refused.
        asUser(MARIA, MARIA_PASSWORD) { repeat(21) { Api.sendDirectMessage(IVAN_ID, "Сообщение ${it + 1}") } }
        openChat("Мария Смирнова", "Сообщение 21")
        for (i in 1..21) {
            // Scrolls each message into view before touching it, since 21 messages do not all fit
            // on screen.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Сообщение $i"))
            val message = compose.onNodeWithText("Сообщение $i")
            // The first message is long-clicked to start selection and messages 2 to 21 are
            // tapped; the 21st brings the warning and the count stays at 20.
            if (i == 1) message.performTouchInput { longClick() } else message.performClick()
        }
        waitFor("Можно выбрать не больше 20 сообщений")
        waitFor("Выбрано: 20")
    }

    @Test
    fun typingIsSentWhileTheDraftChanges() {
        openChatWithMaria()
        field("Сообщение").performTextInput("Пишу ответ")
        // rule.portal.typing reports which users are typing in the dialog with the given id.
        compose.waitUntil(15_000) { IVAN_ID in rule.portal.typing(DM_IVAN_MARIA) }
        field("Сообщение").performTextClearance()
        compose.waitUntil(15_000) {
            // Idles the main looper on each check so the app's posted work, which reports that
            // typing stopped, gets to run.
            shadowOf(Looper.getMainLooper()).idle()
            IVAN_ID !in rule.portal.typing(DM_IVAN_MARIA)
        }
    }

    @Test
    fun anotherUsersMessageUpdatesTheListAndBadgeAndArrivesInTheOpenChat() {
        openMessages()
        // The badge comes from the realtime connection, so the subscriptions stand.
        waitFor("2")
        // A new message from MARIA changes the row preview and raises the badge from 2 to 3,
        // carried by the realtime connection alone.
        asUser(MARIA, MARIA_PASSWORD) { Api.sendDirectMessage(IVAN_ID, "Вы получили документы?") }
        waitFor("Вы получили документы?")
        waitFor("3")
        waitFor("Мария Смирнова").performClick()
        waitFor(M3)
        // With the chat open, a further message appears in it without a reload.
        asUser(MARIA, MARIA_PASSWORD) { Api.sendDirectMessage(IVAN_ID, "Жду ответа") }
        waitFor("Жду ответа")
    }

    @Test
    fun aGroupChatShowsItsMemberCountAndMyRole() {
        openChat("Совет ТОС «Заречье»", "Отлично, посмотрю сегодня.")
        // The group header joins the member count and IVAN's role in this group.
        waitFor("Участников: 3 · Владелец")
    }

    @Test
    fun aMessageInTheBackgroundIsNotifiedAndItsActionsReplyMarkReadAndOpenTheChat() {
        val app = shadowOf(rule.context as Application)
        // Granted up front so that the service's notification can be posted.
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scenario = launchSignedIn(IVAN, IVAN_PASSWORD)
        // The app asked for its fallback push service; the test plays the system starting it.
        val service = Robolectric.buildService(RealtimePushService::class.java, app.nextStartedService).create().startCommand(0, 1)
        try {
            // Stopping the activity puts the app in the background, where messages turn into tray
            // notifications instead of updating the screen.
            scenario.moveToState(Lifecycle.State.CREATED)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // The process lifecycle is one per JVM and follows only the first test's application: the
            // test moves it to the background too.
            (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
            val manager = shadowOf(rule.context.getSystemService(NotificationManager::class.java))
            var notified: Notification? = null
            // The service subscribes once its socket is up, so the message goes again until the tray shows it.
            repeat(5) {
                if (notified == null) {
                    asUser(MARIA, MARIA_PASSWORD) { Api.sendDirectMessage(IVAN_ID, "Я подожду") }
                    inTheBackground(3_000) {
                        notified = manager.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "Мария Смирнова" }
                        notified != null
                    }
                }
            }
            val posted = checkNotNull(notified)
            // Relies on the notification's actions coming in this order: reply first, mark as read
            // second.
            val (reply, markRead) = posted.actions
            val answer = Intent()
            // Builds the fill-in intent the system would send when the user types a reply under
            // the key "reply_text".
            RemoteInput.addResultsToIntent(
                arrayOf(RemoteInput.Builder("reply_text").build()), answer,
                Bundle().apply { putCharSequence("reply_text", "Да, дома") },
            )
            reply.actionIntent.send(rule.context, 0, answer)
            check(inTheBackground { Api.getMessagesBetweenUsers(IVAN_ID, MARIA_ID).first.any { it.content == "Да, дома" } })

            // At least 2 unread: the seeded one plus one or more copies of "Я подожду" sent by the
            // loop above.
            assertTrue((Api.unreadCountsForUser(IVAN_ID)[DM_IVAN_MARIA] ?: 0) >= 2)
            markRead.actionIntent.send()
            check(inTheBackground { DM_IVAN_MARIA !in Api.unreadCountsForUser(IVAN_ID) })

            // Clears earlier starts so that nextStartedActivity is the one launched by the
            // notification tap.
            app.clearNextStartedActivities()
            posted.contentIntent.send()
            val tap = app.nextStartedActivity
            scenario.moveToState(Lifecycle.State.RESUMED)
            // The tapped intent is delivered to the resumed activity as a new intent, which opens
            // the chat with both new messages.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
            waitFor("Я подожду")
            waitFor("Да, дома")
        } finally {
            // Destroys the service even when an assertion fails, so it does not stay connected
            // into the next test.
            service.destroy()
        }
    }

    /** Waits for [condition] running the main looper, which the compose rule leaves alone while no activity is started. */
    private fun inTheBackground(millis: Long = 15_000, condition: () -> Boolean): Boolean {
        // The condition is checked before any idling, so one that already holds returns true at
        // once; otherwise it is polled every 50 ms and the call returns false once millis have
        // passed.
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return true
    }

    /**
     * These ids must match the portal's seeded data; DM_IVAN_MARIA is the dialog id built as "DM_"
     * followed by IVAN_ID and MARIA_ID in that order.
     */
    private companion object {
        const val IVAN_ID = "1956115e-302b-450c-8002-d3f91969d8f9"
        const val MARIA_ID = "d38a11a1-8526-4702-ac57-62e1fdb3fa30"
        const val DMITRY_ID = "1fbe2548-1e0f-4234-809f-7b5d66727ada"
        const val COUNCIL_ID = "6d177021-6ca7-4403-a8e3-0101046f1b21"
        const val DM_IVAN_MARIA = "DM_${IVAN_ID}_${MARIA_ID}"
        const val M2_ID = "646a3a96-e272-4da3-a20d-faa298a05fdd"
        const val M3_ID = "9ace0222-0af9-4f7a-8dc3-07511406887e"
        const val M3 = "Захватите, пожалуйста, протокол прошлого собрания."
    }
}
