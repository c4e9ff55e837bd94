/*
 * Drives MainActivity through voice messages, video circles, attachments and group-chat
 * administration, then checks the result through Api, often as the affected user via asUser. The
 * navigation helpers build on each other: openMessages signs in and opens the messages tab,
 * openChat opens one conversation from that list, and openCouncil opens the COUNCIL group. The
 * record helper presses a button, advances the compose clock and fills the file the recorder
 * created with VOICE or CIRCLE before releasing. served then downloads the stored attachment so
 * its bytes can be compared. The companion's fixed ids are compared with what Api returns, so they
 * must match the portal's accounts and chat.
 */
package ru.welberen.mobile

import android.Manifest
import android.app.Application
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.welberen.mobile.PortalRule.Companion.DMITRY
import ru.welberen.mobile.PortalRule.Companion.DMITRY_PASSWORD
import ru.welberen.mobile.PortalRule.Companion.IVAN
import ru.welberen.mobile.PortalRule.Companion.IVAN_PASSWORD
import ru.welberen.mobile.PortalRule.Companion.MARIA
import ru.welberen.mobile.PortalRule.Companion.MARIA_PASSWORD
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatMemberRole
import ru.welberen.mobile.data.ChatMessage

/**
 * Voice messages, video circles and group chat administration through MainActivity against the stand-in.
 * The microphone and camera are absent: the app's own recorder runs, and the test leaves the file it would
 * have written (and, for a circle, registers a front camera and creates the preview's surface).
 */
class ChatAdminTest : AppTest() {
    /**
     * Clicks the first "Сообщения" node and waits for "Избранное", so the chat list has loaded
     * before callers look for a chat title.
     */
    private fun openMessages(email: String = IVAN, password: String = IVAN_PASSWORD): ActivityScenario<MainActivity> =
        launchSignedIn(email, password).also {
            compose.onAllNodes(hasText("Сообщения"))[0].performClick()
            waitFor("Избранное")
        }

    /**
     * Opens the first node showing title and waits for the text "Сообщение" before returning the
     * scenario.
     */
    private fun openChat(title: String, email: String = IVAN, password: String = IVAN_PASSWORD) = openMessages(email, password).also {
        waitFor(title).performClick()
        waitFor("Сообщение")
    }

    /**
     * Also waits for "Участники", which several tests click next to open the member list.
     */
    private fun openCouncil(email: String = IVAN, password: String = IVAN_PASSWORD) = openChat(COUNCIL, email, password).also {
        waitFor("Участники")
    }

    /**
     * Reads the conversation from MARIA's side, so assertions see what the server stored rather
     * than what IVAN's screen shows; first is the message list from the returned pair.
     */
    private fun mariasHistory(): List<ChatMessage> = asUser(MARIA, MARIA_PASSWORD) { Api.getMessagesBetweenUsers(MARIA_ID, IVAN_ID).first }

    /**
     * Grants go through the shadow Application, so the app's permission checks pass under
     * Robolectric.
     */
    private fun grant(vararg permissions: String) = shadowOf(rule.context as Application).grantPermissions(*permissions)

    /** Holds the record button for [millis] of the compose clock, leaving [bytes] where the recorder writes, then slides by [slideX] and lets go. */
    private fun record(button: String, prefix: String, bytes: ByteArray, millis: Long, slideX: Float = 0f): File {
        // Presses without lifting. Advancing mainClock by millis sets how long the hold lasts in
        // the app's timing: 4_000 in aVoiceMessageIsRecordedAndSent ends up shown as 0:03.
        compose.onNodeWithContentDescription(button).performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(millis)
        // Seeing "Запись" means recording has started, so the recorder's file exists by the next
        // step.
        waitFor("Запись", substring = true)
        // single() fails the test unless exactly one file with this prefix is in the cache.
        val file = rule.context.cacheDir.listFiles { f -> f.name.startsWith(prefix) }!!.single()
        // No microphone or camera writes anything here, so the test puts known bytes in the file;
        // the server must later serve them back unchanged.
        file.writeBytes(bytes)
        compose.onNodeWithContentDescription(button).performTouchInput {
            // A leftward slide, as the -600 px in aCancelledRecordingSendsNothing, leads to
            // nothing being sent there.
            if (slideX != 0f) moveBy(Offset(slideX, 0f))
            up()
        }
        // Returned so tests can check the app deleted the file after sending or cancelling.
        return file
    }

