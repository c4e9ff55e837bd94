/*
 * Pairs a required phone string with an optional label that defaults to null.
 */
package ru.welberen.mobile.data

data class BusinessPhone(
    val phone: String,
    val label: String? = null,
)
