/*
 * Holds one page of items with the total count and a more-pages flag.
 */
package ru.welberen.mobile.data

data class PagedList<T>(
    val items: List<T>,
    val total: Int,
    val page: Int,
    val hasMore: Boolean,
)
