/*
 * Collects a registration request in three steps (personal data, address, profile type) and sends
 * it, and also provides a separate result card for the outcome. RegisterScreen keeps every field
 * in remembered state and uses step to choose which group of fields is shown. Each Next button
 * runs that step's validator, which writes messages into one fieldErrors map keyed by field name.
 * Regions for the address step are fetched once on the IO dispatcher when the screen appears. On
 * submit, the whole form goes to submitRegistration off the main thread. Server field errors are
 * merged into the same map, and the wizard jumps back to the earliest step that holds one.
 */
package ru.welberen.mobile.ui.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.RegionItem
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassCard
import ru.welberen.mobile.ui.components.glassShape
import ru.welberen.mobile.ui.theme.AppDimens
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800
import ru.welberen.mobile.ui.components.glassFieldShape
import ru.welberen.mobile.ui.components.glassOutlinedTextFieldColors
import ru.welberen.mobile.ui.components.MutedCircleIcon

/**
 * Profile types offered on the third step. Each option's value is what gets stored in profileType
 * and sent with the request, and its label is what the menu and the field show. The default "USER"
 * must stay in this list, because validateStep3 rejects any profileType it cannot find here.
 */
private val PROFILE_TYPES = listOf(
    ProfileTypeOption("USER", "Пользователь"),
    ProfileTypeOption("CHAIRMAN", "Председатель"),
    ProfileTypeOption("VILLAGE_HEAD", "Глава"),
    ProfileTypeOption("ACTIVIST", "Активист"),
    ProfileTypeOption("TEACHER", "Учитель"),
    ProfileTypeOption("STUDENT", "Студент"),
    ProfileTypeOption("STAFF", "Сотрудник"),
    ProfileTypeOption("FEC_MEMBER", "Член ФЭК"),
    ProfileTypeOption("BUSINESS_REP", "Бизнес"),
)

/**
 * Holds the date of birth internally as yyyy-MM-dd in UTC. Non-lenient parsing makes a well-formed
 * but impossible date such as 2001-02-30 throw instead of rolling over to March 2, and
 * validateStep1 turns that into a field error.
 */
private val ISO_DATE = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
    isLenient = false
}

/**
 * Used only to show the stored ISO date to the user. Its UTC zone matches ISO_DATE, so the day
 * does not shift between parse and format: 1990-05-17 is shown as 17.05.1990.
 */
private val DISPLAY_DATE = SimpleDateFormat("dd.MM.yyyy", Locale("ru")).apply { timeZone = TimeZone.getTimeZone("UTC") }

