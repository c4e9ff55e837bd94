/*
 * Holds one notification: a read flag, nullable texts and two optional names that default to null.
 */
package ru.welberen.mobile.data

data class AppNotification(
    val id: String,
    val title: String?,
    val message: String?,
    val type: String?,
    val isRead: Boolean,
    val createdAt: String?,
    val fromUserName: String? = null,
    val groupTitle: String? = null,
)
