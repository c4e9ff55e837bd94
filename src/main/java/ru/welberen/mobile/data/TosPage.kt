/*
 * Holds one page of TosListItem entries with total, page, limit and totalPages as plain integers.
 */
package ru.welberen.mobile.data

data class TosPage(
    val items: List<TosListItem>,
    val total: Int,
    val page: Int,
    val limit: Int,
    val totalPages: Int,
)
