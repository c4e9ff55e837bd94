/*
 * Drives the story strip above the feed and the full-screen viewer, and checks both what the strip
 * marks and what the portal records for views, reactions, replies, deletions, new stories and live
 * broadcasts. The viewer's timer runs on the Compose test clock. openStories stops auto-advance,
 * step moves the clock one frame per poll, and closedViewer hands it back, so any new test that
 * opens the viewer must end through closedViewer or the clock stays manual. Strip entries are
 * found by their exact content description, which holds the author, a live marker and a suffix for
 * unseen stories. Server results are read through Api, directly or as MARIA inside asUser, and
 * compared with the ids in the companion object.
 */
package ru.welberen.mobile

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.welberen.mobile.PortalRule.Companion.IVAN
import ru.welberen.mobile.PortalRule.Companion.IVAN_PASSWORD
import ru.welberen.mobile.PortalRule.Companion.MARIA
import ru.welberen.mobile.PortalRule.Companion.MARIA_PASSWORD
import ru.welberen.mobile.data.Api

/** Stories and live broadcasts from the feed's story strip: MainActivity against the stand-in, as Ivan. */
class StoriesTest : AppTest() {
    @Test
    fun theStripShowsEachAuthorOnceWithTheUnseenAndLiveMarked() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        expandStrip()
        // Maria's two stories make one entry.
        listOf("Прямой эфир Алексей", "История Мария, есть новые", "История Дмитрий, есть новые", "История Ольга", "История Иван")
            .forEach { waitForDescription(it) }
        // Only one node's description contains the name, even though that author has two stories.
        assertEquals(1, compose.onAllNodes(hasContentDescription("Мария", substring = true)).fetchSemanticsNodes().size)
    }

    @Test
    fun theViewerAdvancesClosesAndMarksWhatWasShownViewed() {
        val app = launchSignedIn(IVAN, IVAN_PASSWORD)
        openStories("История Мария, есть новые")
        // Polls frame by frame until the first story's caption is drawn.
        step { count(SNOW) > 0 }
        // A tap at 80% of the width lands in the right half, which moves to the next story.
        tapRightHalf()
        step { count(FAIR) > 0 }
        // Tapping past the last story of the author closes the viewer.
        tapRightHalf()
        closedViewer()
        // The exact description without the unseen suffix shows the strip now marks the author as
        // seen.
        waitForDescription("История Мария")
        // Queried as the owner, each of the two stories must list IVAN_ID among its viewers.
        assertTrue(asUser(MARIA, MARIA_PASSWORD) { listOf(SNOW_ID, FAIR_ID).all { id -> Api.getStoryViews(id).any { it.viewer?.id == IVAN_ID } } })
        // Dmitry's story is a video: the platform's video view plays it.
        openStories("История Дмитрий, есть новые")
        step { count("Репетиция школьного хора") > 0 }
        var hasVideo = false
        // onActivity runs on the main thread, so the result is carried out through a captured
        // variable.
        app.onActivity { hasVideo = it.window.decorView.hasVideoView() }
        assertTrue(hasVideo)
    }

    @Test
    fun aReactionIsChosenAndChanged() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        openStories("История Мария, есть новые")
        step { count(SNOW) > 0 }
        compose.onNodeWithText(LOVE).performClick()
        // Polls the server until the chosen reaction is recorded for the story.
        step { myReaction(SNOW_ID) == "LOVE" }
        compose.onNodeWithText(FIRE).performClick()
        step { myReaction(SNOW_ID) == "FIRE" }
    }

    @Test
    fun aRemovedReactionIsGoneFromTheOwnersStats() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        openStories("История Мария, есть новые")
        step { count(SNOW) > 0 }
        compose.onNodeWithText(LOVE).performClick()
        step { myReaction(SNOW_ID) == "LOVE" }
        // The second tap takes it back only once the answer is back on the main thread and drawn as chosen.
        repeat(5) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeByFrame()
        }
        compose.onNodeWithText(LOVE).performClick()
        step { myReaction(SNOW_ID) == null }
        // Read as the owner, the reactions must no longer include one by IVAN_ID.
        assertTrue(asUser(MARIA, MARIA_PASSWORD) { Api.getStoryReactions(SNOW_ID) }.none { it.user?.id == IVAN_ID })
    }

    @Test
    fun aReplyGoesToTheAuthorAsADirectMessage() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        openStories("История Мария, есть новые")
        step { count(SNOW) > 0 }
        // The reply box is the only text field in the viewer.
        compose.onNode(hasSetTextAction()).performTextInput("Красота! Где это?")
        compose.onNodeWithContentDescription("Ответить").performClick()
        closedViewer()
        step { count("Ответ отправлен") > 0 }
        // The first part of the returned pair holds the messages; its last entry is expected to be
        // the reply just sent.
        val received = asUser(MARIA, MARIA_PASSWORD) { Api.getMessagesBetweenUsers(MARIA_ID, IVAN_ID).first }
        assertEquals("Красота! Где это?", received.last().content)
    }

    @Test
    fun ownStoryShowsItsViewersAndReactionsAndIsDeleted() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        openStories("История Иван")
        step { count(GREENHOUSE) > 0 }
        compose.onNodeWithContentDescription("Статистика").performClick()
        // Waits until the stats show two views, the reaction and the viewer's name together.
        step { count("Просмотры · 2") > 0 && count(FIRE) > 0 && count("Мария Смирнова") > 0 }
        Espresso.pressBack()
        // The view count vanishing confirms back closed the stats and not the viewer.
        step { count("Просмотры · 2") == 0 }
        compose.onNodeWithContentDescription("Удалить").performClick()
        closedViewer()
        // The deleted story's id must disappear from the feed within 15 s.
        compose.waitUntil(15_000) { Api.getStoryFeed().none { it.id == GREENHOUSE_ID } }
    }

    @Test
    fun aPhotoStoryIsPublishedWithCaptionAndVisibility() {
        val app = launchSignedIn(IVAN, IVAN_PASSWORD)
        expandStrip()
        waitForDescription("Добавить историю").performClick()
        waitFor("Фото или видео").performClick()
        pickPhoto(app)
        waitFor("Новая сторис")
        field("Подпись").performTextInput("Весенний субботник")
        // This option is expected to be stored as FRIENDS_ONLY.
        compose.onNodeWithText("Только друзья").performClick()
        compose.onNodeWithText("Добавить").performClick()
        // The composer closing marks the end of publishing.
        waitUntilGone("Новая сторис")
        compose.waitUntil(15_000) { Api.getStoryFeed().any { it.caption == "Весенний субботник" } }
        val story = Api.getStoryFeed().single { it.caption == "Весенний субботник" }
        assertEquals("FRIENDS_ONLY", story.visibility)
        assertEquals(IVAN_ID, story.author?.id)
        // Maria is no friend of Ivan's.
        assertTrue(asUser(MARIA, MARIA_PASSWORD) { Api.getStoryFeed() }.none { it.id == story.id })
    }

    @Test
    fun anotherUsersLiveIsWatchedFromTheViewer() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        openStories("Прямой эфир Алексей")
        step { count("Смотреть эфир") > 0 }
        compose.onNodeWithText("Смотреть эфир").performClick()
        closedViewer()
        waitFor("Субботник в парке: присоединяйтесь")
        waitFor("Алексей Кузнецов")
        // A viewer of another user's live gets no button to end it.
        assertEquals(0, count("Завершить эфир"))
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor("Лента")
    }

    @Test
    fun ownLiveIsStartedLeftResumedAndEnded() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        expandStrip()
        waitForDescription("Добавить историю").performClick()
        waitFor("Прямой эфир").performClick()
        waitFor("Завершить эфир")
        // single() fails if the feed holds no live by IVAN or more than one.
        val live = Api.getStoryFeed().single { it.isLiveBroadcast && it.author?.id == IVAN_ID }
        compose.onNodeWithContentDescription("Назад").performClick()
        // «Добавить» goes back into the broadcast that is still on.
        expandStrip()
        waitForDescription("Прямой эфир Иван")
        // While the broadcast is on, the add button leads back into it and not to the picker.
        waitForDescription("Добавить историю").performClick()
        waitFor("Завершить эфир").performClick()
        waitFor("Лента")
        // The ended broadcast must disappear from the feed within 15 s.
        compose.waitUntil(15_000) { Api.getStoryFeed().none { it.id == live.id } }
    }

    @Test
    fun aStoryViewedOnceStaysViewedAfterReload() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        openStories("История Дмитрий, есть новые")
        step { count("Репетиция школьного хора") > 0 }
        // Closing before the timer runs out still counts the story as viewed.
        compose.onNodeWithContentDescription("Закрыть").performClick()
        closedViewer()
        waitForDescription("История Дмитрий")
        compose.onNodeWithContentDescription("Обновить").performClick()
        // Polls until the server reports the author's story as viewed by the current user.
        compose.waitUntil(15_000) { Api.getStoryFeed().first { it.author?.id == DMITRY_ID }.isViewedByCurrentUser }
        expandStrip()
        waitForDescription("История Дмитрий")
        // No node still carries the description with the unseen suffix.
        assertEquals(0, compose.onAllNodes(hasContentDescription("История Дмитрий, есть новые")).fetchSemanticsNodes().size)
    }

    @Test
    fun endingALiveFromTheViewerRemovesItFromTheStrip() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        expandStrip()
        waitForDescription("Добавить историю").performClick()
        waitFor("Прямой эфир").performClick()
        waitFor("Завершить эфир")
        compose.onNodeWithContentDescription("Назад").performClick()
        openStories("Прямой эфир Иван")
        step { count("Продолжить эфир") > 0 }
        // On the viewer of the own live, delete ends the broadcast.
        compose.onNodeWithContentDescription("Удалить").performClick()
        closedViewer()
        expandStrip()
        waitForDescription("Прямой эфир Алексей")
        // The other live still shown confirms the strip has loaded, so the missing own live is not
        // a timing gap.
        assertEquals(0, compose.onAllNodes(hasContentDescription("Прямой эфир Иван")).fetchSemanticsNodes().size)
    }

    /**
     * Matches the description exactly and returns the first matching node once any appears within
     * 15 s.
     */
    private fun waitForDescription(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }.let { compose.onAllNodes(hasContentDescription(text))[0] }

    /** Opens the strip above the feed, unless it is open already. */
    private fun expandStrip() {
        // Collapsed, the strip shows "Истории"; expanded, it shows the add button, so either means
        // the feed is ready.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasContentDescription("Истории") or hasContentDescription("Добавить историю")).fetchSemanticsNodes().isNotEmpty()
        }
        // Taps only when collapsed, as tapping an open strip is not needed.
        if (compose.onAllNodes(hasContentDescription("Истории")).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNode(hasContentDescription("Истории")).performClick()
        }
        waitForDescription("Добавить историю")
    }

    /**
     * Opens a strip entry in the viewer. A story's timer is an animation that an auto-advancing test clock
     * would run out at once, so while the viewer is open the clock moves only through [step].
     */
    private fun openStories(description: String) {
        expandStrip()
        waitForDescription(description)
        compose.onNode(hasContentDescription(description)).performScrollTo()
        // Auto-advance is stopped before the tap so the story's timer cannot start running on its
        // own.
        compose.mainClock.autoAdvance = false
        compose.onNode(hasContentDescription(description)).performClick()
    }

    /**
     * Waits up to 15 s, advancing exactly one frame before each check.
     */
    private fun step(condition: () -> Boolean) = compose.waitUntil(15_000) {
        compose.mainClock.advanceTimeByFrame()
        // One frame per pause at most, so that a slow answer doesn't run a story's 5 s out meanwhile.
        condition() || run { Thread.sleep(40); false }
    }

    /** Waits for the viewer to close and gives the clock back to the test rule. */
    private fun closedViewer() {
        // The viewer counts as closed once neither the reply placeholder nor the close button is
        // left.
        step { count("Ответить…") == 0 && compose.onAllNodes(hasContentDescription("Закрыть")).fetchSemanticsNodes().isEmpty() }
        compose.mainClock.autoAdvance = true
    }

    /**
     * Taps at 80% of the root's width and half its height.
     */
    private fun tapRightHalf() = compose.onRoot().performTouchInput { click(Offset(width * 0.8f, height * 0.5f)) }

    /**
     * first() throws if the story is not in the feed; the reaction is null when none is set.
     */
    private fun myReaction(storyId: String) = Api.getStoryFeed().first { it.id == storyId }.currentUserReaction

    /**
     * Searches this view and all its descendants for a VideoView.
     */
    private fun View.hasVideoView(): Boolean =
        this is VideoView || (this is ViewGroup && (0 until childCount).any { getChildAt(it).hasVideoView() })

    /** Answers the story picker with a small PNG, as the system photo picker would. */
    private fun pickPhoto(app: ActivityScenario<MainActivity>) {
        answerPicker(app, Intent().setData(Uri.fromFile(pngFile("story.png"))))
    }

    /**
     * The ids must match the portal's seeded data; the captions are matched as on-screen text.
     */
    companion object {
        const val IVAN_ID = "1956115e-302b-450c-8002-d3f91969d8f9"
        const val MARIA_ID = "d38a11a1-8526-4702-ac57-62e1fdb3fa30"
        const val DMITRY_ID = "1fbe2548-1e0f-4234-809f-7b5d66727ada"
        const val SNOW = "Первый снег во дворе школы"
        const val SNOW_ID = "52a0efb1-330b-4bf9-abeb-47780c497e14"
        const val FAIR = "Готовим поделки к ярмарке"
        const val FAIR_ID = "752f701b-f9a8-4580-bca9-6b104a75ac78"
        const val GREENHOUSE = "Рассада в нашей теплице"
        const val GREENHOUSE_ID = "12adc12d-dbaf-41d3-94b5-7300070648ff"
        /**
         * LOVE and FIRE are the labels of the reaction buttons, matched with onNodeWithText.
         */
        const val LOVE = "\u2764\uFE0F"
        const val FIRE = "\uD83D\uDD25"
    }
}
