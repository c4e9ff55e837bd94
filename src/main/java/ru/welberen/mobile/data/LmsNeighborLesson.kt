/*
 * Gives the id, title and order of a lesson next to another one.
 */
package ru.welberen.mobile.data

data class LmsNeighborLesson(
    val id: String,
    val title: String,
    val order: Int
)
