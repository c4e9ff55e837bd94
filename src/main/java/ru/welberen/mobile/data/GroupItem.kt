package ru.welberen.mobile.data

/**
 * Группа или сообщество.
 * [isVerified] — есть бейдж проверки.
 * [requireApprovalToJoin] — вход в группу по заявке.
 */
data class GroupItem(
    val id: String,
    val title: String,
    val description: String?,
    val slug: String?,
    val coverUrl: String?,
    val membersCount: Int,
    val postsCount: Int,
    val isMember: Boolean,
    val myRole: String?,           // MEMBER | ADMIN | OWNER | MODERATOR | null
    val visibility: String?,
    val type: String? = null,   // SERVICE / BUSINESS / COMMUNITY / NEIGHBOURHOOD / PRIVATE / VOLUNTEER / null
    val isVerified: Boolean = false,
    val requireApprovalToJoin: Boolean = false,
    val modules: GroupModules = GroupModules(),
    val businessPhones: List<BusinessPhone> = emptyList(),
    val businessWebsite: String? = null,
    val businessAddress: String? = null,
    val businessAddressLat: Double? = null,
    val businessAddressLon: Double? = null,
    val businessWorkingHours: Map<String, BusinessDayHours>? = null,
    /** Id of the community chat of the group; null — the group has none. */
    val conversationId: String? = null,
) {
    /** Вступление только по заявке: закрытая группа или группа с одобрением участников. */
    val isPrivate: Boolean
        get() = requireApprovalToJoin || visibility.equals("PRIVATE", true)

    /** Заполнено ли хоть одно бизнес-поле (телефоны, сайт, адрес, часы работы или координаты). */
    val hasBusinessInfo: Boolean
        get() = businessPhones.isNotEmpty() || !businessWebsite.isNullOrBlank() ||
            !businessAddress.isNullOrBlank() || !businessWorkingHours.isNullOrEmpty() ||
            (businessAddressLat != null && businessAddressLon != null)
    /** Можно ли показать бизнес на карте: есть координаты или адрес. */
    val hasMapLocation: Boolean
        get() = (businessAddressLat != null && businessAddressLon != null) ||
            !businessAddress.isNullOrBlank()

    /** Понятное имя типа сообщества. */
    val typeLabel: String
        get() = when (type?.uppercase()) {
            "SERVICE" -> "Сервис"
            "BUSINESS" -> "Бизнес"
            "COMMUNITY" -> "Сообщество"
            "NEIGHBOURHOOD" -> "Двор"
            "PRIVATE" -> "Закрытая"
            "VOLUNTEER" -> "Волонтёры"
            else -> "Группа"
        }

    /** Понятное имя роли текущего пользователя. null — роль не задана. */
    val roleLabel: String?
        get() = when (myRole?.uppercase()) {
            "OWNER" -> "Владелец"
            "ADMIN" -> "Админ"
            "MODERATOR" -> "Модератор"
            "MEMBER" -> "Участник"
            // Only a null role yields null. An unrecognised role, including an empty or blank
            // string, is returned unchanged and in its original case, so a non-null label does not
            // mean one of the four known roles. Matching goes through uppercase(), so "admin" and
            // "Admin" both map to "Админ". isAdmin compares ignoring case over the same OWNER,
            // ADMIN and MODERATOR values, so the label and that flag agree for any casing.
            null -> null
            else -> myRole
        }

    /** True если пользователь — владелец/админ/модератор сообщества. */
    val isAdmin: Boolean
        get() = myRole.equals("OWNER", true) ||
            myRole.equals("ADMIN", true) ||
            myRole.equals("MODERATOR", true)
}
