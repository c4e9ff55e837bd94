/*
 * Lists a group's sections, each pairing a display label with a Material icon. Declaration order
 * sets each constant's ordinal and the order returned by entries and values().
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.ui.graphics.vector.ImageVector

/** Разделы группы. */
enum class GroupTab(val label: String, val icon: ImageVector) {
    /**
     * The AutoMirrored icon flips horizontally in right-to-left layouts.
     */
    Feed("Лента", Icons.AutoMirrored.Outlined.Article),
    Content("Контент", Icons.Outlined.Newspaper),
    Members("Участники", Icons.Outlined.People),
    Events("События", Icons.Outlined.CalendarMonth),
    Todos("Задачи", Icons.Outlined.TaskAlt),
    Website("Мой сайт", Icons.Outlined.Language),
    /**
     * This is the only entry using a Filled icon; the others use Outlined styles.
     */
    Requests("Заявки", Icons.Filled.HowToReg),
    Settings("Настройки", Icons.Outlined.Settings),
}
