/*
 * Immutable payment record: id, amount and paid flag are required; other fields are nullable, and
 * courseName defaults to null.
 */
package ru.welberen.mobile.data

data class LmsPaymentResult(
    val id: String,
    val paymentId: String?,
    val courseId: String?,
    val amount: Double,
    val currency: String?,
    val status: String?,
    val confirmationUrl: String?,
    val paid: Boolean,
    val courseName: String? = null
)
