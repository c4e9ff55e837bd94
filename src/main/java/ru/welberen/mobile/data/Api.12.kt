package ru.welberen.mobile.data

import org.json.JSONObject
import ru.welberen.mobile.SimpleGraphQl

object Api {

    private val GQL get() = GQL_URL

    // ============ Groups (мероприятия) ============

    /** Создать мероприятие в группе. */
    fun createGroupEvent(
        groupId: String,
        title: String,
        description: String?,
        startTimeIso: String,
        location: String?,
    ): GroupEvent {
        val input = JSONObject()
            .put("groupId", groupId)
            .put("title", title.trim())
            .put("startTime", startTimeIso)
            .put("isPublic", true)
        // Null or blank description and location are left out of the input, and present values are
        // trimmed.
        if (!description.isNullOrBlank()) input.put("description", description.trim())
        if (!location.isNullOrBlank()) input.put("location", location.trim())
        val data = SimpleGraphQl.callAuthed(
            """
            mutation CreateGroupEvent(${'$'}input: CreateGroupEventInput!) {
              createGroupEvent(input: ${'$'}input) {
                id title description startTime endTime location attendeesCount
              }
            }
            """.trimIndent(),
            JSONObject().put("input", input)
        ).getJSONObject("createGroupEvent")
        return parseGroupEvent(data)
    }

    /** Вступить в группу. Возвращает статус из ответа (по умолчанию "OK"). */
    fun joinGroup(groupId: String): String {
        val data = SimpleGraphQl.callAuthed(
            "mutation(\$groupId: ID!) { joinGroup(groupId: \$groupId) }",
            JSONObject().put("groupId", groupId)
        )
        // The fallback "OK" applies only when the field is absent from the response.
        return data.optString("joinGroup", "OK")
    }

    /** Выйти из группы. */
    fun leaveGroup(groupId: String): Boolean {
        val data = SimpleGraphQl.callAuthed(
            "mutation(\$groupId: ID!) { leaveGroup(groupId: \$groupId) }",
            JSONObject().put("groupId", groupId)
        )
        // An absent field reads as false.
        return data.optBoolean("leaveGroup", false)
    }

    /** RSVP на событие группы: going=true — пойду, false — отменить запись. */
    fun rsvpEvent(eventId: String, going: Boolean): Boolean {
        val vars = JSONObject().put("eventId", eventId).put("going", going)
        val data = SimpleGraphQl.callAuthed(
            "mutation(\$eventId: ID!, \$going: Boolean!) { rsvpEvent(eventId: \$eventId, going: \$going) }",
            vars
        )
        // An absent field reads as false, for either value of going.
        return data.optBoolean("rsvpEvent", false)
    }

    /** Тройка (группа, посты, события) из getGroup. */
    fun getGroupLegacy(id: String, page: Int = 1): Triple<GroupItem, List<Post>, List<GroupEvent>> {
        // page is passed straight to getGroup and defaults to 1.
        val d = getGroup(id, page)
        return Triple(d.group, d.posts, d.events)
    }

    // ============ Login / 2FA ============

    fun login(email: String, password: String): JSONObject {
        val q = """
            mutation Login(${'$'}email: String!, ${'$'}password: String!) {
              login(email: ${'$'}email, password: ${'$'}password) {
                success message token refreshToken requiresTwoFactor userId
              }
            }
        """.trimIndent()
        // The raw login object is returned with nothing checked. Callers must read success and
        // requiresTwoFactor themselves. getJSONObject throws if login is missing or null.
        val data = SimpleGraphQl.call(
            GQL, q, JSONObject().put("email", email).put("password", password), null
        ).getJSONObject("login")
        return data
    }

