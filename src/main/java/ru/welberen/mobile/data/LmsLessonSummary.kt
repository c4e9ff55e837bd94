/*
 * Summarizes a lesson for listing and turns its progress status and percent into two flags that
 * are never true together.
 */
package ru.welberen.mobile.data

data class LmsLessonSummary(
    val id: String,
    val title: String,
    val description: String?,
    val order: Int,
    val lessonType: String?,
    val status: String?,
    val estimatedDuration: Int?,
    val progressStatus: String?,
    val progressPercent: Int
) {
    /**
     * Either signal is enough, so percent 100 with status IN_PROGRESS still counts as completed.
     */
    val isCompleted: Boolean
        get() = progressStatus.equals("COMPLETED", ignoreCase = true) || progressPercent >= 100

    /**
     * Completed lessons are excluded first, so percent 40 with no status is in progress, while
     * percent 100 is not.
     */
    val isInProgress: Boolean
        get() = !isCompleted &&
            (progressStatus.equals("IN_PROGRESS", ignoreCase = true) || progressPercent > 0)
}
