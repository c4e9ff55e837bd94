/*
 * Carries one server validation error tied to a registration form field.
 */
package ru.welberen.mobile.data

data class RegistrationFieldError(
    val field: String,
    val message: String,
    val code: String? = null
)
