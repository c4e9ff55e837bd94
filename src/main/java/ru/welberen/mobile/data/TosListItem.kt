/*
 * Holds one listed entry as an immutable data class: only id, name, slug, isActive and groupsCount
 * are non-nullable.
 */
package ru.welberen.mobile.data

data class TosListItem(
    val id: String,
    val name: String,
    val slug: String,
    val description: String?,
    val region: String?,
    val population: Int?,
    val isActive: Boolean,
    val municipalityName: String?,
    val groupsCount: Int,
    val supplierName: String?,
)
