/*
 * Bundles a result id and test identity with the question list; timeLimit and instructions may be
 * null.
 */
package ru.welberen.mobile.data

data class LmsTestSession(
    val resultId: String,
    val testId: String,
    val testName: String,
    val timeLimit: Int?,
    val instructions: String?,
    val questions: List<LmsTestQuestion>
)
