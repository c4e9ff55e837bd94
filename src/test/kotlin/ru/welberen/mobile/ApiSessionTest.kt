/*
 * Tests sign-in, token refresh and session end through Api and SimpleGraphQl against the portal
 * that PortalRule runs. Before each test SimpleGraphQl.init gets a callback that counts
 * session-expiry notices into expiredCalls. The signIn helper stores the login response's token,
 * refresh token and user id with AuthStore.saveTokens, and later Api calls read them from there.
 * Tests change the portal's token lifetime or overwrite the stored pair to steer which refresh
 * path Api.getMe takes.
 */
package ru.welberen.mobile

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.welberen.mobile.PortalRule.Companion.IVAN
import ru.welberen.mobile.PortalRule.Companion.IVAN_PASSWORD
import ru.welberen.mobile.data.Api
import ru.welberen.standin.PortalStandIn

/** The session through the app's own Api and SimpleGraphQl, against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiSessionTest {
    @get:Rule
    val rule = PortalRule()
    private val ctx get() = rule.context
    /**
     * JUnit 4 builds a new instance for each test, so this counter starts at 0 in every test.
     */
    private var expiredCalls = 0

    @Before
    fun init() = SimpleGraphQl.init(ctx) { expiredCalls++ }

    private fun signIn() {
        val resp = Api.login(IVAN, IVAN_PASSWORD)
        AuthStore.saveTokens(ctx, resp.getString("token"), resp.getString("refreshToken"), true, resp.getString("userId"))
    }

    @Test
    fun signInThenMeIsTheSignedInUser() {
        signIn()
        val me = Api.getMe()
        assertEquals(IVAN, me.email)
        assertEquals(AuthStore.getUserId(ctx), me.id)
        assertEquals("Иван Петров", me.fullName)
    }

    @Test
    fun wrongPasswordGivesTheServersMessage() {
        val resp = Api.login(IVAN, "not-my-password")
        assertFalse(resp.getBoolean("success"))
        assertEquals("Неверный e-mail или пароль", resp.getString("message"))
    }

    @Test
    fun tokenNearExpiryIsRefreshedBeforeTheCallAndTheNewPairStored() {
        // With a 60-second lifetime the fresh token already counts as near expiry, so getMe must
        // refresh first; expiredCalls staying 0 shows the session was kept, not ended.
        rule.portal.accessTokenTtl = Duration.ofSeconds(60)
        signIn()
        val oldToken = AuthStore.getToken(ctx)
        val oldRefresh = AuthStore.getRefreshToken(ctx)
        assertEquals(IVAN, Api.getMe().email)
        assertNotEquals(oldToken, AuthStore.getToken(ctx))
        assertNotEquals(oldRefresh, AuthStore.getRefreshToken(ctx))
        assertEquals(0, expiredCalls)
    }

    @Test
    fun aTokenTheServerNoLongerTakesIsRefreshedThoughItHasNotRunOut() {
        // A token signed by a portal that has since changed its key (another stand-in), fifteen minutes from its exp.
        val portal = System.getProperty("welberen.portal")
        val earlier = PortalStandIn()
        // Signs in against a separate PortalStandIn whose address replaces the property, so the
        // token comes from a portal the rule's portal does not accept.
        System.setProperty("welberen.portal", earlier.start())
        signIn()
        val rejected = AuthStore.getToken(ctx)!!
        earlier.stop()
        System.setProperty("welberen.portal", portal)
        // Signs in again against the rule's portal to get a refresh token it will accept, then
        // pairs it with the rejected access token.
        signIn()
        AuthStore.updateTokens(ctx, rejected, AuthStore.getRefreshToken(ctx)!!)
        assertEquals(IVAN, Api.getMe().email)
        assertNotEquals(rejected, AuthStore.getToken(ctx))
        assertEquals(0, expiredCalls)
    }

    @Test
    fun refreshRejectedByTheServerEndsTheSession() {
        // A negative lifetime issues a token that has already expired, so getMe must refresh; the
        // invented refresh token is refused, giving AuthExpiredException and exactly one expiry
        // notice.
        rule.portal.accessTokenTtl = Duration.ofSeconds(-60)
        signIn()
        AuthStore.updateTokens(ctx, AuthStore.getToken(ctx)!!, "refresh-token-the-server-never-issued")
        assertThrows(AuthExpiredException::class.java) { Api.getMe() }
        assertEquals(1, expiredCalls)
    }
}
