// Stand-in for the portal's sign-in and registration resolvers (all callable without a bearer, except
// logout): login with the two-factor step, token refresh, logout, regions, registration requests,
// password reset / set password and e-mail confirmation through the stand-in's outbox.
package ru.welberen.standin

import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

class AuthOps(private val store: Store, private val tokens: Tokens) : Resolvers {
    /** user id → until when the second login step may be completed */
    private val twoFactorPending = HashMap<String, Instant>()

    override val queries: Map<String, DataFetcher<*>> = mapOf(
        "regions" to DataFetcher { store.regions },
    )

    override val mutations: Map<String, DataFetcher<*>> = mapOf(
        "login" to DataFetcher { login(it.arg("email"), it.arg("password")) },
        "completeLoginWithTwoFactor" to DataFetcher { completeTwoFactor(it.arg("userId"), it.arg("code")) },
        "refreshToken" to DataFetcher { env ->
            tokens.rotate(env.arg("token"))?.let { (access, refresh) -> signedInResult(access, refresh) }
                ?: failure("Недействительный refresh token")
        },
        "logout" to DataFetcher { env ->
            tokens.revokeAll(env.caller().id)
            result(true, "Вы вышли из аккаунта")
        },
        "submitRegistrationRequest" to DataFetcher(::submitRegistration),
        "requestPasswordReset" to DataFetcher { env ->
            // The same answer whether or not the address is known, so it reveals no accounts.
            store.userByEmail(env.arg("email"))?.let { store.mail(it.email, Mail.RESET_PASSWORD) }
            result(true, "Если этот e-mail зарегистрирован, на него отправлена ссылка для сброса пароля")
        },
        "setPassword" to DataFetcher { setPassword(it.arg("token"), it.arg("newPassword")) },
        "confirmEmail" to DataFetcher { env ->
            val mail = store.consumeMail(env.arg("token"), Mail.CONFIRM_EMAIL)
                ?: return@DataFetcher failure("Ссылка недействительна или уже использована")
            store.registrations.filter { it.email.equals(mail.to, ignoreCase = true) }.forEach { it.emailConfirmed = true }
            result(true, "Email подтверждён")
        },
    )

    private fun login(email: String, password: String): Map<String, Any?> {
        val user = store.userByEmail(email)
        if (user?.password == null || user.password != password) return failure("Неверный e-mail или пароль")
        if (user.twoFactorCode != null) {
            twoFactorPending[user.id] = Instant.now().plus(Duration.ofMinutes(10))
            return mapOf("success" to true, "message" to "Введите код подтверждения", "requiresTwoFactor" to true,
                "userId" to user.id)
        }
        return signedIn(user)
    }

    private fun completeTwoFactor(userId: String, code: String): Map<String, Any?> {
        val user = store.users[userId]
        val until = twoFactorPending[userId]
        if (user == null || until == null || until.isBefore(Instant.now())) {
            return failure("Время подтверждения истекло, войдите заново")
        }
        if (code.trim() != user.twoFactorCode) return failure("Неверный код подтверждения")
        twoFactorPending.remove(userId)
        return signedIn(user)
    }

    private fun setPassword(token: String, newPassword: String): Map<String, Any?> {
        if (newPassword.length < 8) return failure("Пароль должен содержать не менее 8 символов")
        val mail = store.consumeMail(token, Mail.RESET_PASSWORD, Mail.SET_PASSWORD)
            ?: return failure("Ссылка недействительна или уже использована")
        val user = store.userByEmail(mail.to) ?: return failure("Пользователь не найден")
        user.password = newPassword
        return result(true, "Пароль установлен")
    }

