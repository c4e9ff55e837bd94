/*
 * Builds the user's own profile screen as a scrolling stack of glass cards and runs its network
 * work. State lives in remembered MutableState objects that are handed down to the card
 * composables and to the save and password actions, so child code writes directly into this
 * screen's state. Network calls run in the composition's coroutine scope on Dispatchers.IO. A
 * successful fetch or photo upload replaces current and is passed up through onUserUpdated, and
 * their outcomes go through showOk/showErr into one shared status slot. The logout dialog sits
 * outside the scrolling column and is driven by a flag that LogoutRowContent receives.
 */
package ru.welberen.mobile.ui.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.User
import ru.welberen.mobile.ui.auth.PROFILE_TYPE_LABELS
import ru.welberen.mobile.ui.components.GlassAlertDialog
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassCard
import ru.welberen.mobile.ui.components.GlassNavContentInset
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.components.GlassTextField
import ru.welberen.mobile.ui.components.glassFieldShape
import ru.welberen.mobile.ui.components.glassOutlinedTextFieldColors
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.ThemeMode
import ru.welberen.mobile.ui.theme.blue50
import ru.welberen.mobile.ui.theme.blue800
import java.io.File

/**
 * The own profile (the "Профиль" section): the card with the avatar, the data rows with the name /
 * phone form and the password form, the theme, the links to courses, TOS, help and the update
 * screen, and sign-out behind a dialog. [user] shows at once; the server's copy replaces it.
 */
