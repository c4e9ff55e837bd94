/*
 * Describes one Tos event as an immutable value. Only id, title, currentParticipants, eventType
 * and deviceId are required, while the schedule, call, fragment, proof and device fields may be
 * null.
 */
package ru.welberen.mobile.data

/**
 * Data class equality compares every field, including the contents of the targetFragmentSeqs list
 * and the proofKeys map.
 */
data class TosEventItem(
    val id: String,
    val title: String,
    val description: String?,
    val type: String?,
    val status: String?,
    val startDate: String?,
    val endDate: String?,
    val location: String?,
    val currentParticipants: Int,
    val maxParticipants: Int?,
    val eventType: String,
    val durationSec: Int?,
    val callId: String?,
    val fragmentCount: Int?,
    val targetFragmentCount: Int?,
    val targetFragmentSeqs: List<Int>?,
    val revealedCount: Int?,
    val callEnded: Boolean?,
    val proofKeys: Map<String, String>?,
    val acceptedTargetFragmentCount: Int?,
    val note: String?,
    val finalizedBy: String?,
    val deviceId: String,
    val occurredAt: String?,
    val deviceCounter: Long?,
    val sha256: String?,
)
