package ru.welberen.mobile

import android.content.Context

/**
 * The stored session: access token, refresh token and user id. With remember-me the session is
 * written to SharedPreferences and survives a restart; without it, it lives in memory only.
 * A sign-in that waits for its two-factor code keeps its e-mail and remember-me choice here.
 */
object AuthStore {
  private const val PREFS = "welberen_auth"

  private data class Session(val token: String, val refresh: String, val userId: String?, val remember: Boolean)

  data class PendingLogin(val email: String, val rememberMe: Boolean)

  @Volatile private var memory: Session? = null
  @Volatile private var pendingLogin: PendingLogin? = null

  private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  @Synchronized
  private fun session(ctx: Context): Session? {
    memory?.let { return it }
    val p = prefs(ctx)
    val token = p.getString("token", null) ?: return null
    return Session(token, p.getString("refreshToken", "").orEmpty(), p.getString("userId", null), remember = true)
      .also { memory = it }
  }

  @Synchronized
  private fun store(ctx: Context, s: Session) {
    memory = s
    val edit = prefs(ctx).edit().clear()
    if (s.remember) edit.putString("token", s.token).putString("refreshToken", s.refresh).putString("userId", s.userId)
    edit.apply()
  }

  fun getToken(ctx: Context): String? = session(ctx)?.token

  fun getRefreshToken(ctx: Context): String? = session(ctx)?.refresh?.ifBlank { null }

  fun getUserId(ctx: Context): String? = session(ctx)?.userId

  fun saveTokens(ctx: Context, token: String, refresh: String, rememberMe: Boolean, userId: String?) =
    store(ctx, Session(token, refresh, userId, rememberMe))

  /** A refresh keeps the user and the remember-me choice of the session it renews. */
  fun updateTokens(ctx: Context, token: String, refresh: String) {
    val s = session(ctx)
    store(ctx, Session(token, refresh, s?.userId, s?.remember ?: true))
  }

  fun setPendingLoginCredentials(email: String, rememberMe: Boolean) {
    pendingLogin = PendingLogin(email, rememberMe)
  }

  fun getPendingLoginCredentials(): PendingLogin? = pendingLogin

  fun consumePendingLoginCredentials(ctx: Context): PendingLogin? =
    pendingLogin.also { pendingLogin = null }

  @Synchronized
  fun clear(ctx: Context) {
    memory = null
    pendingLogin = null
    prefs(ctx).edit().clear().apply()
  }
}
