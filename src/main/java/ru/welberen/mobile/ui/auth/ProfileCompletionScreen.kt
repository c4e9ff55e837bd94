/*
 * Renders a form in which a signed-in user fills in the profile fields for their profile type,
 * then sends them to the server. The user's type string picks a field list from FORM_CONFIG. Each
 * field's text lives in one state map keyed by field key, and the field's type decides which input
 * widget is drawn. Saving runs validate on that map, then buildPayload turns the strings into
 * typed JSON values, and Api.updateProfile sends them off the main thread and passes the returned
 * user to onCompleted. Date fields hold yyyy-MM-dd text in UTC and are edited only through a
 * picker dialog that is drawn after the form while a date field is active.
 */
package ru.welberen.mobile.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.User
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassButton
import ru.welberen.mobile.ui.components.GlassCard
import ru.welberen.mobile.ui.components.GlassTextField
import ru.welberen.mobile.ui.components.glassShape
import ru.welberen.mobile.ui.theme.AppDimens
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Display names per profile type code, used for the role line; a code missing here is shown as the
 * raw code.
 */
internal val PROFILE_TYPE_LABELS = mapOf(
    "USER" to "Пользователь",
    "CHAIRMAN" to "Председатель",
    "VILLAGE_HEAD" to "Глава",
    "ACTIVIST" to "Активист",
    "TEACHER" to "Учитель",
    "STUDENT" to "Студент",
    "STAFF" to "Сотрудник",
    "FEC_MEMBER" to "Член ФЭК",
    "BUSINESS_REP" to "Бизнес",
)

/**
 * Field lists per profile type, in the order they appear on screen. A true fourth argument marks a
 * field as required; entries without it take ProfileField's default. The same key can have a
 * different type per role: educationYear is NUMBER for TEACHER, so it is sent as an integer, but
 * TEXT for every other role, so there it is sent as a trimmed string.
 */
