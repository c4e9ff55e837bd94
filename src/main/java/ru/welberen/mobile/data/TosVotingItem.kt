/*
 * Holds one vote as an immutable data class: status, type and dates stay nullable strings, and
 * options lists its TosVotingOption entries.
 */
package ru.welberen.mobile.data

data class TosVotingItem(
    val id: String,
    val title: String,
    val description: String?,
    val status: String?,
    val votingType: String?,
    val startDate: String?,
    val endDate: String?,
    val totalVoters: Int,
    val options: List<TosVotingOption>,
)
