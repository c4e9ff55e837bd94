/*
 * UI tests of the groups section and a group's page, mostly as IVAN, with MARIA as a plain member
 * of ZARECHYE and as the user offered WALK's site. Most tests start with openZarechye, which signs
 * in, opens the group and waits for the chat button in its header before anything else is tapped.
 * Actions go through Compose semantics, and results are checked against the server through Api,
 * sometimes as another user inside asUser. scrollTo retries scrolling until a node exists, and
 * launchedView reads the next activity the app started from Robolectric's shadow of the activity.
 */
package ru.welberen.mobile

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.welberen.mobile.PortalRule.Companion.DMITRY
import ru.welberen.mobile.PortalRule.Companion.DMITRY_PASSWORD
import ru.welberen.mobile.PortalRule.Companion.IVAN
import ru.welberen.mobile.PortalRule.Companion.IVAN_PASSWORD
import ru.welberen.mobile.PortalRule.Companion.MARIA
import ru.welberen.mobile.PortalRule.Companion.MARIA_PASSWORD
import ru.welberen.mobile.data.Api

/** The groups section and a group's page: MainActivity against the stand-in, as Ivan (the admin of Заречье). */
class GroupsTest : AppTest() {
    @Test
    fun theListShowsMyGroupsAllGroupsByTypeAndOpensOne() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        compose.onNodeWithText("Группы").performClick()
        waitFor(ZARECHYE)
        // The default tab lists only groups IVAN belongs to, so WALK shows up only under "Все".
        assertEquals(0, count(WALK))
        compose.onNodeWithText("Все").performClick()
        waitFor(WALK)
        // The "Дворы" type filter hides WALK but keeps ZARECHYE, which is then opened.
        compose.onNodeWithText("Дворы").performClick()
        waitUntilGone(WALK)
        waitFor(ZARECHYE).performClick()
        waitFor("благоустройство, праздники", substring = true)
    }

    @Test
    fun aNewGroupNeedsANameOpensAndIsInMyList() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        compose.onNodeWithText("Группы").performClick()
        waitFor("Новая группа").performClick()
        compose.onNodeWithText("Создать группу").performClick()
        // A blank name shows the required-field error, and getMyGroups still returns the one group
        // IVAN had, so nothing was created.
        waitFor("Обязательное поле")
        assertEquals(1, Api.getMyGroups().size)
        field("Название группы").performTextInput("Совет многоквартирного дома")
        compose.onNodeWithText("Создать группу").performClick()
        // "Управление" appears on the page of a group its viewer administers, so the new group
        // opens with its creator as admin.
        waitFor("Управление")
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor("Совет многоквартирного дома")
    }

    @Test
    fun thePageShowsTabsAndItsMenuReloadsIt() {
        openZarechye(IVAN, IVAN_PASSWORD)
        compose.onNodeWithText("События").performClick()
        waitFor("Субботник во дворе")
        // The members tab sits behind "Ещё".
        compose.onNodeWithText("Ещё").performClick()
        compose.onNodeWithText("Участники").performClick()
        waitFor("Дмитрий Соколов")
        compose.onNodeWithText("Лента").performClick()
        // The post is written outside the app, so only the group menu's reload can bring it onto
        // the page.
        asUser(MARIA, MARIA_PASSWORD) { Api.createGroupPost(ZARECHYE_ID, "Кто возьмёт ключи от клуба?") }
        compose.onNodeWithContentDescription("Меню группы").performClick()
        waitFor("Обновить").performClick()
        waitFor("Кто возьмёт ключи от клуба?")
    }

    @Test
    fun anOpenGroupIsJoinedAndLeftAndAnApprovalGroupGetsARequest() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        compose.onNodeWithText("Группы").performClick()
        waitFor("Все").performClick()
        waitFor(WALK).performClick()
        // Joining the open group raises its member count to 3.
        waitFor("Вступить").performClick()
        waitFor("Участников: 3", substring = true)
        compose.onNodeWithText("Ещё").performClick()
        compose.onNodeWithText("Участники").performClick()
        // Leaving is offered on the members tab, and afterwards the page again offers to join.
        waitFor("Покинуть группу").performClick()
        waitFor("Вступить")
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor("Все").performClick()
        waitFor(PARENTS).performClick()
        // PARENTS needs approval, so the button sends a request, which is read back as DMITRY from
        // the group's join requests.
        waitFor("Подать заявку").performClick()
        waitFor("Запрос отправлен")
        val requests = asUser(DMITRY, DMITRY_PASSWORD) { Api.getGroup(PARENTS_ID).joinRequests }
        assertEquals(listOf("Иван"), requests.map { it.user?.firstName })
    }

    @Test
    fun anAdminApprovesAJoinRequestFromTheBanner() {
        openZarechye(IVAN, IVAN_PASSWORD)
        // The banner shows the 2 pending requests and opens them.
        waitFor("2 ожидают решения").performClick()
        waitFor("Ольга Васильева")
        // The first approve button belongs to OLGA's request, and approving it must make her a
        // member on the server.
        compose.onAllNodesWithText("Одобрить")[0].performClick()
        waitUntilGone("Ольга Васильева")
        assertTrue(Api.getGroup(ZARECHYE_ID).members.any { it.user?.firstName == "Ольга" })
    }

    @Test
    fun eventsAreCreatedAndAttended() {
        openZarechye(IVAN, IVAN_PASSWORD)
        compose.onNodeWithText("События").performClick()
        waitFor("Пойдут: 1")
        compose.onAllNodesWithText("Пойду")[0].performClick()
        // IVAN's "Пойду" raises the first event's count from 1 to 2.
        compose.waitUntil(15_000) { count("Пойдут: 2") == 1 }
        compose.onNodeWithText("Создать").performClick()
        field("Название события").performTextInput("Ёлка во дворе")
        // The start is typed as local time in the field's pattern, and the assertion expects 17:00
        // to be stored as 14:00 UTC, three hours earlier.
        field("Начало (ГГГГ-ММ-ДД ЧЧ:ММ)").performTextInput("2030-12-28 17:00")
        compose.onNodeWithText("Создать событие").performClick()
        scrollTo("Ёлка во дворе")
        // Given without a description or location, the event shows neither, not the text "null".
        assertEquals(0, count("null", substring = true))
        // last() picks the new event, which has the latest start among the upcoming events.
        assertEquals("2030-12-28T14:00:00Z", Api.getGroup(ZARECHYE_ID).upcomingEvents.last().startTime)
    }

    @Test
    fun aDeclinedRsvpLowersTheCount() {
        openZarechye(IVAN, IVAN_PASSWORD)
        compose.onNodeWithText("События").performClick()
        waitFor("Пойдут: 3")
        // The meeting is the later of the two events.
        compose.onAllNodesWithText("Не пойду")[1].performClick()
        waitUntilGone("Пойдут: 3")
        // The first event keeps 1 attendee and the meeting drops from 3 to 2.
        assertEquals(listOf(1, 2), Api.getGroup(ZARECHYE_ID).upcomingEvents.map { it.attendeesCount })
    }

    @Test
    fun announcementsArePublishedAndDeleted() {
        openZarechye(IVAN, IVAN_PASSWORD)
        compose.onNodeWithText("Контент").performClick()
        waitFor("Отключение воды 3 марта")
        // The content tab has a single delete button, for the one seeded announcement, so
        // afterwards only the new announcement remains.
        compose.onNodeWithText("Удалить").performClick()
        waitUntilGone("Отключение воды 3 марта")
        compose.onNodeWithText("Объявление").performClick()
        field("Заголовок").performTextInput("Сбор на новые качели")
        field("Текст объявления").performTextInput("Сдаём по 300 рублей до пятницы.")
        compose.onNodeWithText("Опубликовать").performClick()
        waitFor("Сбор на новые качели")
        assertEquals(listOf("Сбор на новые качели"), Api.getGroup(ZARECHYE_ID).announcements.map { it.title })
    }

    @Test
    fun aNewsDraftWithAPhotoIsSavedToTheGroupsNews() {
        val app = openZarechye(IVAN, IVAN_PASSWORD)
        compose.onNodeWithText("Контент").performClick()
        waitFor("Итоги года ТОС «Заречье»")
        compose.onNodeWithText("Новость").performClick()
        field("Заголовок новости").performTextInput("Фотоотчёт с субботника")
        // "Черновик" marks the news as a draft before it is saved.
        compose.onNodeWithText("Черновик").performClick()
        compose.onNodeWithText("Добавить фото").performClick()
        // A single photo is returned as the intent's data Uri, not as ClipData.
        answerPicker(app, Intent().setData(Uri.fromFile(pngFile("photo.png"))))
        waitFor("Фото выбрано")
        scrollTo("Сохранить черновик")
        compose.onNodeWithText("Сохранить черновик").performClick()
        waitFor("Черновик сохранён")
        val saved = Api.getGroupNews(ZARECHYE_ID).first()
        assertEquals("Фотоотчёт с субботника", saved.title)
        // The image is fetched from imageUrl with a plain OkHttp client, and its bytes must equal
        // PNG, so the upload is stored byte for byte.
        val served = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(saved.imageUrl!!).build()).execute().use { it.body!!.bytes() }
        assertTrue(PNG.contentEquals(served))
        // A draft stays out of the portal's news.
        assertFalse(Api.getNews().any { it.title == "Фотоотчёт с субботника" })
    }

    @Test
    fun tasksAreCreatedAndTicked() {
        openZarechye(IVAN, IVAN_PASSWORD)
        compose.onNodeWithText("Задачи").performClick()
        waitFor("Ожидает · Высокий")
        // The first switch belongs to the pending high-priority task, and ticking it changes its
        // label to "Готово".
        compose.onAllNodes(isToggleable())[0].performClick()
        waitFor("Готово · Высокий")
        compose.onNodeWithText("Создать").performClick()
        field("Название задачи").performTextInput("Купить краску")
        compose.onNodeWithText("Создать задачу").performClick()
        waitFor("Купить краску")
        // The new task comes first as PENDING, followed by the ticked task and the one already
        // done.
        assertEquals(listOf("PENDING", "COMPLETED", "COMPLETED"), Api.getGroupTodos(ZARECHYE_ID).map { it.status })
    }

    @Test
    fun anAdminCreatesTheWebsiteAndOpensIt() {
        // MARIA signs in here because WALK's menu offers her the site action.
        val app = launchSignedIn(MARIA, MARIA_PASSWORD)
        compose.onNodeWithText("Группы").performClick()
        waitFor(WALK).performClick()
        waitFor("Ещё").performClick()
        compose.onNodeWithText("Мой сайт").performClick()
        waitFor("Создать сайт").performClick()
        field("Адрес сайта (поддомен)").performTextInput("walk-club")
        compose.onNodeWithText("Создать").performClick()
        // The shown address is built from the subdomain typed above.
        waitFor("https://walk-club.sites.example")
        compose.onNodeWithText("Открыть сайт").performClick()
        // Opening the site starts an ACTION_VIEW intent carrying that address.
        val opened = launchedView(app)
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://walk-club.sites.example", opened.dataString)
    }

    @Test
    fun aGroupPostIsLikedOpenedAndWritten() {
        openZarechye(IVAN, IVAN_PASSWORD)
        waitFor(COUNCIL_POST, substring = true)
        // The heart is scrolled into view before it is tapped.
        scrollTo(hasContentDescription("Нравится"))
        // The count beside the heart covers its right half (as in the feed): the heart is tapped at its left edge.
        compose.onAllNodes(hasContentDescription("Нравится"), useUnmergedTree = true)[0]
            .performTouchInput { click(centerLeft + Offset(2f, 0f)) }
        // single() expects exactly one post in the group, the one just liked.
        compose.waitUntil(15_000) { Api.getGroup(ZARECHYE_ID).posts.single().viewerHasLiked }
        compose.onNodeWithText(COUNCIL_POST, substring = true).performClick()
        waitFor("Комментарии ·", substring = true)
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor("Новый пост")
        // Back returns to the group page, whose new-post field takes the text.
        field("Новый пост").performTextInput("Напоминаю про субботник в субботу")
        compose.onNodeWithText("Опубликовать").performClick()
        waitFor("Напоминаю про субботник в субботу")
    }

    @Test
    fun theHeadersChatButtonOpensTheCommunityChat() {
        openZarechye(IVAN, IVAN_PASSWORD)
        compose.onNodeWithContentDescription("Чат сообщества").performClick()
        waitFor("Отлично, посмотрю сегодня.")
        waitFor("Совет ТОС «Заречье»")
    }

    @Test
    fun aMemberWhoIsNoAdminSeesNoAdminActions() {
        openZarechye(MARIA, MARIA_PASSWORD)
        compose.onNodeWithText("Контент").performClick()
        waitFor("Отключение воды 3 марта")
        // A sum of zero means none of the four admin controls is present.
        assertEquals(0, count("Удалить") + count("Объявление") + count("Заявки на вступление") + count("Управление"))
        compose.onNodeWithText("События").performClick()
        waitFor("Субботник во дворе")
        assertEquals(0, count("Создать"))
        compose.onNodeWithText("Ещё").performClick()
        waitFor("Участники")
        assertEquals(0, count("Заявки") + count("Настройки"))
    }

    @Test
    fun aRejectedRequestIsGoneFromTheList() {
        openZarechye(IVAN, IVAN_PASSWORD)
        waitFor("2 ожидают решения").performClick()
        waitFor("Алексей Кузнецов")
        // Index 1 picks the reject button of the second request, leaving one request pending.
        compose.onAllNodesWithText("Отклонить")[1].performClick()
        waitUntilGone("Алексей Кузнецов")
        waitFor("1 ожидают решения")
        assertFalse(Api.getGroup(ZARECHYE_ID).members.any { it.user?.firstName == "Алексей" })
    }

    /** Signs in and opens Заречье from the groups section. */
    private fun openZarechye(email: String, password: String): ActivityScenario<MainActivity> =
        launchSignedIn(email, password).also {
            compose.onNodeWithText("Группы").performClick()
            waitFor(ZARECHYE).performClick()
            // The chat button in the header appears only once the page has loaded, so callers can
            // tap tabs right away.
            compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Чат сообщества").fetchSemanticsNodes().isNotEmpty() }
        }

    private fun scrollTo(text: String) = scrollTo(hasText(text))

    /**
     * performScrollToNode throws until a matching item exists; runCatching lets waitUntil keep
     * retrying.
     */
    private fun scrollTo(node: SemanticsMatcher) = compose.waitUntil(15_000) {
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(node) }.isSuccess
    }

    /** The activity the app started last (the browser, for a link). */
    private fun launchedView(app: ActivityScenario<MainActivity>): Intent {
        var intent: Intent? = null
        compose.waitUntil(15_000) {
            // nextStartedActivity returns and consumes the next recorded intent, or null while
            // none has been started, so the loop polls until one appears.
            app.onActivity { intent = shadowOf(it).nextStartedActivity }
            intent != null
        }
        return intent!!
    }

    companion object {
        /**
         * Seeded group names matched on screen and the seeded group ids used in server checks.
         */
        const val ZARECHYE = "ТОС «Заречье»"
        const val ZARECHYE_ID = "99d22528-93d7-407c-8efa-3cf0fc5787d6"
        const val WALK = "Клуб скандинавской ходьбы"
        const val PARENTS = "Родительский комитет школы №5"
        const val PARENTS_ID = "e066c118-aa3f-4dfa-9250-b8029060f592"
        const val COUNCIL_POST = "Собрание совета переносится"
    }
}
