/*
 * Drives the profile's support, public TOS and course screens through Compose semantics, and
 * checks both what is drawn and what the portal's APIs return afterwards. Each UI test goes
 * through openFromProfile, which signs in, opens the profile tab and taps one action row, then
 * waits on texts before it asserts, because answers arrive asynchronously. Help tests read the
 * knowledge base from the HTML last handed to the WebView and compare tickets by their position on
 * screen. TOS tests search, page and open a record. LMS tests read courses from stubs/seed.json
 * and call LmsApi directly inside asUser.
 */
package ru.welberen.mobile

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.welberen.mobile.PortalRule.Companion.IVAN
import ru.welberen.mobile.PortalRule.Companion.IVAN_PASSWORD
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.HelpApi
import ru.welberen.mobile.data.LmsApi

/** Help desk, TOS catalog and detail, LMS: reached from the profile's actions, against the stand-in. */
class PortalSectionsTest : AppTest() {
    /** Signs in, opens "Профиль" and taps [action]. */
    private fun openFromProfile(action: String) = launchSignedIn(IVAN, IVAN_PASSWORD).also {
        compose.onNodeWithText("Профиль").performClick()
        // Waits for the profile header so the profile content is drawn before the action row is
        // looked up.
        waitFor("Иван Петров")
        // Sent to the node: a row scrolled to the bottom edge lies under the navigation bar.
        compose.onNodeWithText(action).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Gives the top edge of a text's node in root coordinates. A smaller value sits higher on
     * screen, which is how list order is compared.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    // ---- Help ----

    @Test
    fun theKnowledgeBaseShowsItsArticle() {
        // The scenario is kept so the activity's view tree can be searched once the help screen is
        // up.
        val scenario = openFromProfile("Поддержка")
        waitFor("Справка портала")
        // Lets pending UI work settle before the WebView's loaded data is read.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val web = views(activity.window.decorView).filterIsInstance<WebView>().single()
            // Robolectric records the HTML passed to loadDataWithBaseURL instead of rendering it,
            // so the article title is looked for in that recorded data.
            assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Как записаться на курс"))
        }
    }

    @Test
    fun myTicketsAreListedLatestActivityFirst() {
        openFromProfile("Поддержка")
        waitFor("Как сменить регион")
        // The ticket expected higher on screen has the later activity in the portal's data. The
        // assertion holds only when its top value is smaller.
        assertTrue(top("Не открывается курс") < top("Как сменить регион"))
    }

    @Test
    fun aNewTicketIsCreatedAndListed() {
        openFromProfile("Поддержка")
        waitFor("Мои обращения")
        compose.onNodeWithContentDescription("Новое обращение").performClick()
        field("Тема").performTextInput("Ошибка в расписании")
        field("Сообщение").performTextInput("В курсе указана неверная дата урока")
        compose.onNodeWithText("Отправить").performClick()
        waitFor("Обращение создано")
        waitFor("Ошибка в расписании")
        // Expects the two tickets seen in the listing test plus the new one. The count comes from
        // HelpApi as the same user, so it checks the server and not the screen.
        assertEquals(3, asUser(IVAN, IVAN_PASSWORD) { HelpApi.myTickets().size })
    }

    @Test
    fun aTicketWithoutItsTextIsRefused() {
        openFromProfile("Поддержка")
        waitFor("Мои обращения")
        compose.onNodeWithContentDescription("Новое обращение").performClick()
        field("Тема").performTextInput("Без текста")
        // With the message empty, the send button stays disabled and no request can be made.
        compose.onNodeWithText("Отправить").assertIsNotEnabled()
    }

    @Test
    fun aTicketsThreadTakesAReply() {
        openFromProfile("Поддержка")
        // waitFor returns the matched node, so the ticket is tapped as soon as it appears and its
        // thread opens.
        waitFor("Не открывается курс").performClick()
        // The support reply showing means the thread has loaded before anything is typed into it.
        waitFor("Проверяем, ответим в течение дня.")
        field("Сообщение").performTextInput("Спасибо, жду")
        compose.onNodeWithText("Отправить").performClick()
        waitFor("Сообщение отправлено")
        waitFor("Спасибо, жду")
    }

    // ---- TOS ----

    @Test
    fun theTosCatalogSearches() {
        openFromProfile("Публичные ТОС")
        waitFor("ТОС «Заречье»")
        // The search box is found by its set-text action; onNode fails if more than one node has
        // it.
        compose.onNode(hasSetTextAction()).performTextInput("Дубрав")
        waitFor("ТОС «Дубравный»")
        // The first entry vanishing confirms the list now holds the search result and not the
        // initial page.
        waitUntilGone("ТОС «Заречье»")
        // An earlier search whose answer comes late leaves the later search's list.
        rule.portal.answerDelay = { _, variables -> if ("Заре" in variables.toString()) 2_000L else 0L }
        compose.onNode(hasSetTextAction()).performTextReplacement("Заре")
        // Lets 500 ms of UI time pass so the delayed search is under way before the text is
        // replaced.
        compose.mainClock.advanceTimeBy(500)
        compose.onNode(hasSetTextAction()).performTextReplacement("Дубрав")
        waitFor("ТОС «Дубравный»")
        // A real 2.5 s wait outlasts the 2 s delay, so the late answer has certainly arrived.
        // waitForIdle then lets it be drawn if the screen were to accept it.
        Thread.sleep(2_500)
        compose.waitForIdle()
        // Zero matches means the late answer for the earlier query did not replace the later list.
        assertEquals(0, count("ТОС «Заречье»"))
        waitFor("ТОС «Дубравный»")
    }