private val FORM_CONFIG: Map<String, List<ProfileField>> = mapOf(
    "CHAIRMAN" to listOf(
        ProfileField("tosName", "Название ТОС", FieldType.TEXT, true),
        ProfileField("isLegalEntity", "Юридическое лицо", FieldType.BOOL, true),
        ProfileField("boundaryDecision", "Решение о границах", FieldType.TEXT, true),
        ProfileField("charterDate", "Дата устава", FieldType.DATE, true),
        ProfileField("termStart", "Начало срока", FieldType.DATE, true),
        ProfileField("termEnd", "Окончание срока", FieldType.DATE, true),
        ProfileField("mainJobPosition", "Должность", FieldType.TEXT),
        ProfileField("bio", "Биография", FieldType.TEXTAREA, true),
        ProfileField("educationInst", "Учебное заведение", FieldType.TEXT, true),
        ProfileField("educationYear", "Год окончания", FieldType.TEXT, true),
        ProfileField("interests", "Интересы (через запятую)", FieldType.TAGS),
    ),
    "VILLAGE_HEAD" to listOf(
        ProfileField("localityName", "Название населённого пункта", FieldType.TEXT, true),
        ProfileField("councilDecisionDate", "Дата решения совета", FieldType.DATE, true),
        ProfileField("councilDecisionNum", "Номер решения совета", FieldType.TEXT, true),
        ProfileField("termStart", "Начало срока", FieldType.DATE, true),
        ProfileField("termEnd", "Окончание срока", FieldType.DATE, true),
        ProfileField("mainJobPosition", "Должность", FieldType.TEXT),
        ProfileField("bio", "Биография", FieldType.TEXTAREA, true),
        ProfileField("educationInst", "Учебное заведение", FieldType.TEXT, true),
        ProfileField("educationYear", "Год окончания", FieldType.TEXT, true),
        ProfileField("interests", "Интересы (через запятую)", FieldType.TAGS),
    ),
    "ACTIVIST" to listOf(
        ProfileField("area", "Район", FieldType.TEXT, true),
        ProfileField("mainJobPosition", "Должность", FieldType.TEXT),
        ProfileField("bio", "Биография", FieldType.TEXTAREA, true),
        ProfileField("educationInst", "Учебное заведение", FieldType.TEXT, true),
        ProfileField("educationYear", "Год окончания", FieldType.TEXT, true),
        ProfileField("interests", "Интересы (через запятую)", FieldType.TAGS),
    ),
    "TEACHER" to listOf(
        ProfileField("mainJobPosition", "Должность", FieldType.TEXT, true),
        ProfileField("bio", "Биография", FieldType.TEXTAREA, true),
        ProfileField("educationInst", "Учебное заведение", FieldType.TEXT, true),
        ProfileField("educationYear", "Год окончания", FieldType.NUMBER, true),
        ProfileField("researchInterests", "Научные интересы (через запятую)", FieldType.TAGS),
        ProfileField("publications", "Публикации", FieldType.NUMBER),
        ProfileField("citations", "Цитирования", FieldType.NUMBER),
        ProfileField("hIndex", "H-индекс", FieldType.NUMBER),
    ),
    "STUDENT" to listOf(
        ProfileField("educationLevel", "Уровень образования", FieldType.TEXT, true),
        ProfileField("coursePaid", "Оплата курса", FieldType.BOOL, true),
        ProfileField("mainJobPosition", "Должность", FieldType.TEXT),
        ProfileField("bio", "Биография", FieldType.TEXTAREA, true),
        ProfileField("educationInst", "Учебное заведение", FieldType.TEXT, true),
        ProfileField("educationYear", "Год окончания", FieldType.TEXT, true),
        ProfileField("interests", "Интересы (через запятую)", FieldType.TAGS),
    ),
    "STAFF" to listOf(
        ProfileField("mainJobPosition", "Должность", FieldType.TEXT, true),
        ProfileField("bio", "Биография", FieldType.TEXTAREA, true),
        ProfileField("educationInst", "Учебное заведение", FieldType.TEXT, true),
        ProfileField("educationYear", "Год окончания", FieldType.TEXT, true),
        ProfileField("interests", "Интересы (через запятую)", FieldType.TAGS),
    ),
    "FEC_MEMBER" to listOf(
        ProfileField("mainJobPosition", "Должность", FieldType.TEXT, true),
        ProfileField("bio", "Биография", FieldType.TEXTAREA, true),
        ProfileField("educationInst", "Учебное заведение", FieldType.TEXT, true),
        ProfileField("educationYear", "Год окончания", FieldType.TEXT, true),
        ProfileField("interests", "Интересы (через запятую)", FieldType.TAGS),
    ),
    "BUSINESS_REP" to listOf(
        ProfileField("mainJobPosition", "Должность", FieldType.TEXT, true),
        ProfileField("bio", "Биография", FieldType.TEXTAREA, true),
        ProfileField("educationInst", "Учебное заведение", FieldType.TEXT, true),
        ProfileField("educationYear", "Год окончания", FieldType.TEXT, true),
        ProfileField("interests", "Интересы (через запятую)", FieldType.TAGS),
    ),
    "USER" to listOf(
        ProfileField("bio", "О себе", FieldType.TEXTAREA),
        ProfileField("interests", "Интересы (через запятую)", FieldType.TAGS),
    ),
)

