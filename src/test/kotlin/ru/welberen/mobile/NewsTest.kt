/*
 * Checks notifications and news in MainActivity as the IVAN account: the unread list behind the
 * feed's bell, the news section and its detail, items that arrive over the realtime connection,
 * and taps on a news push. Tests act in the Compose UI and wait on semantics nodes, apart from the
 * news body, which is read from the Android TextViews under the activity's window. Events sent by
 * the portal are triggered only after rule.portal.realtime reports the app's subscription, so that
 * the app is listening before anything is sent. Push tests first post a real tray notification
 * through LocalPushNotifier and launch the activity with the intent taken from it.
 */
package ru.welberen.mobile

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.welberen.mobile.PortalRule.Companion.DMITRY
import ru.welberen.mobile.PortalRule.Companion.DMITRY_PASSWORD
import ru.welberen.mobile.PortalRule.Companion.IVAN
import ru.welberen.mobile.PortalRule.Companion.IVAN_PASSWORD
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.push.LocalPushNotifier

/** Notifications and news: the list behind the feed's bell, the news section, the detail, realtime events, a push tap. */
class NewsTest : AppTest() {
    /**
     * A seeded news item; grantId is its id, used by the push test.
     */
    private val grant = "Открыт приём заявок на грант для сельских инициатив"
    private val grantId = "1dbca7c1-186b-4464-8044-c722f770f10c"