    @Test
    fun theTosCatalogLoadsPageTwo() {
        openFromProfile("Публичные ТОС")
        waitFor("ТОС «Заречье»")
        // The node with a scroll-to-index action is the lazy list; the button sits at its end.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Загрузить ещё"))
        // Entries of page two are absent before the button is tapped.
        assertEquals(0, count("ТОС «Светлый»"))
        compose.onNodeWithText("Загрузить ещё").performClick()
        // Page two comes from the portal: scroll once it is in the list.
        compose.waitUntil(15_000) {
            // performScrollToNode throws while the entry is not yet in the list. runCatching turns
            // that into false, so waitUntil retries for up to 15 s.
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("ТОС «Светлый»")) }.isSuccess
        }
        waitFor("ТОС «Светлый»")
    }

    @Test
    fun aTosOpensOnItsOverview() {
        openFromProfile("Публичные ТОС")
        waitFor("ТОС «Заречье»").performClick()
        // These texts come from the overview tab of the opened TOS.
        waitFor("СОБРАНИЕ ГРАЖДАН")
        waitFor("Без образования юридического лица")
        waitFor("1193100000000")
        // A TOS the portal keeps fewer details of: its missing fields are left out, not shown as "null".
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitUntil(15_000) {
            // The second TOS lies further down the list, so the list is scrolled until that entry
            // exists.
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("ТОС «Северный»")) }.isSuccess
        }
        compose.onNodeWithText("ТОС «Северный»").performClick()
        waitFor("Обзор")
        compose.waitForIdle()
        // Both spellings are counted as substrings anywhere on screen; any match fails the test.
        assertEquals(0, count("null", substring = true) + count("NULL", substring = true))
    }

    @Test
    fun theTosTabsShowNewsDocumentsVotingsAndEvents() {
        openFromProfile("Публичные ТОС")
        waitFor("ТОС «Заречье»").performClick()
        waitFor("Обзор")
        compose.onNodeWithText("Новости").performClick()
        waitFor("Открыли детскую площадку")
        compose.onNodeWithText("Документы").performClick()
        waitFor("Устав ТОС «Заречье»")
        compose.onNodeWithText("Голосования").performClick()
        waitFor("Какой двор благоустроить первым?")
        compose.onNodeWithText("События").performClick()
        waitFor("Собрание жителей")
        // The event's duration is shown formatted in hours and minutes.
        waitFor("Длительность: 1 ч 30 мин")
    }

    // ---- LMS ----

    @Test
    fun theCoursesAreListed() {
        openFromProfile("Курсы")
        waitFor("Основы местного самоуправления")
        waitFor("Проектное управление в ТОС")
        // Price and author are joined with " · " on one line of the course card.
        waitFor("2490 ₽ · Мария Смирнова")
    }

    /** LmsApi.lmsCourse sends the course id under a blanked variable name: the course stops there. */
    @Test
    fun aCourseStopsAtLmsCoursesBlankedVariable() {
        openFromProfile("Курсы")
        waitFor("Проектное управление в ТОС").performClick()
        waitFor("Не удалось открыть курс")
        waitFor("'id'", substring = true)
    }

    @Test
    fun aPaymentStaysUnpaidAndThePaidCourseLocked() {
        // Index 1 of the seed courses is the paid one; 2490.0 matches the price shown in the
        // course list test.
        val paid = seedCourse(1)
        asUser(IVAN, IVAN_PASSWORD) {
            val payment = LmsApi.createCoursePayment(paid.getString("id"), 2490.0, paid.getString("name"))
            assertFalse(payment.paid)
            assertNotNull(payment.confirmationUrl)
            // Checking the status again right after creation still reports it unpaid, since no
            // payment was made.
            assertFalse(LmsApi.updatePaymentStatus(payment.paymentId!!).paid)
            val me = Api.getMe().id
            // The unpaid course must not appear among the user's courses.
            assertTrue(LmsApi.coursesByUser(me).none { it.name == paid.getString("name") })
            // Takes the first test of the first module of the seeded course.
            val test = paid.getJSONArray("modules").getJSONObject(0).getJSONArray("tests").getJSONObject(0)
            // runCatching captures whatever exception startTest throws; any failure passes.
            assertTrue(runCatching { LmsApi.startTest(test.getString("id")) }.isFailure)
        }
    }

    /** Enrolment, neighbours and the test start work; the lesson and the submit stop at LmsApi's blanked keys. */
    @Test
    fun aLessonAndATestRunUpToTheBlankedKeys() {
        // Index 0 of the seed courses is used as the free course.
        val free = seedCourse(0)
        val module = free.getJSONArray("modules").getJSONObject(0)
        val lessonId = module.getJSONArray("lessons").getJSONObject(0).getString("id")
        asUser(IVAN, IVAN_PASSWORD) {
            assertTrue(LmsApi.enrollInCourse(free.getString("id")))
            // The lesson after the module's first lesson is expected to be the one with this
            // title.
            assertEquals("Устав и решения", LmsApi.neighborLessons(lessonId).next?.title)
            val session = LmsApi.startTest(module.getJSONArray("tests").getJSONObject(0).getString("id"))
            // The seeded test holds two questions.
            assertEquals(2, session.questions.size)
            assertEquals("", session.resultId)
            assertTrue(runCatching { LmsApi.submitTest(session.resultId) }.isFailure)
            assertTrue(runCatching { LmsApi.lesson(lessonId) }.isFailure)
        }
    }

    /**
     * Re-reads the file relative to the working directory on every call. An index past the array's
     * end throws a JSONException.
     */
    private fun seedCourse(index: Int) =
        JSONObject(File("stubs/seed.json").readText()).getJSONArray("courses").getJSONObject(index)

    /**
     * Lists v and all its descendants depth-first, parent before children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