/**
 * onCompleted receives the user returned by the save, onLogout is called from the exit button, and
 * onStatus gets short progress and error texts. Nothing is sent until the form passes validate.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileCompletionScreen(user: User, onCompleted: (User) -> Unit, onLogout: () -> Unit, onStatus: (String) -> Unit = {}) {
    // A null or blank profileType is treated as USER.
    val profileType = user.profileType?.takeIf { it.isNotBlank() } ?: "USER"
    // An unknown type also falls back to the USER field list, while the role line below still
    // shows the unknown code itself.
    val fields = FORM_CONFIG[profileType] ?: FORM_CONFIG.getValue("USER")
    val scope = rememberCoroutineScope()

    // One entry per field, reset when the profile type changes.
    val values = remember(profileType) {
        mutableStateMapOf<String, String>().apply {
            // BOOL fields start as "false", so a required BOOL never fails validate and is always
            // present in the payload.
            fields.forEach { put(it.key, if (it.type == FieldType.BOOL) "false" else "") }
        }
    }
    // Field key to error text, filled by validate and removed per field when that field changes;
    // it is not keyed on profileType, but validate clears it before every check.
    val errors = remember { mutableStateMapOf<String, String>() }
    // True while a save is in flight; it disables the save button and shows the spinner inside it.
    var busy by remember { mutableStateOf(false) }
    // Text shown under the form: either the validation summary or the save failure message.
    var formError by remember { mutableStateOf<String?>(null) }

    // Key of the date field whose picker is open, and of the yes/no field whose menu is open.
    var dateFieldKey by remember { mutableStateOf<String?>(null) }
    // Each is a single nullable key, so at most one picker and one menu are open at a time, and
    // setting the key back to null closes them; the date dialog itself is drawn at the end of this
    // function, outside the card.
    var boolMenuKey by remember { mutableStateOf<String?>(null) }

    GlassAmbientBackground {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GlassCard(
                modifier = Modifier.fillMaxWidth().widthIn(max = 520.dp),
                shape = glassShape,
                cornerRadius = AppDimens.radiusMd,
                contentPadding = 22.dp,
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier.size(50.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.72f)), contentAlignment = Alignment.Center) {
                        Text("✍", fontSize = 22.sp)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text("Заполнение профиля", textAlign = TextAlign.Center, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(16.dp))

                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // An unlisted code falls back to showing the code itself.
                        Text("Роль профиля: ${PROFILE_TYPE_LABELS[profileType] ?: profileType}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(10.dp))
                        Surface(shape = RoundedCornerShape(999.dp), color = Color.White.copy(alpha = 0.55f)) {
                            Text("Данные • Проверка • Подтверждено", modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Each field reads its current text and error; a missing entry counts as
                        // empty text.
                        fields.forEach { f ->
                            val v = values[f.key] ?: ""
                            val err = errors[f.key]
                            when (f.type) {
                                // NUMBER only switches the keyboard: any text can still be
                                // entered, and buildPayload decides which number, if any, is sent.
                                // Every editable field removes its own error on change, so the
                                // message goes away as soon as the user types.
                                FieldType.TEXT, FieldType.NUMBER -> GlassTextField(
                                    value = v,
                                    onValueChange = { values[f.key] = it; errors.remove(f.key) },
                                    label = f.label + if (f.required) "*" else "",
                                    shape = glassShape,
                                    keyboardOptions = if (f.type == FieldType.NUMBER) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                FieldType.TEXTAREA -> GlassTextField(
                                    value = v,
                                    onValueChange = { values[f.key] = it; errors.remove(f.key) },
                                    label = f.label + if (f.required) "*" else "",
                                    shape = glassShape,
                                    singleLine = false,
                                    maxLines = 5,
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 110.dp),
                                )
                                // The yes/no field is a disabled text field that only reacts to
                                // clicks, so it can't be typed into. Its menu writes the raw
                                // strings "true" or "false", clears the field's error and closes
                                // itself by clearing boolMenuKey.
                                FieldType.BOOL -> {
                                    Box {
                                        // Any stored text other than "true", in any letter case,
                                        // shows as "Нет".
                                        GlassTextField(
                                            value = if (v.lowercase() == "true") "Да" else "Нет",
                                            onValueChange = {},
                                            label = f.label + if (f.required) "*" else "",
                                            shape = glassShape,
                                            modifier = Modifier.fillMaxWidth().clickable { boolMenuKey = f.key },
                                            enabled = false,
                                            trailingIcon = { Text("▾", style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                        )
                                        // Expanded only for the field whose key matches
                                        // boolMenuKey, so the menus of other BOOL fields stay
                                        // closed.
                                        DropdownMenu(
                                            expanded = boolMenuKey == f.key,
                                            onDismissRequest = { boolMenuKey = null },
                                        ) {
                                            listOf("Да" to "true", "Нет" to "false").forEach { (title, raw) ->
                                                DropdownMenuItem(text = { Text(title) }, onClick = { values[f.key] = raw; errors.remove(f.key); boolMenuKey = null })
                                            }
                                        }
                                    }
                                }
                                // The text is kept as typed; it is split into separate tags only
                                // in buildPayload.
                                FieldType.TAGS -> GlassTextField(
                                    value = v,
                                    onValueChange = { values[f.key] = it; errors.remove(f.key) },
                                    label = f.label + if (f.required) "*" else "",
                                    shape = glassShape,
                                    modifier = Modifier.fillMaxWidth(),
                                    supportingText = { Text("Например: приготовление еды, логистика, связи с медиа") },
                                )
                                // The stored value stays ISO text and only the shown text is
                                // converted. A click sets dateFieldKey, which opens the dialog at
                                // the end of this function for this field.
                                FieldType.DATE -> {
                                    val display = formatDateDisplay(v)
                                    GlassTextField(
                                        value = display,
                                        onValueChange = {},
                                        label = f.label + if (f.required) "*" else "",
                                        shape = glassShape,
                                        modifier = Modifier.fillMaxWidth().clickable { dateFieldKey = f.key },
                                        enabled = false,
                                        trailingIcon = { Text("📅", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                    )
                                }
                            }
                            // The field's error, if any, is shown directly under its input.
                            if (err != null) Row { Text(err, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium) }
                        }
                    }

                    // formError is set by a failed check or a failed save and cleared when a new
                    // save starts.
                    if (formError != null) {
                        Spacer(Modifier.height(12.dp))
                        Row { Text(formError!!, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center) }
                    }

                    Spacer(Modifier.height(18.dp))

                    // A failed check sets formError and returns before any request is made.
                    // Otherwise the coroutine runs the network call on Dispatchers.IO and updates
                    // the screen state back in the composition's scope.
                    GlassButton(
                        onClick = {
                            if (!validate(errors, fields, values)) { formError = "Заполните обязательные поля"; return@GlassButton }
                            busy = true; formError = null; onStatus("Сохраняю профиль…")
                            scope.launch {
                                try {
                                    // The payload is built from the values as they are when the
                                    // save runs, and the user returned by updateProfile goes
                                    // unchanged to onCompleted.
                                    val updated = withContext(Dispatchers.IO) { Api.updateProfile(user.id, profileType, buildPayload(fields, values)) }
                                    onStatus("Профиль заполнен"); onCompleted(updated)
                                } catch (e: CancellationException) {
                                    // The screen left composition: passed on, no failed save.
                                    throw e
                                } catch (e: Exception) {
                                    // Any other exception ends here. Its message, or the fallback text
                                    // if it has none, goes both under the form and to onStatus.
                                    formError = e.message ?: "Не удалось сохранить профиль"
                                    // formError was assigned on the line above, so the non-null
                                    // assertion holds here.
                                    onStatus(formError!!)
                                } finally {
                                    // Runs on success, failure and cancellation alike, so busy is
                                    // reset on every outcome.
                                    busy = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = glassShape,
                        accentColor = MaterialTheme.colorScheme.primary,
                        enabled = !busy,
                    ) {
                        // While busy, a small spinner is shown before the button label.
                        if (busy) { CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.height(22.dp).width(22.dp)); Spacer(Modifier.width(8.dp)) }
                        Text("Сохранить профиль", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }

                    Spacer(Modifier.height(12.dp))

                    // This button is not tied to busy, so logout stays reachable during a save.
                    GlassButton(
                        onClick = { onLogout() },
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        shape = glassShape,
                        accentColor = MaterialTheme.colorScheme.secondary,
                    ) { Text("Выйти", fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }

    // Copied into a local val so it is smart-cast to non-null inside the dialog's lambdas, which
    // keep writing to this same key.
    val activeDateKey = dateFieldKey
    if (activeDateKey != null) {
        val currentDate = values[activeDateKey] ?: ""
        // Parsed from the stored ISO text in UTC. If the field is empty or the text fails the
        // strict ISO_DATE parse, runCatching yields null and the start is midnight UTC of the
        // current day. The value is keyed on the field and its text, so another field or another
        // value recomputes it.
        val initialMillis = remember(activeDateKey, currentDate) {
            runCatching { ISO_DATE.parse(currentDate)?.time }.getOrNull() ?: Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        }
        // If the current year is Y, the picker offers 1950 through Y+10, because `..` binds looser
        // than `+`. The dialog is drawn only while a date field is active, so each opening starts
        // again from initialMillis.
        val dateState = rememberDatePickerState(initialSelectedDateMillis = initialMillis, yearRange = 1950..Calendar.getInstance().get(Calendar.YEAR) + 10)
        // Closing by an outside tap or Отмена leaves the value as it was. Confirming with nothing
        // selected also just closes the dialog. A selected date is written back through the UTC
        // ISO_DATE, which matches the picker's UTC-midnight millis so the day does not shift, and
        // that field's error is cleared.
        DatePickerDialog(
            onDismissRequest = { dateFieldKey = null },
            confirmButton = {
                TextButton(onClick = {
                    val millis = dateState.selectedDateMillis
                    if (millis != null) { values[activeDateKey] = ISO_DATE.format(Date(millis)); errors.remove(activeDateKey) }
                    dateFieldKey = null
                }) { Text("ОК") }
            },
            dismissButton = { TextButton(onClick = { dateFieldKey = null }) { Text("Отмена") } },
        ) { DatePicker(state = dateState) }
    }
}

/**
 * Rebuilds errors from scratch: every required field whose trimmed text is empty gets the same
 * message, and the result is true only when no field did. Text made only of whitespace therefore
 * counts as empty, and fields that are not required are never checked.
 */