@Composable
fun ProfileScreen(
    user: User?,
    onUserUpdated: (User) -> Unit,
    themeMode: ThemeMode,
    onThemeChange: (ThemeMode) -> Unit,
    onLogout: () -> Unit,
    onOpenLms: (() -> Unit)?,
    onOpenTos: (() -> Unit)?,
    onOpenHelp: (() -> Unit)?,
    onOpenUpdate: (() -> Unit)?,
    onOpenMusic: (() -> Unit)? = null,
) {
    // Captured by the photo picker callback and used later on the IO thread to reach cacheDir and
    // the content resolver.
    val context = LocalContext.current
    // Tied to this composition: the photo upload, profile save and password change launched here
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Seeded from user on the first composition only. Because remember has no key, a later user
    // argument is not picked up here; only the fetch, the upload and code that receives this state
    // can replace it.
    val current = remember { mutableStateOf(user) }
    // One status slot shared by the fetch, the upload, the save and password actions and the music
    // section. A new message overwrites the previous one, and statusIsError records whether it is
    // an error.
    val status = remember { mutableStateOf<String?>(null) }
    val statusIsError = remember { mutableStateOf(false) }
    // True from the moment a photo is picked until its upload coroutine finishes, on success or on
    // failure.
    val uploadingPhoto = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    val showEdit = remember { mutableStateOf(false) }
    val showPassword = remember { mutableStateOf(false) }
    // Shared by both forms, so while either the save or the password request is in flight, both
    // primary buttons show loading.
    val saving = remember { mutableStateOf(false) }
    // Edit-form buffers. They are refilled from the current user each time the form opens, so
    // edits abandoned with Отмена are discarded on the next open.
    val first = remember { mutableStateOf("") }
    val last = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    // Password buffers are never refilled or cleared in this function; Отмена only hides the form,
    // so reopening it shows what was typed before.
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once per entry into composition, not on recompositions. On failure
    // the screen keeps showing the user it was given, and the error goes to the status slot.
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { fetchMe() } }
            .onSuccess { current.value = it; onUserUpdated(it) }
            .onFailure { showErr(statusIsError, status, it.message) }
    }

    // No pick (null) changes nothing.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val me = current.value
        // Does nothing if the picker was closed without a choice or if no user is known yet, since
        // the upload needs the user's id.
        if (uri == null || me == null) return@rememberLauncherForActivityResult
        // Set before launching so the progress state shows right away rather than after the
        // coroutine starts.
        uploadingPhoto.value = true
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { uploadProfilePhoto(context, me.id, uri) } }
                .onSuccess { current.value = it; onUserUpdated(it); showOk(statusIsError, status, "Фото обновлено") }
                .onFailure { showErr(statusIsError, status, it.message) }
            // Reached after both outcomes, because runCatching turns a thrown upload into a
            // failure result.
            uploadingPhoto.value = false
        }
    }

    val profileType = current.value?.profileType
    // Falls back in two steps: a type missing from PROFILE_TYPE_LABELS shows its raw value, and a
    // null type (no user yet, or none set) shows "Пользователь".
    val profileTypeLabel = PROFILE_TYPE_LABELS[profileType] ?: profileType ?: "Пользователь"
    GlassAmbientBackground {
        // One scrolling column of cards spaced 16.dp apart; the bottom padding uses
        // GlassNavContentInset instead of 16.dp.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = GlassNavContentInset),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            GlassCard(Modifier.fillMaxWidth()) {
                // The top card receives the picker launcher and the status states, so it can start
                // a pick and reach the upload flag and the shared message.
                ProfileCardContent(profileTypeLabel, photoPicker, current, uploadingPhoto, status, statusIsError)
            }
            GlassCard(Modifier.fillMaxWidth()) {
                ProfileScreenInfoRows(profileTypeLabel, current)
                SoftDivider()
                // Snapshot read during composition. The save and password lambdas below capture
                // this value, so each request uses the id of the user shown when the button was
                // drawn.
                val me = current.value
                // Needs both the flag and a user: with showEdit true but no user yet, the edit row
                // shows instead of the form.
                if (showEdit.value && me != null) {
                    GlassTextField(first.value, { first.value = it }, "Имя", Modifier.fillMaxWidth())
                    GlassTextField(last.value, { last.value = it }, "Фамилия", Modifier.fillMaxWidth())
                    GlassTextField(phone.value, { phone.value = it }, "Телефон", Modifier.fillMaxWidth())
                    GlassPrimaryButton(
                        text = "Сохранить",
                        onClick = {
                            saving.value = true
                            scope.launch {
                                // Runs in the screen scope with the shared states; saving was
                                // already set to true in the click handler before the launch.
                                SaveProfileAction(saving, statusIsError, status, showEdit, current, onUserUpdated, me.id, first, last, phone)
                            }
                        },
                        modifier = Modifier.padding(top = 8.dp),
                        loading = saving.value,
                    )
                    TextButton(onClick = { showEdit.value = false }) { Text("Отмена") }
                } else {
                    // Opening the form copies in the current values; a null name or phone becomes
                    // an empty field through orEmpty.
                    ActionRow(Icons.Outlined.Edit, "Редактировать профиль") {
                        first.value = me?.firstName.orEmpty()
                        last.value = me?.lastName.orEmpty()
                        phone.value = me?.phone.orEmpty()
                        showEdit.value = true
                    }
                }
                SoftDivider()
                if (showPassword.value && me != null) {
                    PasswordField(oldPassword, "Текущий пароль")
                    PasswordField(newPassword, "Новый пароль")
                    // Enabled only when both fields have text; no length or match rule is checked
                    // here.
                    GlassPrimaryButton(
                        text = "Сменить пароль",
                        onClick = {
                            saving.value = true
                            scope.launch {
                                ChangePasswordAction(me.id, oldPassword, newPassword, saving, statusIsError, status, showPassword)
                            }
                        },
                        modifier = Modifier.padding(top = 8.dp),
                        enabled = oldPassword.value.isNotEmpty() && newPassword.value.isNotEmpty(),
                        loading = saving.value,
                    )
                    TextButton(onClick = { showPassword.value = false }) { Text("Отмена") }
                } else {
                    ActionRow(Icons.Outlined.Lock, "Сменить пароль") { showPassword.value = true }
                }
            }
            // Own tracks; "all" opens "music".
            current.value?.let { me ->
                ProfileMusicSection(me.id, isSelf = true, onOpenAll = onOpenMusic, onMessage = { showOk(statusIsError, status, it) })
            }
            // Theme changes go straight to the caller; this screen keeps no copy of themeMode.
            AppearanceCard(themeMode, onThemeChange, onOpenUpdate)
            GlassCard(Modifier.fillMaxWidth()) {
                ProfileScreenActions(onOpenLms, onOpenTos, onOpenHelp)
                SoftDivider()
                // Receives only the dialog flag; the dialog itself is drawn at the end of this
                // function, outside the scrolling column.
                LogoutRowContent(showLogoutDialog)
            }
        }
    }

    if (showLogoutDialog.value) {
        // Dismissing only hides the dialog; confirming hides it first and then calls onLogout.
        GlassAlertDialog(
            onDismissRequest = { showLogoutDialog.value = false },
            title = "Выйти из аккаунта?",
            confirmLabel = "Выйти",
            onConfirm = {
                showLogoutDialog.value = false
                onLogout()
            },
            icon = Icons.AutoMirrored.Outlined.Logout,
            confirmDestructive = true,
        )
    }
}

