/*
 * Renders the registration wizard body for a three-step flow held in the shared step counter:
 * personal data at step 1, address at step 2, and any other value shows profile type, invite code
 * and terms consent. Every input writes straight into caller-owned MutableState holders, so the
 * caller keeps the form's values across recompositions and can prefill them. Validation errors
 * come in through the fieldErrors map, keyed by field name. Each editable field removes its own
 * key when changed, so its message clears as soon as the user edits it. The primary button checks
 * steps 1 and 2 before advancing and calls submit on the last step, and the back button goes down
 * one step or leaves the wizard.
 */
package ru.welberen.mobile.ui.auth

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.welberen.mobile.data.RegionItem
import ru.welberen.mobile.ui.components.glassFieldShape
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.components.glassOutlinedTextFieldColors
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * Content of the registration card: a three-step wizard (personal data, address, profile and consent)
 * followed by the navigation buttons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.RegisterScreenColumnContent(
    email: MutableState<String>,
    inviteCode: MutableState<String>,
    onStatus: Function1<String, Unit>,
    scope: CoroutineScope,
    onSuccess: Function1<Boolean, Unit>,
    onBack: Function0<Unit>,
    step: MutableIntState,
    fullName: MutableState<String>,
    fieldErrors: MutableState<Map<String, String>>,
    busy: MutableState<Boolean>,
    dateOfBirth: MutableState<String>,
    showDatePicker: MutableState<Boolean>,
    phone: MutableState<String>,
    regionsError: MutableState<String?>,
    regionMenuOpen: MutableState<Boolean>,
    regionsLoading: MutableState<Boolean>,
    regions: MutableState<List<RegionItem>>,
    selectedRegionName: String,
    regionId: MutableState<String?>,
    index: MutableState<String>,
    locality: MutableState<String>,
    street: MutableState<String>,
    house: MutableState<String>,
    building: MutableState<String>,
    apartment: MutableState<String>,
    profileMenuOpen: MutableState<Boolean>,
    selectedProfileLabel: String,
    profileType: MutableState<String>,
    acceptedTerms: MutableState<Boolean>,
    context: Context,
    formError: MutableState<String?>,
) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The header and the progress bar both read step.intValue, so changing the counter
                // redraws both.
                StepHeader(step.intValue)

                // Progress is step divided by three, so step 1 shows about 0.33, step 2 about 0.67
                // and step 3 a full bar.
                LinearProgressIndicator(
                    progress = { step.intValue / 3f },
                    modifier = Modifier.fillMaxWidth(),
                    color = blue800,
                )

                // Any step other than 1 or 2 gets the last title. This matches the else branches
                // of the content and button switches below.
                Text(
                    text = when (step.intValue) {
                        1 -> "Личные данные"
                        2 -> "Адрес"
                        else -> "Профиль и согласие"
                    },
                    style = MaterialTheme.typography.titleMedium,
                    color = AppTheme.colors.authInk,
                    fontWeight = FontWeight.SemiBold,
                )
                // Only the current step's fields are composed. Values on hidden steps survive
                // because they live in the caller's state, not in this composable.
                when (step.intValue) {
                    1 -> {
                        // Writing fieldErrors.value -= key assigns a new map without that key,
                        // because a read-only Map only offers minus. The new value makes the state
                        // trigger recomposition, so the error text disappears on the next frame.
                        GlassField(fullName.value, { fullName.value = it; fieldErrors.value -= "fullName" }, "ФИО", busy.value, fieldErrors.value["fullName"])
                        // The date field is read-only and ignores typed changes, so dateOfBirth is
                        // only set from outside, through the picker that showDatePicker opens. The
                        // raw stored value is passed through formatDobDisplay for display only.
                        OutlinedTextField(
                            value = formatDobDisplay(dateOfBirth.value),
                            onValueChange = {},
                            label = { Text("Дата рождения") },
                            trailingIcon = {
                                IconButton(onClick = { showDatePicker.value = true }, enabled = !busy.value) {
                                    // Both the trailing icon and the clickable modifier on the
                                    // whole field open the picker. Each is disabled while busy, so
                                    // no picker opens during a request.
                                    Icon(Icons.Filled.DateRange, contentDescription = null)
                                }
                            },
                            supportingText = fieldErrors.value["dateOfBirth"]?.let { { Text(it) } },
                            readOnly = true,
                            enabled = !busy.value,
                            isError = fieldErrors.value.containsKey("dateOfBirth"),
                            shape = glassFieldShape,
                            colors = glassOutlinedTextFieldColors(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !busy.value) { showDatePicker.value = true },
                        )
                        // Phone text is stored exactly as typed. Checking its format is left to
                        // validateStep1.
                        GlassField(phone.value, { phone.value = it; fieldErrors.value -= "phone" }, "Телефон", busy.value, fieldErrors.value["phone"])
                        // Email is trimmed on every keystroke, so leading and trailing spaces
                        // never reach the stored value or validation.
                        GlassField(email.value, { email.value = it.trim(); fieldErrors.value -= "email" }, "Email", busy.value, fieldErrors.value["email"])
                    }

                    2 -> {
                        // A region loading error is shown above the dropdown, apart from the
                        // per-field error map.
                        regionsError.value?.let { text ->
                            Text(
                                text = text,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        // The region menu may open only when not busy, not loading and with at
                        // least one region. This is the same condition that enables the anchor
                        // field, so an empty list can never open an empty menu.
                        ExposedDropdownMenuBox(
                            expanded = (regionMenuOpen.value),
                            onExpandedChange = {
                                if (!busy.value && !regionsLoading.value && (regions.value).isNotEmpty()) {
                                    // The requested state is applied as-is, so a tap on the anchor
                                    // toggles the menu open or closed.
                                    regionMenuOpen.value = (it )
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                                // The anchor shows selectedRegionName, which the caller computes
                                // from regionId. This field only stores the id, so the caller
                                // keeps the displayed name in sync.
                                OutlinedTextField(
                                    value = selectedRegionName,
                                    onValueChange = {},
                                    modifier = Modifier
                                        .menuAnchor()
                                        .fillMaxWidth(),
                                    label = { Text("Регион проживания") },
                                    placeholder = { Text(if (regionsLoading.value) "Загрузка регионов…" else "Выберите регион") },
                                    trailingIcon = {
                                        if (regionsLoading.value) {
                                            // While regions load, a spinner replaces the dropdown
                                            // arrow and the placeholder switches to the loading
                                            // text.
                                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                                        } else {
                                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = (regionMenuOpen.value))
                                        }
                                    },
                                    singleLine = true,
                                    readOnly = true,
                                    enabled = !busy.value && !regionsLoading.value && (regions.value).isNotEmpty(),
                                    isError = fieldErrors.value.containsKey("address.regionId"),
                                    shape = glassFieldShape,
                                    colors = glassOutlinedTextFieldColors(),
                                )

                                // Picking an item stores only the region id, closes the menu and
                                // clears the address.regionId error. Dismissing only closes the
                                // menu and leaves the selection unchanged.
                                ExposedDropdownMenu(
                                    expanded = (regionMenuOpen.value),
                                    onDismissRequest = { regionMenuOpen.value = (false)},
                                ) {
                                    (regions.value).forEach { r ->
                                        DropdownMenuItem(
                                            text = { Text(r.name) },
                                            onClick = {
                                                regionId.value = (r.id)
                                                regionMenuOpen.value = (false)
                                                fieldErrors.value -= "address.regionId"
                                            },
                                        )
                                    }
                                }
                        }
                        // The postal index keeps only digits and at most six of them. For example,
                        // pasting "12a34-5678" leaves the digits "12345678", and take(6) stores
                        // "123456".
                        GlassField(index.value, { index.value = it.filter(Character::isDigit).take(6); fieldErrors.value -= "address.index" }, "Почтовый индекс", busy.value, fieldErrors.value["address.index"])
                        // Locality and house clear their address.* error keys on edit, matching
                        // the keys that validateStep2 is given through fieldErrors.
                        GlassField(locality.value, { locality.value = it; fieldErrors.value -= "address.locality" }, "Населённый пункт", busy.value, fieldErrors.value["address.locality"])
                        // Street, building and apartment are marked optional. They take no error
                        // text and clear no key.
                        GlassField(street.value, { street.value = it }, "Улица (необязательно)", busy.value)
                        GlassField(house.value, { house.value = it; fieldErrors.value -= "address.house" }, "Дом", busy.value, fieldErrors.value["address.house"])
                        GlassField(building.value, { building.value = it }, "Корпус (необязательно)", busy.value)
                        GlassField(apartment.value, { apartment.value = it }, "Квартира (необязательно)", busy.value)
                    }

                    else -> {
                        // The profile menu, unlike the region menu, only checks busy, because its
                        // two options are fixed in code.
                        ExposedDropdownMenuBox(
                            expanded = (profileMenuOpen.value),
                            onExpandedChange = { if (!busy.value) profileMenuOpen.value = (it )},
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                                // The anchor shows selectedProfileLabel, which the caller derives
                                // from profileType. The placeholder appears while that label is
                                // empty.
                                OutlinedTextField(
                                    value = selectedProfileLabel,
                                    onValueChange = {},
                                    modifier = Modifier
                                        .menuAnchor()
                                        .fillMaxWidth(),
                                    label = { Text("Тип профиля") },
                                    placeholder = { Text("Выберите") },
                                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = (profileMenuOpen.value)) },
                                    singleLine = true,
                                    readOnly = true,
                                    enabled = !busy.value,
                                    isError = fieldErrors.value.containsKey("profileType"),
                                    shape = glassFieldShape,
                                    colors = glassOutlinedTextFieldColors(),
                                )
                                // Each option stores a fixed code rather than the visible text:
                                // "ip" for the first item and "selfEmployed" for the second. It
                                // then closes the menu and clears the profileType error.
                                ExposedDropdownMenu(expanded = (profileMenuOpen.value), onDismissRequest = { profileMenuOpen.value = (false)}) {
                                    DropdownMenuItem(
                                        text = { Text("Индивидуальный предприниматель") },
                                        onClick = {
                                            profileType.value = ("ip")
                                            profileMenuOpen.value = (false)
                                            fieldErrors.value -= "profileType"
                                        },
                                    )
                                    // This item follows the same steps as the one above, with its
                                    // own code.
                                    DropdownMenuItem(
                                        text = { Text("Самозанятый") },
                                        onClick = {
                                            profileType.value = ("selfEmployed")
                                            profileMenuOpen.value = (false)
                                            fieldErrors.value -= "profileType"
                                        },
                                    )
                                }
                        }
                        // The invite code is trimmed on input. Its error is read and cleared under
                        // the inviteToken key, not a key named after the field.
                        GlassField(inviteCode.value, { inviteCode.value = it.trim(); fieldErrors.value -= "inviteToken" }, "Код приглашения (если есть)", busy.value, fieldErrors.value["inviteToken"])
                        // The checkbox and the consent text sit in one row. The text column takes
                        // the remaining width through weight(1f).
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Toggling consent also clears the acceptedTerms error, so the message
                            // hides once the box is changed.
                            Checkbox(
                                checked = (acceptedTerms.value),
                                onCheckedChange = { acceptedTerms.value = (it ); fieldErrors.value -= "acceptedTerms" },
                                enabled = !busy.value,
                                colors = CheckboxDefaults.colors(
                                    checkedColor = blue800,
                                    uncheckedColor = AppTheme.colors.authMuted.copy(alpha = 0.55f),
                                ),
                            )
                            // The error under the consent text is nested in this column, so it
                            // lines up with the text and not with the checkbox.
                            Column(modifier = Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.Top) {
                                    Text(
                                        "Принимаю ",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = AppTheme.colors.authInk,
                                    )
                                    // Only the underlined phrase is clickable. It calls openTerms
                                    // with the context and onStatus callback, and is disabled
                                    // while busy.
                                    Text(
                                        text = "условия использования",
                                        modifier = Modifier.clickable(
                                            enabled = !busy.value,
                                            onClick = { openTerms(context, onStatus) },
                                        ),
                                        style = MaterialTheme.typography.bodyMedium.copy(textDecoration = TextDecoration.Underline),
                                        color = blue800,
                                    )
                                }
                                // The consent error is drawn here rather than through a field's
                                // supportingText, because a checkbox has no supporting text slot.
                                fieldErrors.value["acceptedTerms"]?.let { text ->
                                    Text(
                                        text = text,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.error,
                                    )
                                }
                            }
                        }
                    }
                }

                // formError is shown on every step, below the step content and above the buttons,
                // for messages that belong to no single field.
                formError.value?.let { text ->
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }

                // On steps 1 and 2 the button validates the current step and advances. Any other
                // step gets the submit button.
                when (step.intValue) {
                    // The step counter only goes up when that step's validator returns true, so
                    // step 3 is reached only after steps 1 and 2 passed in order. On step 2 the
                    // button also needs regions loaded and present; && binds tighter than ||, so
                    // that extra check applies only at step 2. The next button never shows
                    // loading, because it makes no request.
                    1,2-> GlassPrimaryButton(
                        text = "Далее",
                        onClick = {
                            val valid = if (step.intValue == 1) validateStep1(fullName, dateOfBirth, phone, email, fieldErrors) else validateStep2(regionId, index, locality, house, fieldErrors)
                            if (valid) step.intValue += 1
                        },
                        enabled = !busy.value && (step.intValue != 2 || !regionsLoading.value && (regions.value).isNotEmpty()),
                        loading = false,
                        leadingIcon = Icons.AutoMirrored.Filled.ArrowForward,
                    )

                    else -> GlassPrimaryButton(
                        text = "Отправить заявку",
                        onClick = {
                            submit(
                                onStatus = onStatus,
                                scope = scope,
                                profileType = profileType,
                                acceptedTerms = acceptedTerms,
                                fieldErrors = fieldErrors,
                                busy = busy,
                                formError = formError,
                                onSuccess = onSuccess,
                                fullName = fullName,
                                dateOfBirth = dateOfBirth,
                                regionId = regionId,
                                phone = phone,
                                email = email,
                                index = index,
                                locality = locality,
                                street = street,
                                house = house,
                                building = building,
                                apartment = apartment,
                                inviteCode = inviteCode,
                                step = step,
                            )
                        },
                        enabled = !busy.value,
                        loading = busy.value,
                    )
                }

                // Back is guarded twice, by enabled and by the busy check inside onClick, so it
                // does nothing during submission.
                TextButton(
                    onClick = {
                        if (!busy.value) {
                            // Above step 1 it only lowers the counter and keeps all entered
                            // values. On step 1 it hands control to onBack.
                            if (step.intValue > 1) step.intValue -= 1 else onBack()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                ) {
                    // The label says "Назад к входу" (back to login) on step 1, where the button
                    // leaves the wizard, and "Назад" (back) on the other steps.
                    Text(if (step.intValue == 1) "Назад к входу" else "Назад")
                }
            }
}
