/*
 * Immutable scoring outcome: score, maxScore and percentage as doubles, a pass flag, an optional
 * letter grade and counts of correct, incorrect and skipped questions.
 */
package ru.welberen.mobile.data

data class LmsTestSubmitResult(
    val score: Double,
    val maxScore: Double,
    val percentage: Double,
    val isPassed: Boolean,
    val letterGrade: String?,
    val correctAnswers: Int,
    val incorrectAnswers: Int,
    val skippedQuestions: Int
)