    /**
     * Fetches the URL with a new OkHttpClient, outside the app's session; use closes the response
     * after its bytes are read.
     */
    private fun served(url: String): ByteArray =
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /**
     * Files under filesDir that the Api upload calls take as if a user had picked them.
     */
    private fun tempFile(suffix: String, bytes: ByteArray) =
        File.createTempFile("test_", suffix, rule.context.filesDir).apply { writeBytes(bytes) }

    /**
     * True while any dialog node is in the semantics tree; used to wait for the full-screen view
     * to open and close.
     */
    private fun dialogShown() = compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty()

    /**
     * After a 4 s hold the bubble shows 0:03, and the server holds a voice message of duration 3
     * whose only attachment matches VOICE byte for byte. The local file is gone afterwards.
     */
    @Test
    fun aVoiceMessageIsRecordedAndSent() {
        grant(Manifest.permission.RECORD_AUDIO)
        openChat("Мария Смирнова")
        val file = record("Записать голосовое", "voice_", VOICE, 4_000)
        waitFor("🎤 0:03")
        val sent = mariasHistory().last()
        assertTrue(sent.isVoice)
        assertEquals(3, sent.voiceDuration)
        assertTrue(VOICE.contentEquals(served(sent.attachmentUrls.single())))
        assertFalse(file.exists())
    }

    /**
     * The slide cancels the recording. The history stays at 3 messages, its size before the test,
     * so any sent message would raise the count; the file is deleted as well.
     */
    @Test
    fun aCancelledRecordingSendsNothing() {
        grant(Manifest.permission.RECORD_AUDIO)
        openChat("Мария Смирнова")
        val file = record("Записать голосовое", "voice_", VOICE, 2_000, slideX = -600f)
        waitUntilGone("Запись", substring = true)
        assertEquals(3, mariasHistory().size)
        assertFalse(file.exists())
    }

