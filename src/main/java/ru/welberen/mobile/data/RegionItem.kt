package ru.welberen.mobile.data

/** Регион из справочника регистрации. */
data class RegionItem(
    val id: String,
    val name: String,
)