/**
 * Form state lives in the remembered vars below, and busy locks every input and the back arrow
 * while a submission is running. onStatus receives progress and error messages, and onSuccess
 * receives the server's inviteCompleted flag unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(
    initialEmail: String,
    inviteToken: String? = null,
    onBack: () -> Unit,
    onSuccess: (inviteCompleted: Boolean) -> Unit,
    onStatus: (String) -> Unit,
) {
    // Scope bound to this composition; submit launches the request in it.
    val scope = rememberCoroutineScope()
    // Needed by openTos to start the activity that shows the terms.
    val context = LocalContext.current

    // Current wizard step: 1 is personal data, 2 is address, and any other value renders the
    // profile step.
    var step by remember { mutableIntStateOf(1) }
    var fullName by remember { mutableStateOf("") }
    var dateOfBirth by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // Keyed on initialEmail, so a new value from the caller replaces whatever the user typed.
    var email by remember(initialEmail) { mutableStateOf(initialEmail) }
    var regionId by remember { mutableStateOf("") }
    var index by remember { mutableStateOf("") }
    var locality by remember { mutableStateOf("") }
    var street by remember { mutableStateOf("") }
    var house by remember { mutableStateOf("") }
    var building by remember { mutableStateOf("") }
    var apartment by remember { mutableStateOf("") }
    var profileType by remember { mutableStateOf("USER") }
    // Prefilled from the inviteToken argument, and a null token starts as an empty field. It is
    // keyed on the token, so a new token resets the field.
    var inviteCode by remember(inviteToken) { mutableStateOf(inviteToken.orEmpty()) }
    var acceptedTerms by remember { mutableStateOf(false) }

    // Filled once by the effect below. regionsLoading starts as true, so the region field reads as
    // loading from the very first frame.
    var regions by remember { mutableStateOf<List<RegionItem>>(emptyList()) }
    var regionsLoading by remember { mutableStateOf(true) }
    var regionsError by remember { mutableStateOf<String?>(null) }
    var regionMenuOpen by remember { mutableStateOf(false) }
    var profileMenuOpen by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    // Client validators use the same key names that submit merges in from result.fieldErrors, so
    // an error from either source appears under the same input.
    var fieldErrors by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Whole-form message from the last failed submission; it is cleared when a new submission
    // starts.
    var formError by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. An empty list also counts as an error, because
    // the region menu would then offer nothing and step 2 could never pass validation.
    LaunchedEffect(Unit) {
        regionsLoading = true
        regionsError = null
        runCatching { withContext(Dispatchers.IO) { Api.getRegions() } }
            .onSuccess { list ->
                regions = list
                if (list.isEmpty()) regionsError = "Список регионов пуст"
            }
            .onFailure { regionsError = it.message ?: "Не удалось загрузить регионы" }
        // Reset on both outcomes, so the region field's supporting text moves from the loading
        // message to the error or validation text.
        regionsLoading = false
    }

    // Empty until regions load, and also when the stored id is not in the list, so the read-only
    // region field then shows nothing.
    val regionName = regions.find { it.id == regionId }?.name.orEmpty()
    // Falls back to the raw value when it is not one of PROFILE_TYPES.
    val profileLabel = PROFILE_TYPES.find { it.value == profileType }?.label ?: profileType

    // A blank message clears the field's error.
    fun setFieldError(field: String, message: String?) {
        // Every onValueChange passes null, so editing a field removes its own error at once while
        // errors on other fields stay.
        fieldErrors = if (message.isNullOrBlank()) fieldErrors - field else fieldErrors + (field to message)
    }

    // Returns true when no step-1 rule fails, and that result gates the move to step 2. It
    // collects its findings in next and only replaces this step's four keys in fieldErrors.
    fun validateStep1(): Boolean {
        val next = mutableMapOf<String, String>()
        if (fullName.trim().length < 3) next["fullName"] = "Введите ФИО (мин. 3 символа)"
        // The picker always writes yyyy-MM-dd, so a mismatch here means no date has been chosen
        // yet; an empty string fails this pattern.
        if (!Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(dateOfBirth)) {
            next["dateOfBirth"] = "Укажите дату рождения"
        } else {
            // The pattern alone lets 2001-02-30 through, but the non-lenient ISO_DATE throws on
            // it, which produces the separate invalid-date message.
            runCatching { ISO_DATE.parse(dateOfBirth) }
                .onFailure { next["dateOfBirth"] = "Некорректная дата" }
        }
        // Only a minimum trimmed length of six is checked; no digit or format rule applies here.
        if (phone.trim().length < 6) next["phone"] = "Введите номер телефона"
        val trimmedEmail = email.trim()
        // Android's EMAIL_ADDRESS pattern decides validity, tested against the trimmed text.
        if (trimmedEmail.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(trimmedEmail).matches()) {
            next["email"] = "Введите корректный email"
        }
        // Minus and plus apply left to right: the old step-1 keys are removed first and then next
        // is added. A field that now passes loses its stale message, while errors of other steps
        // and the "form" key survive.
        fieldErrors = fieldErrors - listOf("fullName", "dateOfBirth", "phone", "email").toSet() + next
        return next.isEmpty()
    }

    // Street, building and apartment are optional and never checked. regionId is only tested for
    // blank, not against the loaded list.
    fun validateStep2(): Boolean {
        val next = mutableMapOf<String, String>()
        if (regionId.isBlank()) next["regionId"] = "Выберите регион"
        if (index.trim().isEmpty()) next["address.index"] = "Укажите почтовый индекс"
        if (locality.trim().isEmpty()) next["address.locality"] = "Укажите населённый пункт"
        if (house.trim().isEmpty()) next["address.house"] = "Укажите номер дома"
        fieldErrors = fieldErrors -
            listOf("regionId", "address.index", "address.locality", "address.house").toSet() + next
        return next.isEmpty()
    }

    // Also removes "inviteToken", even though nothing here sets it, so a server error on the
    // invite code disappears when the user tries again.
    fun validateStep3(): Boolean {
        val next = mutableMapOf<String, String>()
        if (PROFILE_TYPES.none { it.value == profileType }) next["profileType"] = "Выберите тип профиля"
        if (!acceptedTerms) next["acceptedTerms"] = "Необходимо принять условия"
        fieldErrors = fieldErrors - listOf("profileType", "acceptedTerms", "inviteToken").toSet() + next
        return next.isEmpty()
    }

    // Only step 3 is validated here, because steps 1 and 2 were checked when their Next buttons
    // advanced. busy is set before the launch, and the finally block is what resets it.
    fun submit() {
        if (!validateStep3()) return
        busy = true
        formError = null
        onStatus("Отправляю заявку…")
        scope.launch {
            try {
                // The request runs on the IO dispatcher with the field values as they are at this
                // moment. Everything after it resumes on the scope's dispatcher, so the state
                // writes happen there.
                val result = withContext(Dispatchers.IO) {
                    submitRegistration(
                        fullName = fullName,
                        dateOfBirth = dateOfBirth,
                        regionId = regionId,
                        phone = phone,
                        email = email,
                        profileType = profileType,
                        acceptedTerms = acceptedTerms,
                        index = index,
                        locality = locality,
                        street = street,
                        house = house,
                        building = building,
                        apartment = apartment,
                        inviteCode = inviteCode,
                    )
                }
                // The server message is reported whether or not the submission succeeded.
                onStatus(result.message)
                if (result.success) {
                    // Hands control back to the caller, passing the server's flag through
                    // untouched.
                    onSuccess(result.inviteCompleted)
                } else {
                    // If the same field appears twice, associate keeps the last message.
                    val mapped = result.fieldErrors.associate { it.field to it.message }
                    if (mapped.isNotEmpty()) {
                        // Merged over the existing errors, so a server message replaces a client
                        // message on the same key.
                        fieldErrors = fieldErrors + mapped
                        // Go back to the step that holds a rejected field.
                        step = when {
                            // Branches are tested in order, so the earliest step wins. Errors on
                            // "email" and "address.index" together send the user to step 1, while
                            // keys such as "inviteToken", "profileType" or "form" fall through to
                            // step 3.
                            mapped.keys.any { it in setOf("fullName", "dateOfBirth", "phone", "email") } -> 1
                            mapped.keys.any { it.startsWith("address") || it == "regionId" } -> 2
                            else -> 3
                        }
                    }
                    // Set even when field errors were mapped, and it falls back to a generic text
                    // when the server message is blank.
                    formError = result.message.ifBlank { "Не удалось отправить заявку" }
                }
            } catch (e: Exception) {
                // Any exception from the request ends here. Its message is shown in the form and
                // is also sent through onStatus.
                formError = e.message ?: "Ошибка отправки заявки"
                onStatus(formError!!)
            } finally {
                // Runs on every path, including after onSuccess has been called.
                busy = false
            }
        }
    }

    GlassAmbientBackground {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back moves through the wizard steps before leaving the screen, and it does
                // nothing while a submission is busy.
                IconButton(
                    onClick = {
                        if (!busy) {
                            if (step > 1) step -= 1 else onBack()
                        }
                    },
                ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                Text(
                    text = "Заявка на регистрацию",
                    color = AppTheme.colors.authInk,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
            }

            // One scrolling column holds the card, so the longer address step still fits on small
            // screens.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                GlassCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = 480.dp),
                    shape = glassShape,
                    cornerRadius = AppDimens.radiusMd,
                    contentPadding = 0.dp,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Numbers and labels for the three steps; earlier and current steps are
                        // highlighted.
                        StepHeader(step)

                        // Only a server response can fill the "form" key, since no validator
                        // writes it. That is why it is shown above the fields rather than under
                        // one of them.
                        fieldErrors["form"]?.let { msg ->
                            Text(msg, color = AppTheme.colors.accentRed, style = MaterialTheme.typography.bodySmall)
                        }
                        formError?.let { msg ->
                            Text(msg, color = AppTheme.colors.accentRed, style = MaterialTheme.typography.bodySmall)
                        }

                        // Only the current step's fields are composed. Values of the other steps
                        // stay in remembered state, so moving back and forth keeps what was typed.
                        when (step) {
                            1 -> {
                                GlassField(
                                    fullName,
                                    { fullName = it; setFieldError("fullName", null) },
                                    "ФИО",
                                    busy,
                                    fieldErrors["fullName"],
                                )
                                // Display only: onValueChange ignores typing, and the date is set
                                // through the picker opened by the button below. The field shows
                                // dd.MM.yyyy while dateOfBirth keeps the ISO form.
                                GlassField(
                                    value = formatDobDisplay(dateOfBirth),
                                    onValueChange = {},
                                    label = "Дата рождения",
                                    busy = busy,
                                    error = fieldErrors["dateOfBirth"],
                                )
                                TextButton(enabled = !busy, onClick = { showDatePicker = true }) {
                                    Text("Выбрать")
                                }
                                GlassField(
                                    phone,
                                    { phone = it; setFieldError("phone", null) },
                                    "Телефон",
                                    busy,
                                    fieldErrors["phone"],
                                )
                                GlassField(
                                    value = email,
                                    onValueChange = { email = it; setFieldError("email", null) },
                                    label = "E-mail",
                                    busy = busy,
                                    error = fieldErrors["email"],
                                )
                                // Advances only when validateStep1 finds nothing; otherwise its
                                // messages appear under the fields and the step stays.
                                Button(
                                    onClick = { if (validateStep1()) step = 2 },
                                    enabled = !busy,
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = glassFieldShape,
                                ) { Text("Далее") }
                            }
                            2 -> {
                                Box(Modifier.fillMaxWidth()) {
                                    // Read-only field whose value comes from the menu below. It is
                                    // disabled while regions load or when the list is empty.
                                    OutlinedTextField(
                                        value = regionName,
                                        onValueChange = {},
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = !busy && regions.isNotEmpty(),
                                        readOnly = true,
                                        isError = fieldErrors.containsKey("regionId"),
                                        supportingText = {
                                            when {
                                                // The first match wins: the loading text hides a
                                                // load error, and a load error hides the validation
                                                // message.
                                                regionsLoading -> Text("Загрузка…")
                                                regionsError != null -> Text(regionsError.orEmpty())
                                                fieldErrors["regionId"] != null -> Text(fieldErrors["regionId"].orEmpty())
                                            }
                                        },
                                        label = { Text("Регион") },
                                        singleLine = true,
                                        shape = glassFieldShape,
                                        colors = glassOutlinedTextFieldColors(),
                                        trailingIcon = {
                                            IconButton(
                                                enabled = !busy && regions.isNotEmpty(),
                                                onClick = { regionMenuOpen = true },
                                            ) { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) }
                                        },
                                    )
                                    // Transparent overlay the size of the field, so a tap anywhere
                                    // on the read-only field opens the menu, not only a tap on the
                                    // arrow icon.
                                    Box(
                                        Modifier
                                            .matchParentSize()
                                            .clickable(enabled = !busy && regions.isNotEmpty()) {
                                                regionMenuOpen = true
                                            },
                                    )
                                    DropdownMenu(
                                        expanded = regionMenuOpen,
                                        onDismissRequest = { regionMenuOpen = false },
                                    ) {
                                        // Picking an item stores only its id; the visible name
                                        // comes back through regionName.
                                        regions.forEach { item ->
                                            DropdownMenuItem(
                                                text = { Text(item.name) },
                                                onClick = {
                                                    regionId = item.id
                                                    regionMenuOpen = false
                                                    setFieldError("regionId", null)
                                                },
                                            )
                                        }
                                    }
                                }
                                GlassField(
                                    index,
                                    { index = it; setFieldError("address.index", null) },
                                    "Индекс",
                                    busy,
                                    fieldErrors["address.index"],
                                )
                                GlassField(
                                    locality,
                                    { locality = it; setFieldError("address.locality", null) },
                                    "Нас. пункт",
                                    busy,
                                    fieldErrors["address.locality"],
                                )
                                // Optional fields get no error argument, so they never show a
                                // message.
                                GlassField(street, { street = it }, "Улица", busy)
                                GlassField(
                                    house,
                                    { house = it; setFieldError("address.house", null) },
                                    "Дом",
                                    busy,
                                    fieldErrors["address.house"],
                                )
                                GlassField(building, { building = it }, "Корпус", busy)
                                GlassField(apartment, { apartment = it }, "Кв.", busy)
                                // Same gate as step 1, driven by validateStep2.
                                Button(
                                    onClick = { if (validateStep2()) step = 3 },
                                    enabled = !busy,
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = glassFieldShape,
                                ) { Text("Далее") }
                            }
                            else -> {
                                Text(
                                    "Какой тип вашего профиля?",
                                    color = AppTheme.colors.authInk,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                Box(Modifier.fillMaxWidth()) {
                                    // Same read-only field plus overlay as the region field, but
                                    // enabled whenever not busy, because the options are local.
                                    OutlinedTextField(
                                        value = profileLabel,
                                        onValueChange = {},
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = !busy,
                                        readOnly = true,
                                        isError = fieldErrors.containsKey("profileType"),
                                        supportingText = fieldErrors["profileType"]?.let { err -> { Text(err) } },
                                        label = { Text("Тип профиля") },
                                        singleLine = true,
                                        shape = glassFieldShape,
                                        colors = glassOutlinedTextFieldColors(),
                                        trailingIcon = {
                                            IconButton(enabled = !busy, onClick = { profileMenuOpen = true }) {
                                                Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
                                            }
                                        },
                                    )
                                    Box(
                                        Modifier
                                            .matchParentSize()
                                            .clickable(enabled = !busy) { profileMenuOpen = true },
                                    )
                                    DropdownMenu(
                                        expanded = profileMenuOpen,
                                        onDismissRequest = { profileMenuOpen = false },
                                    ) {
                                        PROFILE_TYPES.forEach { option ->
                                            DropdownMenuItem(
                                                text = { Text(option.label) },
                                                onClick = {
                                                    profileType = option.value
                                                    profileMenuOpen = false
                                                    setFieldError("profileType", null)
                                                },
                                            )
                                        }
                                    }
                                }
                                // The error key is "inviteToken", not the variable's name;
                                // validateStep3 clears it on each submit attempt.
                                GlassField(
                                    inviteCode,
                                    { inviteCode = it; setFieldError("inviteToken", null) },
                                    "Код приглашения (необязательно)",
                                    busy,
                                    fieldErrors["inviteToken"],
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Changing the box clears the terms error, and validateStep3
                                    // recomputes it on the next submit.
                                    Checkbox(
                                        checked = acceptedTerms,
                                        enabled = !busy,
                                        onCheckedChange = {
                                            acceptedTerms = it
                                            setFieldError("acceptedTerms", null)
                                        },
                                    )
                                    Text(
                                        "Подтверждаю корректность данных и принимаю условия использования сервиса.",
                                        color = AppTheme.colors.authInk,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                fieldErrors["acceptedTerms"]?.let { msg ->
                                    Text(msg, color = AppTheme.colors.accentRed, style = MaterialTheme.typography.bodySmall)
                                }
                                // Opening the terms leaves the form state untouched; a failure is
                                // only reported through onStatus.
                                TextButton(onClick = { openTos(context, onStatus) }, enabled = !busy) {
                                    Text("Условия использования")
                                }
                                Button(
                                    onClick = { submit() },
                                    enabled = !busy,
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = glassFieldShape,
                                ) {
                                    // The label switches while busy, matching the disabled state
                                    // of every control.
                                    Text(if (busy) "Отправка…" else "Отправить заявку")
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    // The dialog is composed outside the card and only while showDatePicker is true, which the
    // button under the date field sets.
    if (showDatePicker) {
        // Opens on the chosen date, or on 2000-01-01 00:00 UTC when none is chosen or it cannot be
        // parsed. It is keyed on dateOfBirth, so reopening after a change starts from the new
        // date.
        val initialMillis = remember(dateOfBirth) {
            runCatching { ISO_DATE.parse(dateOfBirth)?.time }.getOrNull()
                ?: Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                    set(2000, 0, 1, 0, 0, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis
        }
        // Selectable years run from 1920 to the current year as read from the device calendar.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = initialMillis,
            yearRange = IntRange(1920, Calendar.getInstance().get(Calendar.YEAR)),
        )
        // OK writes the selection as yyyy-MM-dd. The picker reports UTC-midnight millis and
        // ISO_DATE formats in UTC, so the stored day matches the day tapped. Pressing OK with
        // nothing selected just closes the dialog.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.selectedDateMillis?.let { millis ->
                            dateOfBirth = ISO_DATE.format(Date(millis))
                            setFieldError("dateOfBirth", null)
                        }
                        showDatePicker = false
                    },
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text("Отмена") }
            },
        ) {
            DatePicker(state = state)
        }
    }
}

/**
 * Draws three numbered labels. For step 2, number 1 is blue because it is done, number 2 is blue
 * with its label in ink because it is active, and number 3 and its label stay muted.
 */
