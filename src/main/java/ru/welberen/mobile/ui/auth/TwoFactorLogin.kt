package ru.welberen.mobile.ui.auth

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.welberen.mobile.AuthStore
import ru.welberen.mobile.data.User

/** Second login step: checks the code, stores the tokens and hands the signed-in user on. */
private suspend fun twoFactorLogin(
    context: Context,
    userId: String,
    rememberMe: Boolean,
    code: MutableState<String>,
    setError: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    onLoggedIn: (User) -> Unit,
) {
    runCatching {
        val resp = withContext(Dispatchers.IO) { api.loginTwoFactor(userId, code.value) }
        // A missing "success" counts as failure, and the server's message becomes the shown error.
        if (!resp.optBoolean("success", false)) throw IllegalStateException(resp.optString("message", "Неверный код"))
        val token = resp.getString("token")
        // The profile is fetched before saving, so tokens are stored only after this token works
        // and me.id is known.
        val me = withContext(Dispatchers.IO) { api.me(token) }
        val refresh = resp.optString("refreshToken", "")
        AuthStore.saveTokens(context, token, refresh, rememberMe, me.id)
        AuthStore.consumePendingLoginCredentials(context)
        onLoggedIn(me)
    }.onFailure { setError(it.message ?: "Ошибка") }
    // Runs after success and failure alike.
    setBusy(false)
}