    /**
     * A 62 s hold is stored with a duration of 60 and shown as 1:00, and the uploaded bytes still
     * equal CIRCLE.
     */
    @Test
    fun aCircleOverSixtySecondsIsCutToSixty() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // Registers camera 0 as front-facing so the app finds a front camera under Robolectric.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val scenario = openChat("Мария Смирнова")
        // A tap switches the button to circles and shows the front camera's preview.
        compose.onNodeWithContentDescription("Записать голосовое").performClick()
        compose.onNodeWithContentDescription("Записать кружок").assertExists()
        // The preview SurfaceView's fake holder does not create its surface by itself, so the test
        // calls surfaceCreated on each registered callback to let the preview start.
        scenario.onActivity { activity ->
            val preview = views(activity.window.decorView).filterIsInstance<SurfaceView>().single()
            val holder = shadowOf(preview).fakeSurfaceHolder
            holder.callbacks.forEach { it.surfaceCreated(holder) }
        }
        record("Записать кружок", "circle_", CIRCLE, 62_000)
        waitFor("1:00")
        val sent = mariasHistory().last()
        assertTrue(sent.isVideoCircle)
        assertEquals(60, sent.voiceDuration)
        assertTrue(CIRCLE.contentEquals(served(sent.attachmentUrls.single())))
    }

    /**
     * MARIA sends a 7 s voice message and a 12 s circle through Api. IVAN's screen must show both
     * durations, play the voice, and open the circle's URL in a VideoView.
     */
    @Test
    fun aVoiceMessageAndACirclePlay() {
        asUser(MARIA, MARIA_PASSWORD) {
            Api.sendVoiceMessage(IVAN_ID, tempFile(".m4a", VOICE), "audio/mp4", 7)
            Api.sendVideoCircle(IVAN_ID, tempFile(".mp4", CIRCLE), "video/mp4", 12)
        }
        val (voice, circle) = mariasHistory().takeLast(2).map { it.attachmentUrls.single() }
        // The player's side of the device: the stand-in's file plays for 7 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), ShadowMediaPlayer.MediaInfo(7_000, 0))
        val scenario = openChat("Мария Смирнова")
        waitFor("🎤 0:07")
        compose.onNodeWithContentDescription("Слушать").performClick()
        // The button's description turning into "Пауза" shows playback has started.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Пауза")).fetchSemanticsNodes().isNotEmpty() }
        waitFor("0:12")
        compose.onNodeWithContentDescription("Видеокружок").performClick()
        compose.waitForIdle()
        // Tapping the circle must put exactly one VideoView in the window, set to the circle's
        // attachment URL.
        scenario.onActivity { activity ->
            val video = views(activity.window.decorView).filterIsInstance<VideoView>().single()
            assertEquals(circle, shadowOf(video).videoURIString)
        }
    }

    /**
     * MARIA uploads an image and sends the returned URLs as the message's attachment argument.
     * Tapping "Вложение" must open a dialog, and the "Закрыть" inside that dialog must close it.
     */
    @Test
    fun anAttachmentOpensFullScreen() {
        asUser(MARIA, MARIA_PASSWORD) {
            val urls = Api.uploadMessageAttachments(listOf("image/png" to tempFile(".png", byteArrayOf(1, 2, 3))))
            Api.sendDirectMessage(IVAN_ID, "📷 Фото", urls.toString())
        }
        openChat("Мария Смирнова")
        waitFor("📷 Фото")
        compose.onNodeWithContentDescription("Вложение").performClick()
        compose.waitUntil(15_000, ::dialogShown)
        compose.onNode(hasContentDescription("Закрыть") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(15_000) { !dialogShown() }
    }

    /**
     * A group named "Субботник" with OLGA shows 2 members and the owner role. Back in the list it
     * appears, and OLGA's chat list holds exactly this one title.
     */
    @Test
    fun aGroupChatIsCreatedFromFriendsAndOpens() {
        openMessages()
        compose.onNodeWithContentDescription("Новый чат").performClick()
        field("Название чата").performTextInput("Субботник")
        waitFor("Ольга Васильева").performClick()
        compose.onNodeWithText("Создать").performClick()
        waitFor("Участников: 2 · Владелец")
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor("Субботник")
        assertEquals(listOf("Субботник"), asUser(PortalRule.OLGA, PortalRule.OLGA_PASSWORD) { Api.getMyChats().map { it.title } })
    }

    @Test
    fun groupSettingsAreSaved() {
        // Sets the chat up through Api as IVAN first, so the settings screen opens without a
        // description.
        asUser(IVAN, IVAN_PASSWORD) { Api.updateChat(COUNCIL_ID, null, "") }
        openCouncil()
        compose.onNodeWithText("Настройки").performClick()
        field("Название").performTextReplacement("Совет ТОС «Заречье» — 2025")
        compose.onNodeWithText("Сохранить").performClick()
        waitUntilGone("Настройки чата")
        // After a title-only save, the chat without a description opens its settings with an empty field, not "null".
        compose.onNodeWithText("Настройки").performClick()
        waitFor("Настройки чата")
        // No text containing "null" may show anywhere on screen.
        assertEquals(0, count("null", substring = true))
        field("Описание").performTextReplacement("Рабочий чат совета и актива")
        // Tapping the label turns allowAddMembers off; the later assertion checks the other
        // permissions stayed on.
        compose.onNodeWithText("Участники могут добавлять участников").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        waitUntilGone("Настройки чата")
        waitFor("Совет ТОС «Заречье» — 2025")
        // Runs with the app's own signed-in session, which asUser restores after each use.
        val info = Api.getGroupChat(COUNCIL_ID)
        assertEquals("Рабочий чат совета и актива", info.description)
        assertFalse(info.settings.allowAddMembers)
        assertTrue(info.settings.allowSendMessages && info.settings.allowSendMedia && info.settings.allowEditMessages)
    }

    @Test
    fun membersArePromotedDemotedAndAdded() {
        openCouncil()
        compose.onNodeWithText("Участники").performClick()
        waitFor("Дмитрий Соколов")
        // Maria is an admin, Dmitry a member; the owner's row has no actions.
        waitFor("Сделать админом").performClick()
        compose.waitUntil(15_000) { count("Снять админа") == 2 }
        compose.onAllNodes(hasText("Снять админа"))[0].performClick()
        compose.waitUntil(15_000) { count("Снять админа") == 1 && count("Сделать админом") == 1 }
        assertEquals(
            mapOf(IVAN_ID to ChatMemberRole.OWNER, MARIA_ID to ChatMemberRole.MEMBER, DMITRY_ID to ChatMemberRole.ADMIN),
            Api.getChatMembers(COUNCIL_ID).associate { it.userId to it.role },
        )
        // Adding OLGA raises the count from 3 to 4.
        compose.onNodeWithText("Добавить").performClick()
        waitFor("Ольга Васильева").performClick()
        compose.onNodeWithText("Добавить (1)").performClick()
        waitFor("Участники: 4")
        waitFor("Ольга Васильева")
    }

    @Test
    fun aMemberIsRemovedAfterConfirmationAndNoLongerSeesTheChat() {
        openCouncil()
        compose.onNodeWithText("Участники").performClick()
        waitFor("Дмитрий Соколов")
        // Rows go owner, Maria, Dmitry: the second «Исключить» is Dmitry's.
        compose.onAllNodes(hasText("Исключить"))[1].performClick()
        waitFor("Исключить из чата: Дмитрий Соколов?")
        // Limits the match to the dialog, since the rows' own buttons carry the same "Исключить"
        // text.
        compose.onNode(hasText("Исключить") and hasAnyAncestor(isDialog())).performClick()
        waitUntilGone("Дмитрий Соколов")
        waitFor("Участники: 2")
        asUser(DMITRY, DMITRY_PASSWORD) {
            assertTrue(Api.getMyChats().none { it.id == COUNCIL_ID })
            // The removed member can no longer read the chat: the call must fail.
            assertTrue(runCatching { Api.getChatMessages(COUNCIL_ID) }.isFailure)
        }
    }

    /**
     * As DMITRY, a plain member of the 3, none of the settings, delete or member-role actions
     * appear.
     */
    @Test
    fun aPlainMemberIsOfferedNoAdminActions() {
        openCouncil(DMITRY, DMITRY_PASSWORD)
        waitFor("Участников: 3 · Участник")
        assertEquals(0, count("Настройки") + count("Удалить чат"))
        compose.onNodeWithText("Участники").performClick()
        waitFor("Мария Смирнова")
        assertEquals(0, count("Сделать админом") + count("Снять админа") + count("Исключить"))
    }

    /**
     * DMITRY leaves from the chat screen and lands back on the list without COUNCIL; the owner
     * then sees 2 members.
     */
    @Test
    fun leavingAGroupChatTakesItOffMyList() {
        openCouncil(DMITRY, DMITRY_PASSWORD)
        compose.onNodeWithText("Покинуть").performClick()
        waitFor("Избранное")
        waitFor("Иван Петров")
        waitUntilGone(COUNCIL)
        assertEquals(2, asUser(IVAN, IVAN_PASSWORD) { Api.getChatMembers(COUNCIL_ID).size })
    }

    /**
     * The owner's delete takes COUNCIL off his list and leaves MARIA with no chats at all.
     */
    @Test
    fun theOwnerDeletesAGroupChat() {
        openCouncil()
        compose.onNodeWithText("Удалить чат").performClick()
        waitFor("Избранное")
        waitUntilGone(COUNCIL)
        assertTrue(asUser(MARIA, MARIA_PASSWORD) { Api.getMyChats() }.isEmpty())
    }

    /**
     * Lists a view and all its descendants, parent before children, so tests can find the
     * SurfaceView and VideoView inside the activity's window.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * The ids must equal those Api returns for these accounts and chat. VOICE and CIRCLE are fixed
     * bytes that the server must store and serve back unchanged.
     */
    private companion object {
        const val IVAN_ID = "1956115e-302b-450c-8002-d3f91969d8f9"
        const val MARIA_ID = "d38a11a1-8526-4702-ac57-62e1fdb3fa30"
        const val DMITRY_ID = "1fbe2548-1e0f-4234-809f-7b5d66727ada"
        const val COUNCIL_ID = "6d177021-6ca7-4403-a8e3-0101046f1b21"
        const val COUNCIL = "Совет ТОС «Заречье»"
        val VOICE = byteArrayOf(0, 0, 0, 0x18, 0x66, 0x74, 0x79, 0x70, 0x4D, 0x34, 0x41, 0x20)
        val CIRCLE = byteArrayOf(0, 0, 0, 0x18, 0x66, 0x74, 0x79, 0x70, 0x69, 0x73, 0x6F, 0x6D)
    }
}
