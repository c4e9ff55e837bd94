/*
 * Groups a course summary with its modules and derives lesson counts and completion progress from
 * them.
 */
package ru.welberen.mobile.data

/** Курс с уроками (полная программа). */
data class LmsCourseDetail(
    val summary: LmsCourseSummary,
    val modules: List<LmsModule>,
) {
    val totalLessons: Int get() = modules.sumOf { it.lessons.size }
    val completedLessons: Int get() = modules.sumOf { m -> m.lessons.count { it.isCompleted } }
    /**
     * Returns 0 when there are no lessons, avoiding division by zero.
     */
    val progressFraction: Float get() = if (totalLessons <= 0) 0f else completedLessons.toFloat() / totalLessons
}