/** Copies the picked image to the cache and sends it as the new avatar; the copy is removed after. */
private fun uploadProfilePhoto(context: Context, userId: String, uri: Uri): User {
    // createTempFile picks a unique name in cacheDir, so concurrent uploads write to separate
    // files.
    val file = File.createTempFile("avatar", ".jpg", context.cacheDir)
    try {
        // openInputStream can return null. The !! then throws, and like any exception here it
        // reaches the caller's runCatching and becomes an error message. use closes both streams
        // even when the copy fails.
        context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        // The type reported by the resolver is sent as is; image/jpeg is used only when it is
        // unknown, whatever the file's suffix.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        return Api.updateProfilePhoto(userId, mime, file)
    } finally {
        // Runs after the return value is computed and also when any step throws, so the cached
        // copy is removed whether the upload succeeds or fails.
        file.delete()
    }
}

/**
 * Masked, single-line field in the glass style that writes every keystroke straight into the given
 * state.
 */
@Composable
private fun PasswordField(state: MutableState<String>, label: String) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        shape = glassFieldShape,
        colors = glassOutlinedTextFieldColors(),
    )
}

/**
 * Both helpers set the flag and the text together so the message and its kind don't disagree.
 * showErr falls back to "Что-то пошло не так" when the exception has no message.
 */
internal fun showOk(isError: MutableState<Boolean>, status: MutableState<String?>, msg: String) {
    isError.value = false
    status.value = msg
}

internal fun showErr(isError: MutableState<Boolean>, status: MutableState<String?>, msg: String?) {
    isError.value = true
    status.value = msg ?: "Что-то пошло не так"
}

/** The profile type as a small pill. */
@Composable
internal fun RoleChip(text: String) {
    // A 999.dp corner radius is larger than half of the chip's height, so the ends come out fully
    // round.
    Surface(shape = RoundedCornerShape(999.dp), color = blue50) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = blue800,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** A tappable row: icon in [accent], title and, when [showChevron], an arrow. */
@Composable
internal fun ActionRow(
    icon: ImageVector,
    title: String,
    accent: Color = blue800,
    showChevron: Boolean = true,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the 12.dp above and below the content are part of the tap
    // area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = accent)
        // weight(1f) lets the title take the free width and pushes the chevron to the end of the
        // row.
        Text(title, modifier = Modifier.weight(1f), color = AppTheme.colors.onSurface, fontWeight = FontWeight.Medium)
        if (showChevron) {
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = AppTheme.colors.iconMuted)
        }
    }
}

@Composable
internal fun SoftDivider() {
    // Thin rule in the theme's divider colour, used between rows inside cards.
    HorizontalDivider(color = AppTheme.colors.divider)
}

/** Icon, label and value; a [muted] value is greyed, e.g. "Не указан". */
@Composable
internal fun InfoRow(icon: ImageVector, label: String, value: String, muted: Boolean = false) {
    // Non-interactive row: unlike ActionRow, it has no clickable.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = blue800, modifier = Modifier.size(22.dp))
        Column {
            Text(label, color = AppTheme.colors.secondaryText, style = MaterialTheme.typography.labelMedium)
            // Label on top, value below; muted changes only the value's colour.
            Text(value, color = if (muted) AppTheme.colors.mutedText else AppTheme.colors.onSurface)
        }
    }
}
