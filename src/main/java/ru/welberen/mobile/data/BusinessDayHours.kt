/*
 * Holds one day's open and close strings; isOpen defaults to false.
 */
package ru.welberen.mobile.data

data class BusinessDayHours(
    val open: String?,
    val close: String?,
    val isOpen: Boolean = false,
)
