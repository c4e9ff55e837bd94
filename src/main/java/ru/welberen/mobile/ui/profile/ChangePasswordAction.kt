package ru.welberen.mobile.ui.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api

// Changes the password on the IO dispatcher and clears the password fields on success.
internal suspend fun ChangePasswordAction(
    id: String, old: MutableState<String>, nw: MutableState<String>,
    saving: MutableState<Boolean>, statusIsError: MutableState<Boolean>,
    status: MutableState<String?>, showPassword: MutableState<Boolean>,
) {
    // Passwords are sent untrimmed, unlike profile fields. Fields are cleared only on success, so
    // a failed attempt can be retried. The server may refuse with false instead of an error.
    runCatching { withContext(Dispatchers.IO) { Api.changePassword(id, old.value, nw.value) } }
        .onSuccess { ok ->
            if (ok) { showOk(statusIsError, status, "Пароль изменён"); old.value = ""; nw.value = ""; showPassword.value = false }
            else showErr(statusIsError, status, "Пароль не изменён")
        }
        .onFailure { showErr(statusIsError, status, it.message) }
    // Runs after either outcome, so the saving flag is released.
    saving.value = false
}
