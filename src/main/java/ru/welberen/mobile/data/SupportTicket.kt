/*
 * Models a support ticket and its messages, and maps raw status and priority codes to Russian
 * display labels.
 */
package ru.welberen.mobile.data

data class SupportTicket(
    val id: String,
    val subject: String,
    val status: String,
    val priority: String,
    val lastActivityAt: String?,
    val messages: List<SupportTicketMessage> = emptyList()
) {
    /**
     * Matches case-insensitively, so open and OPEN give the same label; an unknown status is shown
     * as the raw string.
     */
    val statusLabel: String
        get() = when (status.uppercase()) {
            "OPEN" -> "Открыт"
            "IN_PROGRESS" -> "В работе"
            "RESOLVED" -> "Решён"
            "CLOSED" -> "Закрыт"
            else -> status
        }

    /**
     * Any code other than LOW or HIGH falls through to the medium label, so unknown priorities
     * never show raw text.
     */
    val priorityLabel: String
        get() = when (priority.uppercase()) {
            "LOW" -> "Низкий"
            "HIGH" -> "Высокий"
            else -> "Средний"
        }
}