@Composable
private fun StepHeader(step: Int) {
    val steps = listOf("Личные", "Адрес", "Профиль")
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        steps.forEachIndexed { i, label ->
            val n = i + 1
            val active = n == step
            val done = n < step
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "$n",
                    color = if (active || done) blue800 else AppTheme.colors.authMuted,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    label,
                    color = if (active) AppTheme.colors.authInk else AppTheme.colors.authMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Shared single-line outlined field. A non-null error marks the field and shows the message
 * underneath, busy disables it, and password masks the displayed text while value keeps the real
 * characters.
 */
@Composable
internal fun GlassField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    busy: Boolean,
    error: String? = null,
    password: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        isError = error != null,
        supportingText = error?.let { err -> { Text(err) } },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        shape = glassFieldShape,
        colors = glassOutlinedTextFieldColors(),
    )
}

/**
 * Turns stored yyyy-MM-dd into dd.MM.yyyy, so "1990-05-17" becomes "17.05.1990". Blank input gives
 * blank, and text that ISO_DATE cannot parse is shown as it is.
 */
private fun formatDobDisplay(iso: String): String {
    if (iso.isBlank()) return ""
    val date = runCatching { ISO_DATE.parse(iso) }.getOrNull() ?: return iso
    return runCatching { DISPLAY_DATE.format(date) }.getOrDefault(iso)
}

