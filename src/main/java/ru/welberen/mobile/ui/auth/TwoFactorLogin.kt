/*
 * Shows the second login step (a code field with confirm and back buttons) and runs the code check
 * on a coroutine from the screen's scope. The screen owns the code, error and busy states. The
 * suspend helper reads the code and reports back through the error and busy callbacks, so the
 * confirm and back buttons stay disabled until the helper clears busy.
 */
package ru.welberen.mobile.ui.auth

import android.content.Context

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.welberen.mobile.AuthStore
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.User
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.theme.AppTheme

/**
 * Шаг кода двухфакторной защиты после входа по паролю. Выбор «Запомнить меня» берётся из входа,
 * который ждёт этого шага.
 */
@Composable
fun TwoFactorScreen(userId: String, onLoggedIn: (User) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    AuthCard("Код подтверждения") {
        // Typing clears any shown error, so a stale failure message disappears as soon as the user
        // edits the code.
        GlassField(code.value, { code.value = it; error = null }, "Код из приложения или SMS", busy)
        error?.let { Text(it, color = AppTheme.colors.accentRed, style = MaterialTheme.typography.bodySmall) }
        GlassPrimaryButton(
            text = "Подтвердить",
            enabled = !busy && code.value.isNotBlank(),
            loading = busy,
            onClick = {
                busy = true
                error = null
                scope.launch {
                    // With no pending credentials, the choice defaults to true, so the session is
                    // remembered.
                    val rememberMe = AuthStore.getPendingLoginCredentials()?.rememberMe ?: true
                    twoFactorLogin(context, userId, rememberMe, code, { error = it }, { busy = it }, onLoggedIn)
                }
            },
        )
        TextButton(onClick = onBack, enabled = !busy) { Text("Назад") }
    }
}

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
        val resp = withContext(Dispatchers.IO) { Api.completeTwoFactor(userId, code.value) }
        // A reply without success set to true becomes an exception carrying the server's message,
        // or "Неверный код" if there is none, and onFailure shows that message.
        if (!resp.optBoolean("success", false)) throw IllegalStateException(resp.optString("message", "Неверный код"))
        val token = resp.getString("token")
        val me = withContext(Dispatchers.IO) { Api.getMe(token) }
        val refresh = resp.optString("refreshToken", "")
        // Tokens are saved only after getMe succeeds, and a missing refresh token is stored as an
        // empty string.
        AuthStore.saveTokens(context, token, refresh, rememberMe, me.id)
        AuthStore.consumePendingLoginCredentials(context)
        onLoggedIn(me)
    }.onFailure { setError(it.message ?: "Ошибка") }
    // Runs after both success and failure, which re-enables the buttons.
    setBusy(false)
}
