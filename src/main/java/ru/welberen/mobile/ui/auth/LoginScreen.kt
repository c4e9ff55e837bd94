package ru.welberen.mobile.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.AuthStore
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.User
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassCard
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.theme.AppTheme

/**
 * Вход по e-mail и паролю. Пользователь с двухфакторной защитой уходит на шаг кода через
 * [onTwoFactor] с его id; остальным токены сохраняются, и профиль передаётся в [onLoggedIn].
 */
@Composable
fun LoginScreen(
    onLoggedIn: (User) -> Unit,
    onTwoFactor: (userId: String) -> Unit,
    onRegister: (email: String) -> Unit,
    onStatus: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Coming back from the code step keeps the e-mail that was typed before it.
    var email by remember { mutableStateOf(AuthStore.getPendingLoginCredentials()?.email.orEmpty()) }
    var password by remember { mutableStateOf("") }
    var rememberMe by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var resetOpen by remember { mutableStateOf(false) }

    if (resetOpen) {
        PasswordResetCard(email, onStatus, onClose = { resetOpen = false })
        return
    }

    fun submit() {
        if (email.isBlank() || password.isBlank()) {
            error = "Введите e-mail и пароль"
            return
        }
        busy = true
        error = null
        scope.launch {
            runCatching {
                val resp = withContext(Dispatchers.IO) { Api.login(email.trim(), password) }
                if (resp.optBoolean("requiresTwoFactor", false)) {
                    AuthStore.setPendingLoginCredentials(email.trim(), rememberMe)
                    onTwoFactor(resp.getString("userId"))
                    return@runCatching
                }
                // The server's message is shown as it is; a missing "success" counts as failure.
                if (!resp.optBoolean("success", false)) throw IllegalStateException(resp.optString("message", "Неверный e-mail или пароль"))
                val token = resp.getString("token")
                // As in the two-factor step, the tokens are stored only once this token has given
                // the profile and its id.
                val me = withContext(Dispatchers.IO) { Api.getMe(token) }
                AuthStore.saveTokens(context, token, resp.optString("refreshToken", ""), rememberMe, me.id)
                onLoggedIn(me)
            }.onFailure { error = it.message ?: "Ошибка входа" }
            busy = false
        }
    }

    AuthCard("Вход") {
        GlassField(email, { email = it; error = null }, "E-mail", busy)
        GlassField(password, { password = it; error = null }, "Пароль", busy, password = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = rememberMe, enabled = !busy, onCheckedChange = { rememberMe = it })
            Text("Запомнить меня", color = AppTheme.colors.authInk, style = MaterialTheme.typography.bodyMedium)
        }
        error?.let { Text(it, color = AppTheme.colors.accentRed, style = MaterialTheme.typography.bodySmall) }
        GlassPrimaryButton(text = "Войти", onClick = { submit() }, enabled = !busy, loading = busy)
        TextButton(onClick = { resetOpen = true }, enabled = !busy) { Text("Забыли пароль?") }
        TextButton(onClick = { onRegister(email.trim()) }, enabled = !busy) { Text("Заявка на регистрацию") }
    }
}

/** Запрос письма со ссылкой для установки нового пароля; ответ сервера уходит в [onStatus]. */
@Composable
private fun PasswordResetCard(initialEmail: String, onStatus: (String) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf(initialEmail) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    AuthCard("Восстановление пароля") {
        GlassField(email, { email = it; error = null }, "E-mail", busy)
        error?.let { Text(it, color = AppTheme.colors.accentRed, style = MaterialTheme.typography.bodySmall) }
        GlassPrimaryButton(
            text = "Отправить ссылку",
            enabled = !busy && email.isNotBlank(),
            loading = busy,
            onClick = {
                busy = true
                scope.launch {
                    runCatching { withContext(Dispatchers.IO) { Api.requestPasswordReset(email.trim()) } }
                        .onSuccess { onStatus(it); onClose() }
                        .onFailure { error = it.message ?: "Не удалось отправить письмо" }
                    busy = false
                }
            },
        )
        TextButton(onClick = onClose, enabled = !busy) { Text("Назад") }
    }
}

/**
 * Установка пароля по ссылке из письма (deep link set-password?token=…). [onDone] получает
 * ответ сервера.
 */
@Composable
fun SetPasswordScreen(token: String, onDone: (String) -> Unit, onCancel: () -> Unit) {
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    AuthCard("Новый пароль") {
        GlassField(password, { password = it; error = null }, "Пароль", busy, password = true)
        GlassField(repeat, { repeat = it; error = null }, "Повторите пароль", busy, password = true)
        error?.let { Text(it, color = AppTheme.colors.accentRed, style = MaterialTheme.typography.bodySmall) }
        GlassPrimaryButton(
            text = "Сохранить пароль",
            enabled = !busy,
            loading = busy,
            onClick = {
                when {
                    password.isBlank() -> error = "Введите пароль"
                    password != repeat -> error = "Пароли не совпадают"
                    else -> {
                        busy = true
                        scope.launch {
                            // setPassword throws with the server's message when success is false.
                            runCatching { withContext(Dispatchers.IO) { Api.setPassword(token, password) } }
                                .onSuccess(onDone)
                                .onFailure { error = it.message ?: "Не удалось установить пароль" }
                            busy = false
                        }
                    }
                }
            },
        )
        TextButton(onClick = onCancel, enabled = !busy) { Text("Отмена") }
    }
}

/** Общая рамка экранов входа: фон, карточка по центру и заголовок. */
@Composable
internal fun AuthCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    GlassAmbientBackground {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GlassCard(modifier = Modifier.fillMaxWidth().widthIn(max = 440.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(title, color = AppTheme.colors.authInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    content()
                }
            }
        }
    }
}
