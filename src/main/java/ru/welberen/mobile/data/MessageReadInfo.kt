/*
 * Pairs a user id with a read time that may be null.
 */
package ru.welberen.mobile.data

data class MessageReadInfo(
    val userId: String,
    val readAt: String?
)
