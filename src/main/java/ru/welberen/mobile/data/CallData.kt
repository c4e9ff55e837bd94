/*
 * Holds call kind and status strings plus a duration that defaults to zero.
 */
package ru.welberen.mobile.data

data class CallData(
    val callKind: String? = null,
    val status: String? = null,
    val durationSec: Int = 0,
)
