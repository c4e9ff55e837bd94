/*
 * Models a group task and maps its raw status and priority strings to Russian display labels.
 */
package ru.welberen.mobile.data

/** Задача модуля «ToDo» группы. */
data class GroupTodo(
    val id: String,
    val title: String,
    val description: String?,
    val status: String?,
    val priority: String?,
    val dueDate: String?,
    val assignee: PostAuthor?,
    val creator: PostAuthor?,
    val createdAt: String?,
) {
    /**
     * Matching ignores case; null or any unknown status, such as "pending", shows as «Ожидает».
     */
    val statusLabel: String
        get() = when (status?.uppercase()) {
            "COMPLETED" -> "Готово"
            "IN_PROGRESS" -> "В работе"
            "ON_HOLD" -> "Пауза"
            "CANCELLED" -> "Отменена"
            else -> "Ожидает"
        }

    /**
     * A null or unrecognised priority shows as «Средний», so medium is the default.
     */
    val priorityLabel: String
        get() = when (priority?.uppercase()) {
            "HIGH" -> "Высокий"
            "URGENT" -> "Срочный"
            "LOW" -> "Низкий"
            else -> "Средний"
        }

    /**
     * The nullable equals with ignoreCase returns false for a null status instead of throwing.
     */
    val isDone: Boolean get() = status.equals("COMPLETED", ignoreCase = true)
}
