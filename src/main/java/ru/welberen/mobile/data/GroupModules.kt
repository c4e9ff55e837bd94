package ru.welberen.mobile.data

data class GroupModules(
    val posts: Boolean = true,
    val events: Boolean = true,
    val files: Boolean = true,
    val announcements: Boolean = true,
    val todos: Boolean = false,
    val journals: Boolean = false,
    val website: Boolean = false,
)