    private fun submitRegistration(env: DataFetchingEnvironment): Map<String, Any?> {
        val errors = mutableListOf<Map<String, String>>()
        fun error(field: String, message: String, code: String) {
            errors += mapOf("field" to field, "message" to message, "code" to code)
        }
        val fullName = env.arg<String>("fullName").trim()
        val dateOfBirth = env.arg<String>("dateOfBirth").trim()
        val regionId = env.arg<String>("regionId").trim()
        val address = env.arg<Map<String, Any?>>("address")
        val phone = env.arg<String>("phone").trim()
        val email = env.arg<String>("email").trim()
        val invite = env.getArgument<String>("inviteToken")?.trim()?.takeIf { it.isNotEmpty() }

        val names = fullName.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (names.isEmpty()) error("fullName", "Укажите ФИО", "REQUIRED")
        else if (names.size < 2) error("fullName", "Укажите фамилию и имя", "INVALID_FORMAT")
        val birthDate = runCatching { LocalDate.parse(dateOfBirth) }.getOrNull()
        if (birthDate == null) error("dateOfBirth", "Дата рождения в формате ГГГГ-ММ-ДД", "INVALID_FORMAT")
        else if (birthDate.isAfter(LocalDate.now())) error("dateOfBirth", "Дата рождения не может быть в будущем", "INVALID_FORMAT")
        if (store.regions.none { it.id == regionId }) error("regionId", "Регион не найден", "NOT_FOUND")
        val index = (address["index"] as String).trim()
        if (index.isEmpty()) error("address.index", "Укажите почтовый индекс", "REQUIRED")
        else if (!Regex("\\d{6}").matches(index)) error("address.index", "Индекс — 6 цифр", "INVALID_FORMAT")
        if ((address["locality"] as String).isBlank()) error("address.locality", "Укажите населённый пункт", "REQUIRED")
        if ((address["house"] as String).isBlank()) error("address.house", "Укажите номер дома", "REQUIRED")
        if (phone.count { it.isDigit() } !in 10..15) error("phone", "Некорректный номер телефона", "INVALID_FORMAT")
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) error("email", "Некорректный e-mail", "INVALID_FORMAT")
        else if (store.userByEmail(email) != null || store.registrations.any { it.email.equals(email, ignoreCase = true) }) {
            error("email", "Этот e-mail уже зарегистрирован", "ALREADY_EXISTS")
        }
        if (!env.arg<Boolean>("acceptedTerms")) error("acceptedTerms", "Необходимо принять условия", "REQUIRED")
        if (invite != null && invite !in store.invites) error("inviteToken", "Недействительный код приглашения", "INVALID_INVITE")
        if (errors.isNotEmpty()) {
            return mapOf("success" to false, "message" to "Проверьте правильность заполнения полей", "fieldErrors" to errors)
        }

        val profileType = env.arg<String>("profileType")
        store.registrations += RegistrationRequest(UUID.randomUUID().toString(), email, env.arguments - "inviteToken",
            if (invite != null) "APPROVED" else "PENDING")
        store.mail(email, Mail.CONFIRM_EMAIL)
        if (invite == null) {
            return mapOf("success" to true, "fieldErrors" to emptyList<Any>(),
                "message" to "Заявка отправлена. После проверки данных на $email придёт письмо")
        }
        // An invitation skips the review: the account exists at once, its password is set from the letter.
        store.invites -= invite
        val user = User(UUID.randomUUID().toString(), email, password = null, firstName = names.getOrElse(1) { "" },
            lastName = names[0], phone = phone, profileType = profileType, regionId = regionId, profileCompleted = false)
        store.users[user.id] = user
        store.mail(email, Mail.SET_PASSWORD)
        return mapOf("success" to true, "fieldErrors" to emptyList<Any>(),
            "message" to "Заявка подтверждена по приглашению. Ссылка для установки пароля отправлена на $email")
    }

    private fun signedIn(user: User): Map<String, Any?> {
        val (access, refresh) = tokens.issue(user)
        return signedInResult(access, refresh) + ("userId" to user.id)
    }

    private fun signedInResult(access: String, refresh: String) = mapOf(
        "success" to true, "message" to "Вход выполнен", "token" to access, "refreshToken" to refresh,
        "requiresTwoFactor" to false,
    )
}

fun result(success: Boolean, message: String): Map<String, Any?> = mapOf("success" to success, "message" to message)

fun failure(message: String) = result(false, message)
