/*
 * UI tests of the feed signed in as IVAN, covering paging and refresh, likes, reposts, post
 * creation with photos, comments and the media viewer. Each test launches MainActivity with
 * launchSignedIn and waits for the seeded post LESSON. It then acts through Compose semantics and
 * checks the server through Api, directly or as MARIA inside asUser. Photos reach the app through
 * answerPicker with files from pngFile, and the companion object holds the seeded texts and ids
 * the assertions depend on.
 */
package ru.welberen.mobile

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.welberen.mobile.PortalRule.Companion.IVAN
import ru.welberen.mobile.PortalRule.Companion.IVAN_PASSWORD
import ru.welberen.mobile.PortalRule.Companion.MARIA
import ru.welberen.mobile.PortalRule.Companion.MARIA_PASSWORD
import ru.welberen.mobile.data.Api

/** The feed, a post and its comments, the media viewer: MainActivity against the stand-in, as Ivan. */
class FeedTest : AppTest() {
    @Test
    fun theFeedShowsTheFirstPageAndRefreshBringsNewPosts() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        // LESSON is only part of the post's text, hence the substring match.
        waitFor(LESSON, substring = true)
        // Maria's private post is hers alone.
        assertEquals(0, count("кружка юных натуралистов", substring = true))
        // The post is created after the feed has loaded, so only the refresh button can bring it
        // in.
        asUser(MARIA, MARIA_PASSWORD) { Api.createPost("Завтра в школе день открытых дверей") }
        compose.onNodeWithContentDescription("Обновить").performClick()
        // A post put on top of the list lands above the one in view.
        scrollFeedTo("Завтра в школе день открытых дверей")
    }

    @Test
    fun theBellShowsTheUnreadCountAndOpensNotifications() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        // The badge is one node carrying both the bell's description and the number, so both are
        // required together; 2 is the seeded unread count.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasContentDescription("Уведомления") and hasText("2")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Уведомления").performClick()
        // The notifications screen has no node labelled "Лента", so its disappearance shows the
        // feed was left.
        waitUntilGone("Лента")
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        // Ten extra posts are created before launch so that, with the seeded ones, OLDEST no
        // longer fits on the first page.
        asUser(MARIA, MARIA_PASSWORD) { repeat(10) { Api.createPost("Заметка о школьной жизни №${it + 1}") } }
        launchSignedIn(IVAN, IVAN_PASSWORD)
        waitFor("Заметка о школьной жизни №10")
        val list = compose.onNode(hasScrollToIndexAction())
        // Scrolling deep into the list makes the feed request its next page; performScrollToNode
        // throws until OLDEST exists, and runCatching turns that into a condition waitUntil
        // retries.
        list.performScrollToIndex(19)
        // The oldest post is the only one on page 2.
        compose.waitUntil(15_000) { runCatching { list.performScrollToNode(hasText(OLDEST, substring = true)) }.isSuccess }
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRetryRecovers() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        waitFor(LESSON, substring = true)
        // Nothing listens there: the feed opened again cannot load.
        val portal = System.getProperty("welberen.portal")
        System.setProperty("welberen.portal", "http://127.0.0.1:1")
        // Switching to groups and back makes the feed load again, now against an address with
        // nothing listening.
        compose.onNodeWithText("Группы").performClick()
        compose.onNodeWithText("Лента").performClick()
        waitFor("Не удалось загрузить ленту")
        // The address is restored before the retry tap, so the retry reaches the portal.
        System.setProperty("welberen.portal", portal)
        compose.onNodeWithText("Повторить").performClick()
        waitFor(LESSON, substring = true)
    }

    @Test
    fun aDoubleTapOnAPhotoLikesThePostAndTheHeartTakesTheLikeBack() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        waitFor(LESSON, substring = true)
        // The double tap goes to the unmerged photo tile, and the like is confirmed by polling the
        // server, not the screen.
        photo("rassada-1.png").performTouchInput { doubleClick() }
        compose.waitUntil(15_000) { Api.getPost(LESSON_ID).viewerHasLiked }
        // Leaving the feed drops its pending like request, so its late answer can't outrun the
        // heart's; the reloaded count under the heart is the server's: two likes and Ivan's.
        compose.onNodeWithText("Группы").performClick()
        compose.onNodeWithText("Лента").performClick()
        waitFor(LESSON, substring = true)
        // The server's count is the two existing likes plus IVAN's, so the label under the heart
        // reads 3.
        compose.waitUntil(15_000) { count(likeLabel("3")) > 0 }
        // The count beside the heart opens the likers, and its 48 dp touch target covers the heart's
        // right half: the heart is tapped at its left edge.
        compose.onAllNodes(hasContentDescription("Нравится"), useUnmergedTree = true)[0]
            .performTouchInput { click(centerLeft + Offset(2f, 0f)) }
        // The second tap takes the like back on the server, and the label returns from 3 to 2.
        compose.waitUntil(15_000) { !Api.getPost(LESSON_ID).viewerHasLiked }
        compose.waitUntil(15_000) { count(likeLabel("2")) > 0 }
    }

    @Test
    fun theLikeCountOpensWhoLiked() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        waitFor(LESSON, substring = true)
        // The first node matching likeLabel("2") is the count under LESSON's heart; tapping it
        // opens the likers dialog, titled with the same count.
        compose.onAllNodes(likeLabel("2"))[0].performClick()
        waitFor("Нравится · 2")
        // Each liker must appear exactly once inside the dialog, so names elsewhere on screen are
        // not counted.
        compose.waitUntil(15_000) { listOf("Дмитрий Соколов", "Алексей Кузнецов").all { count(hasText(it) and hasAnyAncestor(isDialog())) == 1 } }
    }

    @Test
    fun aRepostWithACommentAppearsAtTheTop() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        waitFor(LESSON, substring = true)
        // The share button of the first card, LESSON, opens the repost sheet.
        compose.onAllNodes(hasContentDescription("Поделиться"))[0].performClick()
        waitFor("Поделиться постом")
        field("Комментарий").performTextInput("Вот как надо учить ботанике")
        compose.onNodeWithText("Опубликовать у себя").performClick()
        waitUntilGone("Поделиться постом")
        scrollFeedTo("Вот как надо учить ботанике")
        // A single node matching both texts shows that the comment and the shared post are
        // rendered on one repost card.
        assertEquals(1, count(hasText("Вот как надо учить ботанике") and hasText(LESSON, substring = true)))
        // The newest feed item, fetched with limit 1, must be a share of LESSON.
        assertEquals(LESSON_ID, Api.getFeed(page = 1, limit = 1).first().sharedFrom?.id)
    }

    @Test
    fun deletingOwnPostRemovesItOnTheServer() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        waitFor(LESSON, substring = true)
        deleteOwnPost(SUNSET)
        // Fetching the deleted post must throw; runCatching turns the error into isFailure.
        assertTrue(runCatching { Api.getPost(SUNSET_ID) }.isFailure)
    }

    @Test
    fun anotherUsersPostOffersNoDelete() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        waitFor(LESSON, substring = true)
        // The menu opened here belongs to the first card, a post by another user; it offers
        // "Копировать" but no delete.
        compose.onAllNodes(hasContentDescription("Ещё"))[0].performClick()
        waitFor("Копировать")
        assertEquals(0, count("Удалить"))
    }

    /** Taps the "+" button; the stories strip's own entry also shows "+" for a user without a photo. */
    private fun openNewPost() {
        // Excluding the stories description leaves only the new-post button matching "+".
        compose.onNode(hasText("+") and !hasContentDescription("Истории")).performClick()
        waitFor("Новый пост")
    }

    @Test
    fun aPrivatePostWithAPhotoIsPublishedAndAnEmptyOneIsRefused() {
        val app = launchSignedIn(IVAN, IVAN_PASSWORD)
        waitFor(LESSON, substring = true)
        openNewPost()
        // Publishing is disabled while the post has neither text nor photo.
        compose.onNodeWithText("Опубликовать").assertIsNotEnabled()
        field("Что у вас нового?").performTextInput("Весенняя ярмарка в субботу")
        compose.onNodeWithText("Фото").performClick()
        pickPhotos(app, 1)
        // isToggleable finds the sheet's only switch, the visibility toggle, and the "Только
        // друзья" label confirms it was turned on.
        compose.onNode(isToggleable()).performClick()
        waitFor("Только друзья")
        compose.onNodeWithText("Опубликовать").performClick()
        waitUntilGone("Новый пост")
        scrollFeedTo("Весенняя ярмарка в субботу")
        val post = Api.getFeed(page = 1, limit = 1).first()
        assertEquals("Весенняя ярмарка в субботу", post.content)
        assertEquals(1, post.media.size)
        // MARIA is not among IVAN's friends, so the friends-only post must be missing from her
        // first 50 feed items.
        assertFalse(asUser(MARIA, MARIA_PASSWORD) { Api.getFeed(page = 1, limit = 50).any { it.id == post.id } })
    }

    @Test
    fun aPostKeepsTo2000CharactersAndFivePhotos() {
        val app = launchSignedIn(IVAN, IVAN_PASSWORD)
        waitFor(LESSON, substring = true)
        openNewPost()
        // 2000 characters fill the counter to its limit, and the extra "б" is refused, so the
        // counter still reads 2000/2000.
        compose.onNode(hasSetTextAction()).performTextInput("а".repeat(2000))
        waitFor("2000/2000")
        compose.onNode(hasSetTextAction()).performTextInput("б")
        waitFor("2000/2000")
        compose.onNodeWithText("Фото").performClick()
        // Six files are offered, but only five are kept.
        pickPhotos(app, 6)
        // With five chosen the attach buttons are gone.
        waitUntilGone("Фото")
        compose.onNodeWithText("Опубликовать").performClick()
        waitUntilGone("Новый пост")
        val post = Api.getFeed(page = 1, limit = 1).first()
        // content is nullable, so its length is compared through a safe call.
        assertEquals(2000, post.content?.length)
        assertEquals(5, post.media.size)
    }

    @Test
    fun aPostOpensWithItsCommentsAndTakesACommentAndAReply() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        waitFor(LESSON, substring = true)
        compose.onAllNodes(hasContentDescription("Комментарии"))[0].performClick()
        // LESSON opens with its 4 seeded comments, and each sent comment raises the header count
        // by one.
        waitFor("Комментарии · 4")
        waitFor("Томаты и перец, весной пересадим в школьную теплицу.")
        field("Написать комментарий…").performTextInput("Приду посмотреть на теплицу")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitFor("Комментарии · 5")
        // The new comment is scrolled into view to show it was added to the list.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Приду посмотреть на теплицу"))
        // The first comment is Dmitry's question.
        compose.onAllNodes(hasText("Ответить"))[0].performClick()
        waitFor("Ответ: Дмитрий Соколов")
        compose.onNode(hasSetTextAction()).performTextInput("Ещё огурцы хорошо растут")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitFor("Комментарии · 6")
        // single fails if the reply was stored zero times or more than once.
        val reply = Api.getComments(LESSON_ID).single { it.content == "Ещё огурцы хорошо растут" }
        assertEquals(DMITRY_QUESTION_ID, reply.parentId)
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor(LESSON, substring = true)
    }

    @Test
    fun aCommentIsLikedAndOwnCommentDeleted() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        waitFor(LESSON, substring = true)
        compose.onAllNodes(hasContentDescription("Комментарии"))[0].performClick()
        waitFor("Комментарии · 4")
        // The first comment like button belongs to DMITRY_QUESTION_ID, which is then checked on
        // the server.
        compose.onAllNodes(hasContentDescription("Нравится комментарий"))[0].performClick()
        compose.waitUntil(15_000) { Api.getComments(LESSON_ID).first { it.id == DMITRY_QUESTION_ID }.viewerHasLiked }
        // Only Ivan's own comment offers «Удалить».
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Удалить"))
        compose.onNodeWithText("Удалить").performClick()
        waitFor("Удалить комментарий?")
        // The confirm button has the same label as the row's button, so the match is limited to a
        // node inside the dialog.
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        waitUntilGone(IVANS_COMMENT)
        assertTrue(Api.getComments(LESSON_ID).none { it.content == IVANS_COMMENT })
    }

    @Test
    fun aPhotoOpensInTheViewerAndIsLikedThere() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        waitFor(LESSON, substring = true)
        photo("rassada-1.png").performClick()
        // The counter "1 / 2" shows the viewer opened on the first of LESSON's two photos.
        waitFor("1 / 2")
        compose.onNode(hasContentDescription("Нравится") and hasAnyAncestor(isDialog())).performClick()
        // The like is stored on the photo, the first media item, not on the post.
        compose.waitUntil(15_000) { Api.getPost(LESSON_ID).media.first().viewerHasLiked }
        compose.onNodeWithContentDescription("Закрыть").performClick()
        waitUntilGone("1 / 2")
    }

    @Test
    fun tappingTheAuthorLeavesTheFeedForTheirProfile() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        waitFor(LESSON, substring = true)
        compose.onAllNodes(hasText("Мария Смирнова"))[0].performClick()
        waitUntilGone("Лента")
    }

    /**
     * Matcher overload of count, used where the text alone would match too many nodes.
     */
    private fun count(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().size

    /** Scrolls the feed to the post with [text], once it has arrived. */
    private fun scrollFeedTo(text: String) = compose.waitUntil(15_000) {
        // performScrollToNode throws while no item matches, and runCatching turns that into false
        // so waitUntil keeps retrying.
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /** A photo tile of a card (the card itself, being clickable, merges the tiles' descriptions). */
    private fun photo(name: String) = compose.onAllNodes(hasContentDescription(name), useUnmergedTree = true)[0]

    /** The like count beside the heart of a post card. */
    private fun likeLabel(count: String) = hasText(count) and hasAnyAncestor(hasContentDescription("Нравится"))

    /** Answers the photo picker the sheet opened with [n] small PNG files, as the system picker would. */
    private fun pickPhotos(app: ActivityScenario<MainActivity>, n: Int) {
        // The first Uri seeds the ClipData and the rest are added as items, the shape a
        // multi-select picker result has; n = 6 gives photo-1.png to photo-6.png.
        val uris = (1..n).map { i -> Uri.fromFile(pngFile("photo-$i.png")) }
        val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        answerPicker(app, Intent().apply { clipData = clip })
    }

    companion object {
        /**
         * The text constants are fragments of seeded content matched as substrings; the ids are
         * those of the seeded posts and comment on the portal.
         */
        const val LESSON = "открытый урок по ботанике"
        const val LESSON_ID = "62f3c3da-010d-4381-aa13-23b4058680bf"
        const val SUNSET = "фотографией заката"
        const val SUNSET_ID = "bd88df6c-baf2-4da4-ae15-4acb2f2b37dd"
        const val OLDEST = "Ищу попутчиков на экскурсию"
        const val DMITRY_QUESTION_ID = "bdd59940-f2a7-4cd8-a233-97d41ea19840"
        const val IVANS_COMMENT = "Здорово, хочу так же в нашей школе."
    }
}
