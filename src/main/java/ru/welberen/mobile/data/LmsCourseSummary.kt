/*
 * Holds short course data and derives free status, a price label and per-user enrollment.
 */
package ru.welberen.mobile.data

/** Краткие сведения о курсе. */
data class LmsCourseSummary(
    val id: String,
    val name: String,
    val description: String?,
    val shortDescription: String?,
    val teacherName: String?,
    val status: String?,
    val price: Double,
    val courseImage: String?,
    val isPublic: Boolean,
    val enrollmentOpen: Boolean,
    val studentIds: List<String> = emptyList(),
) {
    val isFree: Boolean get() = price <= 0

    /**
     * A price of 1499.9 shows as 1499 ₽ because toInt truncates; a zero or negative price shows
     * the free label.
     */
    val priceLabel: String
        get() = if (isFree) "Бесплатно" else "${price.toInt()} ₽"

    fun isEnrolled(userId: String?): Boolean {
        if (userId.isNullOrBlank()) return false
        return studentIds.any { it == userId }
    }
}
