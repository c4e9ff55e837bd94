/*
 * Pairs the lessons before and after a lesson; either side is null when no such lesson is given.
 */
package ru.welberen.mobile.data

data class LmsNeighbors(
    val previous: LmsNeighborLesson?,
    val next: LmsNeighborLesson?
)
