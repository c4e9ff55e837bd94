/*
 * Renders the profile completion form inside a card column: a heading, the profile type, one input
 * per field, an optional form-level error, a save button and a logout button. All state comes from
 * the caller as snapshot maps and mutable states, so edits made here and by submitProfile trigger
 * recomposition. Field values and per-field errors are both keyed by field key, and editing a
 * field stores the new text and clears that key's error. While busy is true, every input and both
 * buttons are disabled. boolMenuKey records which yes/no menu is open, and dateFieldKey records
 * which field's date was tapped; nothing here opens a date picker.
 */
package ru.welberen.mobile.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import ru.welberen.mobile.data.User
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.components.glassFieldShape
import ru.welberen.mobile.ui.components.glassOutlinedTextFieldColors
import ru.welberen.mobile.ui.theme.AppTheme

/**
 * Implements a composable function taking ColumnScope, so an instance can be passed wherever card
 * content is expected. The class owns no state of its own; it only reads and writes the caller's
 * state objects.
 */
private class ProfileCompletionContent(
    private val profileType: String,
    private val fields: List<ProfileField>,
    private val values: SnapshotStateMap<String, String>,
    private val onStatus: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val user: User,
    private val onCompleted: (User) -> Unit,
    private val onLogout: () -> Unit,
    private val errors: SnapshotStateMap<String, String>,
    private val busy: MutableState<Boolean>,
    private val dateFieldKey: MutableState<String?>,
    private val boolMenuKey: MutableState<String?>,
    private val formError: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * The opt-in is required because ExposedDropdownMenuBox and menuAnchor are experimental
     * Material 3 APIs.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override operator fun invoke(cardScope: ColumnScope) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Text(
                text = "Заполните профиль",
                color = AppTheme.colors.authInk,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            // When PROFILE_TYPE_LABELS has no entry for the type, the raw profileType is shown, so
            // an unmapped type "x" renders as "Тип: x.".
            Text(
                text = "Тип: ${PROFILE_TYPE_LABELS[profileType] ?: profileType}. Без этого шага основной функционал недоступен.",
                color = AppTheme.colors.authMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Fields render in list order. Two fields with the same key would share one value
            // entry and one error entry.
            for (fld in fields) {
                when (fld.type) {
                    FieldType.BOOL -> {
                        // Only the exact string "true" shows "Да". A missing entry, "", "false" or
                        // any other text shows "Нет", so an untouched field displays "Нет"
                        // although values holds nothing for it until a menu item is picked.
                        val boolLabel = if ((values[fld.key] ?: "") == "true") "Да" else "Нет"
                        // boolMenuKey holds a single key, so at most one yes/no menu is open at a
                        // time. While busy, this guard ignores both opening and closing through
                        // the anchor.
                        ExposedDropdownMenuBox(
                            expanded = boolMenuKey.value == fld.key,
                            onExpandedChange = { expanded ->
                                if (!busy.value) boolMenuKey.value = if (expanded) fld.key else null
                            },
                        ) {
                            // The field is read-only and its value change is a no-op; the
                            // PrimaryNotEditable anchor makes tapping it toggle the menu instead
                            // of bringing up a keyboard.
                            OutlinedTextField(
                                value = boolLabel,
                                onValueChange = {},
                                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                                label = { Text(fld.label) },
                                singleLine = true,
                                readOnly = true,
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = boolMenuKey.value == fld.key)
                                },
                                supportingText = errors[fld.key]?.let { err -> { Text(err) } },
                                isError = errors[fld.key] != null,
                                shape = glassFieldShape,
                                colors = glassOutlinedTextFieldColors(),
                            )
                            // Dismissing clears the key without checking busy, so an open menu can
                            // still close while a save is running.
                            DropdownMenu(
                                expanded = boolMenuKey.value == fld.key,
                                onDismissRequest = { boolMenuKey.value = null },
                            ) {
                                // Picking an option stores "true" or "false" as a string, clears
                                // that field's error and closes the menu. Both options are
                                // disabled while busy.
                                DropdownMenuItem(
                                    text = { Text("Да") },
                                    enabled = !busy.value,
                                    onClick = {
                                        values[fld.key] = "true"
                                        errors.remove(fld.key)
                                        boolMenuKey.value = null
                                    },
                                )
                                DropdownMenuItem(
                                    text = { Text("Нет") },
                                    enabled = !busy.value,
                                    onClick = {
                                        values[fld.key] = "false"
                                        errors.remove(fld.key)
                                        boolMenuKey.value = null
                                    },
                                )
                            }
                        }
                    }
                    FieldType.DATE -> {
                        // An unset field passes "" to formatDateDisplay. The stored text is
                        // whatever format that function accepts.
                        val displayDate = formatDateDisplay(values[fld.key] ?: "")
                        // Read-only field; tapping it records the key of the field whose date is being picked
                        OutlinedTextField(
                            value = displayDate,
                            onValueChange = {},
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !busy.value) { dateFieldKey.value = fld.key },
                            enabled = !busy.value,
                            readOnly = true,
                            label = { Text(fld.label) },
                            trailingIcon = {
                                IconButton(
                                    onClick = { dateFieldKey.value = fld.key },
                                    enabled = !busy.value,
                                ) {
                                    // The content description gives the icon-only button an
                                    // accessible label for screen readers.
                                    Icon(Icons.Outlined.CalendarToday, contentDescription = "Выбрать дату")
                                }
                            },
                            supportingText = errors[fld.key]?.let { err -> { Text(err) } },
                            isError = errors[fld.key] != null,
                            shape = glassFieldShape,
                            colors = glassOutlinedTextFieldColors(),
                        )
                    }
                    // A multi-line field that starts at 3 lines tall and grows to 6; beyond that
                    // its content scrolls.
                    FieldType.TEXTAREA -> {
                        OutlinedTextField(
                            value = values[fld.key] ?: "",
                            onValueChange = {
                                values[fld.key] = it
                                errors.remove(fld.key)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                            label = { Text(fld.label) },
                            supportingText = errors[fld.key]?.let { err -> { Text(err) } },
                            isError = errors[fld.key] != null,
                            singleLine = false,
                            minLines = 3,
                            maxLines = 6,
                            shape = glassFieldShape,
                            colors = glassOutlinedTextFieldColors(),
                        )
                    }
                    else -> {
                        // Every type other than BOOL, DATE and TEXTAREA lands here, including
                        // TAGS, which is the only one of them that is not single-line.
                        OutlinedTextField(
                            value = values[fld.key] ?: "",
                            onValueChange = {
                                values[fld.key] = it
                                errors.remove(fld.key)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                            label = { Text(fld.label) },
                            supportingText = errors[fld.key]?.let { err -> { Text(err) } },
                            isError = errors[fld.key] != null,
                            // Tag lists may span several lines
                            singleLine = fld.type != FieldType.TAGS,
                            shape = glassFieldShape,
                            colors = glassOutlinedTextFieldColors(),
                        )
                    }
                }
            }
            // The value is copied into a local so the null check can smart-cast it; a
            // MutableState's value cannot be smart-cast directly.
            val topError = formError.value
            if (topError != null) Text(topError, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            // submitProfile receives the same shared maps and states, so validation errors,
            // formError and busy set there show up on this form. The button shows its loading
            // state and ignores taps while busy.
            GlassPrimaryButton(
                text = "Сохранить и продолжить",
                onClick = {
                    submitProfile(onStatus, coroutineScope, errors, fields, values, formError, busy, onCompleted, user, profileType)
                },
                enabled = !busy.value,
                loading = busy.value,
            )
            // Logout is disabled while busy, so it cannot run in the middle of a save.
            TextButton(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { logoutButtonLabel() }
        }
    }
}
