/*
 * Describes one test with a required id and name; every other field is nullable.
 */
package ru.welberen.mobile.data

data class LmsTestSummary(
    val id: String,
    val name: String,
    val description: String?,
    val testType: String?,
    val status: String?,
    val timeLimit: Int?,
    val attempts: Int?,
    val passingScore: Double?
)
