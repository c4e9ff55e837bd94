/*
 * Drives the app's profile screens under Robolectric with the Compose test rule: most tests sign
 * in as Ivan, reach a profile through the feed or the Профиль tab, act through the UI, then check
 * the result on screen and again by calling Api directly. openAuthor, tap and press all work
 * through the shared compose rule, and openAuthor has to finish (post found, author tapped, feed
 * gone) before a test looks for profile content. Server behaviour is set before or between UI
 * steps through rule.portal (answerDelay, ota) or through asUser calls. The music test records
 * every ShadowMediaPlayer that gets created so it can check playback states. The update test reads
 * the intent the activity started and the APK file written to the cache directory.
 */
package ru.welberen.mobile

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.welberen.mobile.PortalRule.Companion.DMITRY
import ru.welberen.mobile.PortalRule.Companion.DMITRY_PASSWORD
import ru.welberen.mobile.PortalRule.Companion.IVAN
import ru.welberen.mobile.PortalRule.Companion.IVAN_PASSWORD
import ru.welberen.mobile.data.Api
import ru.welberen.standin.Ota

/** Another user's profile, music and the OTA update, driven as Ivan against the stand-in. */
class UserProfileTest : AppTest() {
    /** Signs in and opens the profile of the author named [name] from the feed. */
    private fun openAuthor(name: String, post: String) = launchSignedIn(IVAN, IVAN_PASSWORD).also {
        // The feed may still be loading, and performScrollToNode throws while no item matches, so
        // each failed attempt is swallowed and retried until it succeeds or 15 s pass.
        compose.waitUntil(15_000) {
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(post, substring = true)) }.isSuccess
        }
        // An author's name can appear on several cards, so the match is limited to a name node
        // whose ancestor holds the given post text, which is that post's card.
        compose.onNode(hasText(name) and hasAnyAncestor(hasText(post, substring = true))).performClick()
        // Waiting for "Лента" to disappear makes sure navigation has left the feed before the
        // caller searches for profile content.
        waitUntilGone("Лента")
    }

    /**
     * Maria is reached through her lesson post, which the later steps also like, repost and open.
     */
    private fun openMaria() = openAuthor("Мария Смирнова", LESSON)

    /** Scrolls [text] into view in a scrolling column and taps it. */
    private fun tap(text: String) = press(compose.onNodeWithText(text))

    /** Scrolls [node] into view and sends it the click (a row at the bottom edge lies under the navigation bar). */
    private fun press(node: SemanticsNodeInteraction) = node.performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun anotherUsersProfileShowsTheirPostsWhichAreLikedRepostedAndOpened() {
        openMaria()
        waitFor("Преподаватель")
        // The profile list is scrolled to the lesson post, so it is composed before the like and
        // share nodes are looked up by index.
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToNode(hasText(LESSON, substring = true))
        // Her friends-only post is hers alone.
        assertEquals(0, count("кружка юных натуралистов", substring = true))
        // This sends a real pointer tap 2 px inside the left edge of the first like node in the
        // unmerged tree, instead of a semantics click.
        compose.onAllNodes(hasContentDescription("Нравится"), useUnmergedTree = true)[0]
            .performTouchInput { click(centerLeft + Offset(2f, 0f)) }
        // The like counts only once the server reports viewerHasLiked for the lesson, not merely
        // when the icon changes.
        compose.waitUntil(15_000) { Api.getPost(LESSON_ID).viewerHasLiked }
        compose.onAllNodes(hasContentDescription("Поделиться"))[0].performClick()
        waitFor("Пост опубликован у вас в ленте")
        // The first item on page 1 with limit 1 is expected to be the repost just made, and its
        // sharedFrom must point back to the lesson.
        assertEquals(LESSON_ID, Api.getFeed(page = 1, limit = 1).first().sharedFrom?.id)
        compose.onAllNodes(hasContentDescription("rassada-1.png"), useUnmergedTree = true)[0].performClick()
        // "1 / 2" is the viewer's counter: the first of the post's two images.
        waitFor("1 / 2")
        compose.onNodeWithContentDescription("Закрыть").performClick()
        waitUntilGone("1 / 2")
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor("Лента")
    }

    @Test
    fun ownPostIsDeletedFromOwnWall() {
        // Opening Ivan's own name from his sunset post shows his own wall, which "Мои записи"
        // confirms.
        openAuthor("Иван Петров", SUNSET)
        waitFor("Мои записи")
        deleteOwnPost(SUNSET)
        // Once the post is deleted, Api.getPost throws, and runCatching turns that into a failure.
        assertTrue(runCatching { Api.getPost(SUNSET_ID) }.isFailure)
    }

    @Test
    fun messageOpensTheChatWithTheUser() {
        openMaria()
        waitFor("Сообщение").performClick()
        // The chat is recognised by a message that is expected to already be in the conversation
        // with Maria.
        waitFor("Захватите, пожалуйста, протокол прошлого собрания.")
    }

    @Test
    fun addAsFriendSendsTheRequest() {
        openAuthor("Дмитрий Соколов", "Спасибо соседям")
        waitFor("В друзья").performClick()
        waitFor("Запрос отправлен")
        // Ivan's id is read before switching to Dmitry, so the check can look for Ivan among
        // Dmitry's incoming requests.
        val ivanId = AuthStore.getUserId(rule.context)
        assertTrue(asUser(DMITRY, DMITRY_PASSWORD) { Api.getContactsBundle().incoming.any { it.user.id == ivanId } })
    }

    @Test
    fun aRefusedFriendRequestLeavesTheButton() {
        // Ivan has asked Alexey already.
        openAuthor("Алексей Кузнецов", "собрание ТОС в четверг")
        waitFor("В друзья").performClick()
        // The refusal text is matched by substring, and the next wait checks that the add button
        // is still offered.
        waitFor("Заявка уже есть или вы уже друзья", substring = true)
        waitFor("В друзья")
    }

    @Test
    fun aProfileOpenedFromAProfileShowsNothingOfThePreviousOne() {
        openAuthor("Алексей Кузнецов", "собрание ТОС в четверг")
        // Dmitry's profile answers slowly: meanwhile, nothing of Alexey's stays on the screen.
        rule.portal.answerDelay = { query, _ -> if ("query User(" in query) 2_000L else 0L }
        compose.waitUntil(15_000) {
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Субботник в сквере", substring = true)) }.isSuccess
        }
        compose.onNode(hasText("Дмитрий Соколов") and hasAnyAncestor(hasText("Субботник в сквере", substring = true))).performClick()
        // This check runs straight after the tap, inside the 2 s delay, so it shows that nothing
        // from Alexey's profile is kept while Dmitry's profile loads.
        assertEquals(0, count("Алексей Кузнецов"))
        waitFor("Дмитрий Соколов")
        waitFor("Спасибо соседям", substring = true)
    }

    @Test
    fun ownMusicPlaysUploadsAndDeletes() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // The device's player: any served track plays.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        // Every shadow player created from here on is recorded, because the app's player objects
        // are not reachable from the test.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> players += shadow }
        val app = launchSignedIn(IVAN, IVAN_PASSWORD)
        compose.onNodeWithText("Профиль").performClick()
        waitFor("Калинка").performScrollTo()
        // The newest track (Калинка) is the first row.
        press(compose.onAllNodes(hasContentDescription("Играть"))[0])
        // The row's effect starts the device's player on the track the portal serves.
        val ivanId = AuthStore.getUserId(rule.context)!!
        // DataSource.toDataSource builds the same key a shadow player records, so comparing
        // dataSource confirms the player was given the track URL the portal serves.
        val kalinka = DataSource.toDataSource(Api.getUserMusic(ivanId).first { it.title == "Калинка" }.playUrl)
        // The idle wait lets the row's effect run before the player states are polled.
        compose.waitForIdle()
        compose.waitUntil(15_000) { players.any { it.state == ShadowMediaPlayer.State.STARTED && it.dataSource == kalinka } }
        press(compose.onNodeWithContentDescription("Пауза"))
        compose.waitForIdle()
        assertTrue(players.none { it.state == ShadowMediaPlayer.State.STARTED })
        // A pause tapped while the next track is still preparing holds once it is ready.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 1_000) }
        press(compose.onAllNodes(hasContentDescription("Играть"))[1])
        compose.waitForIdle()
        assertTrue(players.any { it.state == ShadowMediaPlayer.State.PREPARING })
        press(compose.onNodeWithContentDescription("Пауза"))
        compose.waitForIdle()
        // Advancing the looper 2 s goes past the 1 s preparation, so the player becomes ready; it
        // must still not reach STARTED, which shows the pause was kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.waitForIdle()
        assertTrue(players.none { it.state == ShadowMediaPlayer.State.STARTED })

        tap("+ Загрузить")
        // Sixty-four bytes of spaces are enough for the upload, and the test expects the name
        // "Новая_песня.wav" to show as the title "Новая песня".
        val song = File(rule.context.cacheDir, "Новая_песня.wav").apply { writeBytes(ByteArray(64) { 0x20 }) }
        // answerPicker returns the intent the app launched, and ACTION_GET_CONTENT shows the
        // system content picker was used.
        assertEquals(Intent.ACTION_GET_CONTENT, answerPicker(app, Intent().setData(Uri.fromFile(song))).action)
        waitFor("Новая песня")
        // After the upload the list reads Новая песня, Калинка, Вечер на Дону, so delete button
        // [1] removes Калинка, as the assertion below confirms.
        press(compose.onAllNodes(hasContentDescription("Удалить"))[1])
        waitUntilGone("Калинка")
        assertEquals(listOf("Новая песня", "Вечер на Дону"), Api.getUserMusic(ivanId).map { it.title })
    }

    @Test
    fun allTracksOpenTheMusicScreen() {
        // Four uploads plus Ivan's two seeded tracks (Калинка and Вечер на Дону) give the expected
        // count: 4 + 2 = 6.
        repeat(4) { i ->
            val file = File(rule.context.cacheDir, "t$i.wav").apply { writeBytes(ByteArray(64)) }
            asUser(IVAN, IVAN_PASSWORD) { Api.uploadMusic("audio/wav", file, "Трек ${i + 1}") }
        }
        launchSignedIn(IVAN, IVAN_PASSWORD)
        compose.onNodeWithText("Профиль").performClick()
        waitFor("Показать все треки (6)")
        tap("Показать все треки (6)")
        waitFor("Моя музыка")
        waitFor("Трек 1")
        // Scrolling to Вечер на Дону, the oldest track, checks that the full list goes past the
        // newly uploaded tracks.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Вечер на Дону"))
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor("Иван Петров")
    }

    @Test
    fun anotherUsersTrackHasNoDelete() {
        openMaria()
        waitFor("Школьный вальс")
        // fetchSemanticsNodes returns every delete node on Maria's profile; there must be none.
        assertEquals(0, compose.onAllNodes(hasContentDescription("Удалить")).fetchSemanticsNodes().size)
    }

    @Test
    fun aNewerBuildIsOfferedAtStartAndOnTheUpdateScreenDownloadedAndInstalled() {
        val apk = "APK 1.5.67".toByteArray()
        rule.portal.ota = Ota(117, "1.5.67", "Музыка в профиле", apk)
        val app = launch()
        waitFor("Доступно обновление")
        // The prompt shows the installed version next to the offered one, and the test expects the
        // running build to be 1.5.66.
        waitFor("1.5.66 → 1.5.67")
        compose.onNodeWithText("Обновить сейчас").performClick()
        waitUntilGone("Доступно обновление")
        assertInstallStarted(app, apk)
        // By hand, from the profile (one test: the FileProvider keeps the first cache directory it saw).
        signIn(IVAN, IVAN_PASSWORD)
        waitFor("Лента")
        val next = "APK 1.5.68".toByteArray()
        // The second offer has empty release notes and must still be found by the manual check.
        rule.portal.ota = Ota(118, "1.5.68", "", next)
        compose.onNodeWithText("Профиль").performClick()
        tap("Обновление приложения")
        waitFor("Проверить обновление").performClick()
        waitFor("Запускаю установку…")
        assertInstallStarted(app, next)
    }

    /** The package installer was asked to open the downloaded APK, which holds what the portal served. */
    private fun assertInstallStarted(app: ActivityScenario<MainActivity>, apk: ByteArray) {
        // nextStartedActivity takes the next intent the activity started, which must be a VIEW of
        // an APK for the package installer.
        app.onActivity { activity ->
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
        }
        // The downloaded file in the cache directory must hold exactly the bytes the portal served
        // for this offer.
        assertArrayEquals(apk, File(rule.context.cacheDir, "update.apk").readBytes())
    }

    /**
     * Seeded post texts used to find cards by substring, and the matching ids used to check those
     * posts through Api.
     */
    private companion object {
        const val LESSON = "открытый урок по ботанике"
        const val LESSON_ID = "62f3c3da-010d-4381-aa13-23b4058680bf"
        const val SUNSET = "фотографией заката"
        const val SUNSET_ID = "bd88df6c-baf2-4da4-ae15-4acb2f2b37dd"
    }
}