    /**
     * Запрос справочника регионов — без Bearer (публичный).
     * Возвращает список {id, name}; порядок — по имени по алфавиту.
     */
    fun getRegions(): List<RegionItem> {
        val q = "query Regions { regions { id name } }"
        // This call goes through call with GQL and null, not callAuthed, matching the public use
        // noted above.
        val data = SimpleGraphQl.call(GQL, q, JSONObject(), null)
        // An absent or non-array regions field yields an empty list, not an error.
        val arr = data.optJSONArray("regions") ?: return emptyList()
        val out = ArrayList<RegionItem>(arr.length())
        for (i in 0 until arr.length()) {
            val r = arr.optJSONObject(i) ?: continue
            val id = r.optString("id")
            val name = r.optString("name")
            // Entries with a blank id or name are skipped, so the list can be shorter than the
            // array.
            if (id.isNotBlank() && name.isNotBlank()) out.add(RegionItem(id, name))
        }
        // Sorting uses plain String order, which is case-sensitive and by character code, not
        // locale collation. Lowercase or Latin names therefore sort after Cyrillic capitals.
        out.sortBy { it.name }
        return out
    }

    /**
     * Мутация submitRegistrationRequest. Ответ — success, message и
     * structured fieldErrors: [{field, message, code}].
     *
     * Если задан `inviteToken`, он передаётся в мутацию дополнительным параметром.
     */
    fun submitRegistrationRequest(
        fullName: String,
        dateOfBirth: String,
        regionId: String,
        phone: String,
        email: String,
        profileType: String,
        acceptedTerms: Boolean,
        index: String,
        locality: String,
        street: String?,
        house: String,
        building: String?,
        apartment: String?,
        inviteToken: String? = null
    ): RegistrationResult {
        // Пустые опциональные поля не шлём.
        val address = JSONObject()
            .put("index", index.trim())
            .put("locality", locality.trim())
            .put("house", house.trim())
        if (!street.isNullOrBlank()) address.put("street", street.trim())
        if (!building.isNullOrBlank()) address.put("building", building.trim())
        if (!apartment.isNullOrBlank()) address.put("apartment", apartment.trim())

        // A token that is blank after trimming counts as no invite. This one value picks the query
        // text, adds the variable and sets invitedInstantOnboard, so all three always agree.
        val invite = inviteToken?.trim()?.takeIf { it.isNotEmpty() }
        val vars = JSONObject()
            .put("fullName", fullName.trim())
            .put("dateOfBirth", dateOfBirth.trim())
            .put("regionId", regionId.trim())
            .put("address", address)
            .put("phone", phone.trim())
            .put("email", email.trim())
            .put("profileType", profileType.trim())
            .put("acceptedTerms", acceptedTerms)
        if (invite != null) vars.put("inviteToken", invite)

        // The two mutation texts differ only in the inviteToken variable and argument. A field
        // change must be made in both, or invite and non-invite requests will ask for different
        // things.
        val q = if (invite != null) {
            """
            mutation SubmitRegistration(
              ${'$'}fullName: String!,
              ${'$'}dateOfBirth: String!,
              ${'$'}regionId: ID!,
              ${'$'}address: AddressInput!,
              ${'$'}phone: String!,
              ${'$'}email: String!,
              ${'$'}profileType: ProfileType!,
              ${'$'}acceptedTerms: Boolean!,
              ${'$'}inviteToken: String
            ) {
              submitRegistrationRequest(
                fullName: ${'$'}fullName,
                dateOfBirth: ${'$'}dateOfBirth,
                regionId: ${'$'}regionId,
                address: ${'$'}address,
                phone: ${'$'}phone,
                email: ${'$'}email,
                profileType: ${'$'}profileType,
                acceptedTerms: ${'$'}acceptedTerms,
                inviteToken: ${'$'}inviteToken
              ) {
                success
                message
                fieldErrors { field message code }
              }
            }
            """.trimIndent()
        } else {
            """
            mutation SubmitRegistration(
              ${'$'}fullName: String!,
              ${'$'}dateOfBirth: String!,
              ${'$'}regionId: ID!,
              ${'$'}address: AddressInput!,
              ${'$'}phone: String!,
              ${'$'}email: String!,
              ${'$'}profileType: ProfileType!,
              ${'$'}acceptedTerms: Boolean!
            ) {
              submitRegistrationRequest(
                fullName: ${'$'}fullName,
                dateOfBirth: ${'$'}dateOfBirth,
                regionId: ${'$'}regionId,
                address: ${'$'}address,
                phone: ${'$'}phone,
                email: ${'$'}email,
                profileType: ${'$'}profileType,
                acceptedTerms: ${'$'}acceptedTerms
              ) {
                success
                message
                fieldErrors { field message code }
              }
            }
            """.trimIndent()
        }
        val data = SimpleGraphQl.call(GQL, q, vars, null)
            .getJSONObject("submitRegistrationRequest")

        val feArr = data.optJSONArray("fieldErrors")
        // A missing fieldErrors array gives an empty list, and entries that are not objects are
        // dropped. A missing field or message becomes "", and a blank code becomes null.
        val fieldErrors = if (feArr == null) emptyList() else (0 until feArr.length()).mapNotNull { i ->
            feArr.optJSONObject(i)?.let { e ->
                RegistrationFieldError(
                    field = e.optString("field"),
                    message = e.optString("message"),
                    code = e.optString("code").takeIf { it.isNotBlank() }
                )
            }
        }
        val messageStr = data.optString("message")
        // A missing success flag counts as failure. With success true and message blank the result
        // reads "OK", and a blank failure gets the fixed Russian text.
        val ok = data.optBoolean("success", false)
        return RegistrationResult(
            success = ok,
            message = messageStr.ifBlank { if (ok) "OK" else "Ошибка отправки заявки" },
            fieldErrors = fieldErrors,
            // Успешная регистрация по инвайту.
            invitedInstantOnboard = ok && invite != null
        )
    }

