/*
 * Holds three aggregate figures: an integer count of active projects and two Double values.
 */
package ru.welberen.mobile.data

data class TosStats(
    val activeProjects: Int,
    val totalBudget: Double,
    val participationRate: Double,
)
