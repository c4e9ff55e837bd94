/*
 * Defines five tabs, each carrying a Russian display title, in declaration order.
 */
package ru.welberen.mobile.ui.tos

enum class TosTab(val title: String) {
    Overview("Обзор"),
    News("Новости"),
    Documents("Документы"),
    Voting("Голосования"),
    Events("События")
}
