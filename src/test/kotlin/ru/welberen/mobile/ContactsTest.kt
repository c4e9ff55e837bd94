/*
 * UI tests that sign in as IVAN and drive the contacts screen and people search through Compose
 * semantics queries. Results are cross-checked on the server by calling Api as another seeded user
 * inside asUser. Every test begins with launchSignedIn and then reaches its screen through
 * openContacts or openPeopleSearch. Those helpers tap, in order, the messages section, the
 * contacts button in its header and then the search icon. Checks wait on visible text rather than
 * on fixed sleeps, and the portal's recorded queries, answer delay and realtime subscriptions are
 * read or set through rule.portal.
 */
package ru.welberen.mobile

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.welberen.mobile.PortalRule.Companion.DMITRY
import ru.welberen.mobile.PortalRule.Companion.DMITRY_PASSWORD
import ru.welberen.mobile.PortalRule.Companion.IVAN
import ru.welberen.mobile.PortalRule.Companion.IVAN_PASSWORD
import ru.welberen.mobile.PortalRule.Companion.OLGA
import ru.welberen.mobile.PortalRule.Companion.OLGA_PASSWORD
import ru.welberen.mobile.data.Api

/** Contacts (reached from the chat list's header), friend requests and people search. */
class ContactsTest : AppTest() {
    @Test
    fun contactsShowFriendsWithTheirPresenceAndRequestsBothWays() {
        // The expected sections hold one incoming request, one sent request and one friend, which
        // is the portal's starting data for IVAN.
        launchSignedIn(IVAN, IVAN_PASSWORD)
        // Ольга was on the portal a moment ago.
        asUser(OLGA, OLGA_PASSWORD) { Api.ping() }
        openContacts()
        waitFor("ВХОДЯЩИЕ ЗАЯВКИ · 1")
        waitFor("Мария Смирнова")
        waitFor("ОТПРАВЛЕННЫЕ · 1")
        waitFor("Алексей Кузнецов")
        waitFor("Ожидание")
        waitFor("ДРУЗЬЯ · 1")
        waitFor("Ольга Васильева")
        waitFor("в сети")
        // The summary counts friends and those online: one friend who has just pinged gives 1 and
        // 1.
        waitFor("1 друзей · 1 в сети")
        // Going back must land on the chat list, whose header is where the contacts button is
        // looked for.
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithContentDescription("Контакты").assertExists()
    }

