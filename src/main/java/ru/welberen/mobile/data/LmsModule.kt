/*
 * Groups a module's lesson and test summaries under its name and order.
 */
package ru.welberen.mobile.data

data class LmsModule(
    val id: String,
    val name: String,
    val description: String?,
    val order: Int,
    val lessons: List<LmsLessonSummary>,
    val tests: List<LmsTestSummary>
)
