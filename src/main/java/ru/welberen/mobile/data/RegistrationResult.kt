/*
 * Carries the registration outcome, its message and any per-field errors.
 */
package ru.welberen.mobile.data

data class RegistrationResult(
    val success: Boolean,
    val message: String,
    val fieldErrors: List<RegistrationFieldError> = emptyList(),
    val inviteCompleted: Boolean = false
)
