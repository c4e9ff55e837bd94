/*
 * Immutable question record with its text, a type string and an ordered list of option strings.
 */
package ru.welberen.mobile.data

data class LmsTestQuestion(
    val id: String,
    val text: String,
    val type: String,
    val options: List<String>
)