private fun validate(errors: MutableMap<String, String>, fields: List<ProfileField>, values: Map<String, String>): Boolean {
    errors.clear()
    fields.forEach { f -> if (f.required) { val v = ((values[f.key] ?: "").trim()); if (v.isEmpty()) errors[f.key] = "Обязательное поле" } }
    return errors.isEmpty()
}

/**
 * Turns the string map into JSON typed by field type. Only keys in the given field list are read,
 * so extra keys in values are ignored.
 */
private fun buildPayload(fields: List<ProfileField>, values: Map<String, String>): JSONObject {
    val payload = JSONObject()
    fields.forEach { f ->
        val raw = ((values[f.key] ?: "").trim())
        // Text that is empty after trimming is left out rather than sent as an empty string; BOOL
        // is the exception and is always sent.
        if (raw.isEmpty() && f.type != FieldType.BOOL) return@forEach
        when (f.type) {
            // "true" in any letter case gives true; any other text, including empty, gives false.
            FieldType.BOOL -> payload.put(f.key, raw.equals("true", ignoreCase = true))
            FieldType.TEXT, FieldType.TEXTAREA -> payload.put(f.key, raw)
            // A date is sent only in exact four-two-two digit form. The regex checks the shape,
            // not whether the day exists, and anything else is dropped.
            FieldType.DATE -> if (Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(raw)) payload.put(f.key, raw)
            // Examples: "42" gives 42; "выпуск 2015 года" is not an integer, so the first
            // four-digit run gives 2015; "12,5" matches neither and is omitted; "99999999999"
            // overflows Int so toIntOrNull fails, and the regex then yields 9999.
            FieldType.NUMBER -> {
                // A plain integer, or else the first four-digit group (e.g. a year).
                val n = raw.toIntOrNull() ?: Regex("(\\d{4})").find(raw)?.groupValues?.getOrNull(1)?.toIntOrNull()
                if (n != null) payload.put(f.key, n)
            }
            FieldType.TAGS -> {
                // Splits on the ASCII comma and the fullwidth comma, trims each piece and drops
                // empty ones, so "еда, логистика,, " becomes ["еда", "логистика"]. Input such as "
                // , " gives no tags, and the key is then left out.
                val tags = raw.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }
                if (tags.isNotEmpty()) payload.put(f.key, JSONArray(tags))
            }
        }
    }
    return payload
}

/**
 * Shared parser and formatter for stored dates. Locale.US keeps the digits ASCII, UTC matches the
 * picker's millis, and strict parsing throws on an impossible day such as month 13 instead of
 * rolling it over.
 */
private val ISO_DATE = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }

/**
 * Used only to format dates for display, day first with dots. It also uses UTC, so the shown day
 * is the same as the stored one.
 */
private val DISPLAY_DATE = SimpleDateFormat("dd.MM.yyyy", Locale("ru")).apply { timeZone = TimeZone.getTimeZone("UTC") }


/**
 * Blank input gives empty text, so an unset date field looks empty. Otherwise the ISO text is
 * parsed and reformatted from yyyy-MM-dd to dd.MM.yyyy. A parse exception or a null result returns
 * the input unchanged, so unexpected stored text is shown as it is. The `return iso` inside the
 * inline runCatching block returns from formatDateDisplay itself.
 */
private fun formatDateDisplay(iso: String): String { if (iso.isBlank()) return ""; return runCatching { (ISO_DATE.parse(iso) ?: return iso).let { DISPLAY_DATE.format(it) } }.getOrElse { iso } }