    @Test
    fun aFriendsRowOpensTheChatWithHer() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        // Both ids come from AuthStore, the second read while signed in as OLGA; the !! expects
        // each sign-in to have stored an id.
        val ivan = AuthStore.getUserId(rule.context)!!
        val olga = asUser(OLGA, OLGA_PASSWORD) { AuthStore.getUserId(rule.context)!! }
        openContacts()
        waitFor("Ольга Васильева").performClick()
        field("Сообщение").performTextInput("Ольга, добрый вечер")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitFor("Ольга, добрый вечер")
        // Reading the conversation as OLGA proves the message reached the server and the other
        // side, not just the local list. The first component of the returned pair holds the
        // messages, and the sent text must be the last entry.
        val received = asUser(OLGA, OLGA_PASSWORD) { Api.getMessagesBetweenUsers(olga, ivan).first }
        assertEquals("Ольга, добрый вечер", received.last().content)
    }

    @Test
    fun rejectingARequestRemovesIt() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        openContacts()
        // With one incoming request there is a single reject button; the friend count must stay at
        // 1 afterwards.
        waitFor("Отклонить").performClick()
        waitUntilGone("Мария Смирнова")
        waitFor("ДРУЗЬЯ · 1")
    }

    @Test
    fun acceptingARequestMovesTheUserIntoFriends() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        openContacts()
        // Accepting moves the requester into friends: the count goes from 1 to 2 and the request
        // caption disappears, while the name stays on screen as a friend row.
        waitFor("Принять").performClick()
        waitFor("ДРУЗЬЯ · 2")
        waitUntilGone("Хочет добавить вас в друзья")
        waitFor("Мария Смирнова")
    }

    @Test
    fun peopleSearchShowsEachRelationAndLeavesMeOut() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        openPeopleSearch()
        // The two-letter query matches several seeded surnames, and each row shows its relation:
        // "Заявка" for a sent request, "Входящая" for an incoming one.
        compose.onNode(hasSetTextAction()).performTextInput("ов")
        waitFor("Дмитрий Соколов")
        waitFor("Алексей Кузнецов")
        waitFor("Мария Смирнова")
        waitFor("Заявка")
        waitFor("Входящая")
        // Exactly one add-friend button means exactly one result has no relation yet, and the
        // signed-in user's own name must be absent from the results.
        assertEquals(1, compose.onAllNodes(hasContentDescription("Добавить в друзья")).fetchSemanticsNodes().size)
        assertEquals(0, count("Иван Петров"))
        // performTextReplacement swaps the whole query, so only the friend OLGA matches; her row's
        // "Написать" button opens the chat.
        compose.onNode(hasSetTextAction()).performTextReplacement("Ольга")
        waitFor("Друг")
        compose.onNodeWithContentDescription("Написать").performClick()
        // The chat screen is recognised by exactly one node labelled "Сообщение", its input field.
        compose.waitUntil(15_000) { count("Сообщение") == 1 }
        waitFor("Ольга Васильева")
    }

    @Test
    fun aOneLetterSearchSendsNoRequest() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        openPeopleSearch()
        compose.onNode(hasSetTextAction()).performTextInput("О")
        // Advancing the main clock by 2 s gives any pending debounce time to fire, yet a
        // one-letter query must only produce the hint.
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("Введите минимум 2 символа").assertExists()
        // Appending makes the query "Ольга", long enough to be sent.
        compose.onNode(hasSetTextAction()).performTextInput("льга")
        waitFor("Ольга Васильева")
        // Only "Ольга" reached the portal, not "О".
        assertEquals(1, rule.portal.received.count { "searchUsers" in it })
    }

    @Test
    fun typingOnWhileASearchIsAnsweredShowsNoError() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        openPeopleSearch()
        // answerDelay holds each searchUsers answer for 2 s and answers every other query at once.
        rule.portal.answerDelay = { query, _ -> if ("searchUsers" in query) 2_000L else 0L }
        compose.onNode(hasSetTextAction()).performTextInput("Ол")
        // After 500 ms of test time the "Ол" search has been sent but not yet answered.
        compose.mainClock.advanceTimeBy(500)
        // The search for "Ол" waits on the portal while the query grows: it is cancelled, which is no failure.
        compose.mainClock.autoAdvance = false
        // With autoAdvance off, the composition moves only when the test advances a frame, so the
        // screen can be checked right after the query changes.
        compose.onNode(hasSetTextAction()).performTextInput("ьга")
        compose.mainClock.advanceTimeByFrame()
        // The real-time sleep outlasts the 2 s delay so the held answer for "Ол" comes back;
        // waitForIdle and one more frame let the UI process it before the check that no
        // "Повторить" error is shown.
        Thread.sleep(2_500)
        compose.waitForIdle()
        compose.mainClock.advanceTimeByFrame()
        assertEquals(0, count("Повторить"))
        compose.mainClock.autoAdvance = true
        // Turning autoAdvance back on lets the "Ольга" search finish normally.
        waitFor("Ольга Васильева")
    }

    @Test
    fun aFriendRequestSentFromTheSearchReachesTheOtherUser() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        val ivan = AuthStore.getUserId(rule.context)!!
        openPeopleSearch()
        compose.onNode(hasSetTextAction()).performTextInput("Дмитрий")
        waitFor("Дмитрий Соколов")
        // The snackbar text and the row's switch to the "Заявка" label confirm the request in the
        // UI.
        compose.onNodeWithContentDescription("Добавить в друзья").performClick()
        waitFor("Заявка отправлена: Дмитрий Соколов")
        waitFor("Заявка")
        // getFriendRelationIds, called as DMITRY, must list IVAN's id among the incoming requests.
        assertTrue(ivan in asUser(DMITRY, DMITRY_PASSWORD) { Api.getFriendRelationIds() }.incomingFromIds)
    }

    @Test
    fun aRequestSentToMeArrivesLiveOnTheContactsBadge() {
        launchSignedIn(IVAN, IVAN_PASSWORD)
        val ivan = AuthStore.getUserId(rule.context)!!
        openSection("Сообщения")
        // The request is sent only after the app has subscribed to friendRequestChanged; an event
        // sent earlier would reach no listener.
        compose.waitUntil(15_000) { rule.portal.realtime.isSubscribed(ivan, "friendRequestChanged") }
        asUser(DMITRY, DMITRY_PASSWORD) { Api.sendFriendRequest(ivan) }
        // The badge moves from the existing single request to 2 while the screen stays open, with
        // no reload.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasContentDescription("Контакты") and hasText("2")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Контакты").performClick()
        waitFor("ВХОДЯЩИЕ ЗАЯВКИ · 2")
        waitFor("Дмитрий Соколов")
    }

    /**
     * Requiring a click action picks the navigation item rather than a title that shows the same
     * label.
     */
    private fun openSection(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    /** The chat list's header (the "messages" section) opens the contacts. */
    private fun openContacts() {
        openSection("Сообщения")
        waitFor("Сообщения")
        // The contacts button exists only once the chat list header has composed, so the click
        // waits for it.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Контакты")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Контакты").performClick()
        waitFor("Контакты")
    }

    private fun openPeopleSearch() {
        openContacts()
        // The search icon sits on the contacts screen, so openContacts must have finished first.
        compose.onNodeWithContentDescription("Поиск").performClick()
        waitFor("Поиск людей")
    }
}
