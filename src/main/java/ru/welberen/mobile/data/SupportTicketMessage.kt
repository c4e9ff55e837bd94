/*
 * One support ticket message, whose sender and creation time may be null.
 */
package ru.welberen.mobile.data

data class SupportTicketMessage(
    val id: String,
    val senderId: String?,
    val message: String,
    val createdAt: String?,
)
