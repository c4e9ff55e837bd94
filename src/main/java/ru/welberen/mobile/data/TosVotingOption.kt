/*
 * Holds one voting choice with an integer vote count and a Double percentage.
 */
package ru.welberen.mobile.data

data class TosVotingOption(
    val id: String,
    val title: String,
    val votes: Int,
    val percentage: Double,
)