    // Needs the feed's header (its bell opens "notifications").
    @Test
    fun theBellOpensTheNotificationsAndATapMarksOneRead() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        // The bell starts at 2 because IVAN has two unread notifications.
        waitForBell("2")
        compose.onNodeWithContentDescription("Уведомления").performClick()
        waitFor("Пароль изменён")
        waitForUnreadRows(2)
        // Tapping "Добро пожаловать" marks only that row as read: unread rows go from 2 to 1, and
        // the bell from "2" to "1" after going back.
        compose.onNodeWithText("Добро пожаловать").performClick()
        waitForUnreadRows(1)
        compose.onNodeWithContentDescription("Назад").performClick()
        waitForBell("1")
    }

    // Needs the feed's header (its bell shows the count).
    @Test
    fun markingAllReadZeroesTheBadge() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        waitForBell("2")
        compose.onNodeWithContentDescription("Уведомления").performClick()
        waitForUnreadRows(2)
        compose.onNodeWithText("Прочитать всё").performClick()
        waitForUnreadRows(0)
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitUntil(15_000) {
            // hasText("", substring = true) matches any node with text, so its negation finds the
            // bell only when it has no count text at all.
            compose.onAllNodes(hasContentDescription("Уведомления") and !hasText("", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun aNotificationPushedLiveShowsTheSnackbarThatOpensTheList() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        val ivan = AuthStore.getUserId(rule.context)!!
        // Waits until the app is subscribed to "notificationCreated"; an event sent earlier would
        // not reach the app.
        compose.waitUntil(15_000) { rule.portal.realtime.isSubscribed(ivan, "notificationCreated") }
        // A friend request from DMITRY creates a notification for IVAN, which is pushed live and
        // shown as a snackbar whose "Открыть" opens the list.
        asUser(DMITRY, DMITRY_PASSWORD) { Api.sendFriendRequest(ivan) }
        waitFor("Новая заявка в друзья")
        compose.onNodeWithText("Открыть").performClick()
        waitFor("Прочитать всё")
        waitFor("Дмитрий Соколов хочет добавить вас в друзья")
    }

    @Test
    fun theNewsSectionListsTheNewsAndOpensOne() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        openSection("Новости")
        waitFor("Вебинар для председателей ТОС")
        // The list row shows the date and the source on one line.
        waitFor("22 января 2025 · Пресс-служба портала")
        compose.onNodeWithText(grant).performClick()
        waitFor("Новость")
        waitFor("До 1 марта ТОС могут подать заявки на поддержку местных проектов.")
    }

    @Test
    fun theNewsDetailShowsItsHtmlBodyAndSharesItsLink() {
        val scenario = launchSignedIn(IVAN, IVAN_PASSWORD)
        openSection("Новости")
        waitFor(grant).performClick()
        // The body is HTML drawn into a TextView, which Compose finders cannot see, so the test
        // polls the view tree instead.
        compose.waitUntil(15_000) { shownViewText(scenario).contains("Фонд поддержки территорий принимает заявки на гранты до 500 000 рублей.") }
        compose.onNodeWithContentDescription("Поделиться").performClick()
        var chooser: Intent? = null
        scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
        @Suppress("DEPRECATION")
        val shared = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("$grant\n\nhttps://portal.example/news/grant-selskie-iniciativy", shared.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor("Вебинар для председателей ТОС")
    }

    @Test
    fun publishedNewsRaisesTheBadgeAndItsBannerOpensIt() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        val ivan = AuthStore.getUserId(rule.context)!!
        compose.waitUntil(15_000) { rule.portal.realtime.isSubscribed(ivan, "newsAdded") }
        val title = "Итоги конкурса «Лучший ТОС»"
        // Publishing raises a "1" on the news tab; opening the section clears it and shows a
        // "Новая новость:" banner.
        rule.portal.publishNews(title, "<p>Названы победители конкурса.</p>", "<p>Первое место занял ТОС «Заречье».</p>")
        compose.waitUntil(15_000) { compose.onAllNodes(newsTab() and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
        openSection("Новости")
        waitFor("Новая новость:")
        compose.waitUntil(15_000) { compose.onAllNodes(newsTab() and hasText("1")).fetchSemanticsNodes().isEmpty() }
        // The banner opens the item once the refreshed list holds it.
        compose.waitUntil(15_000) { count(title) == 2 }
        compose.onNodeWithText("Новая новость:").performClick()
        waitFor("Новость")
        // The detail shows the text of the HTML passed as the first body argument to publishNews.
        waitFor("Названы победители конкурса.")
    }

    @Test
    fun aPushTapOpensTheNewsItemAfterSignIn() {
        // The push intent arrives before sign-in; once signed in, the app goes straight to the
        // item, and "Назад" leads to the news list.
        ActivityScenario.launch<MainActivity>(newsPush(grantId, grant)).use {
            signIn(IVAN, IVAN_PASSWORD)
            waitFor("Новость")
            waitFor(grant)
            compose.onNodeWithContentDescription("Назад").performClick()
            waitFor("Вебинар для председателей ТОС")
        }
    }

    @Test
    fun aNewsItemThatDoesNotExistShowsTheErrorState() {
        // For an id with no news item, the detail shows the not-found text together with a
        // "Повторить" button.
        ActivityScenario.launch<MainActivity>(newsPush("00000000-0000-4000-8000-000000000000", "Удалённая новость")).use {
            signIn(IVAN, IVAN_PASSWORD)
            waitFor("Новость не найдена", substring = true)
            compose.onNodeWithText("Повторить").assertExists()
        }
    }

    /**
     * Matches the bell node whose merged text is exactly the given count.
     */
    private fun waitForBell(count: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasContentDescription("Уведомления") and hasText(count)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Counts the rows marked "Непрочитанное"; passes only when the number is exactly count, so 0
     * also checks that none are left.
     */
    private fun waitForUnreadRows(count: Int) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasContentDescription("Непрочитанное")).fetchSemanticsNodes().size == count
    }

    /**
     * Requiring a click action picks the tab and not other text that reads "Новости".
     */
    private fun newsTab() = hasText("Новости") and hasClickAction()

    private fun openSection(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    /** The intent of the tray notification the app shows for a news push, as a tap would send it. */
    private fun newsPush(newsId: String, title: String): Intent {
        // Posts the notification the app would show for this push and takes the newest one in the
        // tray; the PendingIntent's saved intent is what a tap would deliver.
        LocalPushNotifier.showNews(rule.context, newsId, title, null, null)
        val tray = shadowOf(rule.context.getSystemService(NotificationManager::class.java)).allNotifications.last()
        return shadowOf(tray.contentIntent).savedIntent
    }

    /** The text of the Android views on screen (HtmlText draws into a TextView). */
    private fun shownViewText(scenario: ActivityScenario<MainActivity>): String {
        val texts = mutableListOf<String>()
        // Walks the view tree depth-first, collecting the text of every TextView, and joins the
        // texts with newlines.
        fun walk(v: View) {
            if (v is TextView) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        scenario.onActivity { walk(it.window.decorView) }
        return texts.joinToString("\n")
    }
}