/**
 * Opens the terms page with an ACTION_VIEW intent. If no app can handle the intent, startActivity
 * throws, and the message goes to onStatus instead of crashing the screen.
 */
private fun openTos(context: Context, onStatus: (String) -> Unit) {
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/tos")),
        )
    }.onFailure { onStatus("Не удалось открыть условия: ${it.message}") }
}

/**
 * Result card driven by one flag. When inviteCompleted is false it shows the search icon and a
 * sent, pending-check message; when true it shows the confirmed icon and asks the user to log in.
 * In both cases the single button hands control to onGoLogin.
 */
@Composable
fun RegisterStatusScreen(
    inviteCompleted: Boolean = false,
    onGoLogin: () -> Unit,
) {
    GlassAmbientBackground {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GlassCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 440.dp),
                contentPadding = 28.dp,
            ) {
                val pending = !inviteCompleted
                val colors = AppTheme.colors
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    MutedCircleIcon(
                        if (pending) Icons.Outlined.Search else Icons.Outlined.HowToReg,
                        size = 52.dp,
                    )
                    Spacer(Modifier.height(18.dp))
                    Text(
                        text = if (pending) {
                            "Заявка отправлена"
                        } else {
                            "Заявка подтверждена"
                        },
                        color = colors.authInk,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The pending text says a standard password will arrive by e-mail after
                    // automatic checks. The confirmed text tells the user to log in with their own
                    // password.
                    Text(
                        text = if (pending) {
                            "После автоматической проверки данных вам придёт e-mail со стандартным паролем. Войдите в приложение или на портал и смените пароль. Вход в заявку с главной страницы при этом недоступен."
                        } else {
                            "Данные проверены. Войдите в приложение со своим паролем."
                        },
                        color = colors.authMuted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(24.dp))
                    Button(
                        onClick = onGoLogin,
                        modifier = Modifier.fillMaxWidth(),
                        shape = glassFieldShape,
                    ) { Text("Вход в приложение") }
                }
            }
        }
    }
}
