// Stand-in for the portal's session service: HS256 access JWTs (sub = user id, exp) and opaque refresh
// tokens that rotate on every use. Used under the store's lock.
package ru.welberen.standin

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.exceptions.JWTVerificationException
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID

class Tokens(private val store: Store) {
    /** Lifetime of the access tokens issued from now on; zero or negative issues already-expired tokens. */
    var accessTtl: Duration = Duration.ofMinutes(15)

    private val random = SecureRandom()
    private val algorithm = Algorithm.HMAC256(ByteArray(32).also(random::nextBytes))
    private val verifier = JWT.require(algorithm).build()
    /** refresh token → user id */
    private val refreshTokens = HashMap<String, String>()

    /** A new access token and refresh token for [user]. */
    fun issue(user: User): Pair<String, String> {
        val now = Instant.now()
        val access = JWT.create()
            .withSubject(user.id)
            .withJWTId(UUID.randomUUID().toString())
            .withIssuedAt(now)
            .withExpiresAt(now.plus(accessTtl))
            .sign(algorithm)
        val refresh = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        refreshTokens[refresh] = user.id
        return access to refresh
    }

    /** The user an access token belongs to; null when it is malformed, forged, expired or its user is gone. */
    fun userOf(accessToken: String): User? = try {
        store.users[verifier.verify(accessToken).subject]
    } catch (_: JWTVerificationException) {
        null
    }

    /** Spends [refreshToken]: a new pair for its user, or null when it is unknown or already used. */
    fun rotate(refreshToken: String): Pair<String, String>? {
        val user = refreshTokens.remove(refreshToken)?.let { store.users[it] } ?: return null
        return issue(user)
    }

    fun revokeAll(userId: String) {
        refreshTokens.values.removeIf { it == userId }
    }
}
