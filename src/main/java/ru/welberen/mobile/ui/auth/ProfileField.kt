package ru.welberen.mobile.ui.auth

/** A profile type in the registration form: [value] is what is submitted, [label] what is shown. */
data class ProfileTypeOption(val value: String, val label: String)

/** One question of the role questionnaire. [key] is both the form state key and the payload's JSON key. */
data class ProfileField(val key: String, val label: String, val type: FieldType, val required: Boolean = false)

enum class FieldType { TEXT, BOOL, DATE, TEXTAREA, NUMBER, TAGS }