    fun completeTwoFactor(userId: String, code: String): JSONObject {
        val q = """
            mutation CompleteTwoFactor(${'$'}userId: ID!, ${'$'}code: String!) {
              completeLoginWithTwoFactor(userId: ${'$'}userId, code: ${'$'}code) {
                success message token refreshToken
              }
            }
        """.trimIndent()
        // As with login, success is not checked here, and a missing result object throws.
        return SimpleGraphQl.call(
            GQL, q, JSONObject().put("userId", userId).put("code", code), null
        ).getJSONObject("completeLoginWithTwoFactor")
    }

    fun requestPasswordReset(email: String): String {
        val q = """
            mutation RequestPasswordReset(${'$'}email: String!) {
              requestPasswordReset(email: ${'$'}email) { success message }
            }
        """.trimIndent()
        val data = SimpleGraphQl.call(GQL, q, JSONObject().put("email", email), null)
            .getJSONObject("requestPasswordReset")
        // success is never read. Only the message is returned, with a fallback if it is absent,
        // whatever the outcome.
        return data.optString("message", "Письмо отправлено")
    }

    /**
     * Установка пароля по токену: GraphQL `setPassword(token,newPassword)`.
     * При `success:false` бросает IllegalStateException с сообщением из ответа.
     */
    fun setPassword(token: String, newPassword: String): String {
        val q = """
            mutation SetPassword(${'$'}token: String!, ${'$'}newPassword: String!) {
              setPassword(token: ${'$'}token, newPassword: ${'$'}newPassword) { success message }
            }
        """.trimIndent()
        val data = SimpleGraphQl.call(
            GQL, q, JSONObject().put("token", token).put("newPassword", newPassword), null
        ).getJSONObject("setPassword")
        // A missing success flag also counts as failure, so this throws.
        if (!data.optBoolean("success", false)) {
            throw IllegalStateException(data.optString("message", "Ошибка"))
        }
        return data.optString("message", "Пароль установлен")
    }

    /** Подтверждение email: GraphQL `confirmEmail(token)`. */
    fun confirmEmail(token: String): String {
        val q = """
            mutation ConfirmEmail(${'$'}token: String!) {
              confirmEmail(token: ${'$'}token) { success message }
            }
        """.trimIndent()
        val data = SimpleGraphQl.call(GQL, q, JSONObject().put("token", token), null)
            .getJSONObject("confirmEmail")
        return data.optString("message", "Email подтверждён")
    }

    // Ошибки запроса игнорируются: результат по умолчанию — true.
    fun logout(): Boolean {
        return try {
            // A missing logout object or success field also gives true. The method never returns
            // false unless the server sends success false.
            val d = SimpleGraphQl.callAuthed("mutation { logout { success } }")
            (d.optJSONObject("logout")?.optBoolean("success", true) ?: true)
        } catch (e: Exception) {
            true
        }
    }

    data class UserPresence(
        val id: String,
        val firstName: String,
        val lastName: String,
        val profilePhoto: String?,
        val lastSeen: String?
    )

}
