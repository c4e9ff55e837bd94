package ru.welberen.mobile.data

/** Веб-сайт группы (модуль «Website»). */
data class GroupWebsite(
    val id: String,
    val groupId: String?,
    val subdomain: String?,
    val title: String?,
    val description: String?,
    val isActive: Boolean,
    val pagesCount: Int = 0,
) {
    /** Публичный адрес сайта на поддомене; null, если поддомен не задан или пуст. */
    val publicUrl: String?
        get() = subdomain?.takeIf { it.isNotBlank() }?.let { "https://$it.sites.example" }
}
