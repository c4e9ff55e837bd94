/*
 * Sends the edited profile to the server on the IO dispatcher. On success it stores the returned
 * user locally and passes it to the callback, reports success and closes the editor. Any thrown
 * error is shown as the status message instead.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.User

// Saves the edited profile on the IO dispatcher and reports the outcome in the status line.
internal suspend fun SaveProfileAction(
    saving: MutableState<Boolean>, statusIsError: MutableState<Boolean>,
    status: MutableState<String?>, showEdit: MutableState<Boolean>,
    current: MutableState<User?>, onUserUpdated: (User) -> Unit,
    id: String, first: MutableState<String>, last: MutableState<String>, phone: MutableState<String>,
) {
    // Fields are trimmed before sending and a blank phone becomes null: "  " is sent as null, "
    // 123 " as "123".
    runCatching { withContext(Dispatchers.IO) { Api.updateUser(id, first.value.trim(), last.value.trim(), phone.value.trim().ifBlank { null }) } }
        .onSuccess { u -> current.value = u; onUserUpdated(u); showOk(statusIsError, status, "Профиль сохранён"); showEdit.value = false }
        .onFailure { showErr(statusIsError, status, it.message) }
    // This runs after either branch, so the saving flag clears on success and on failure alike.
    saving.value = false
}
