/*
 * Keeps the set of online user ids as one shared state flow that observers can collect; the set is
 * replaced whole, never edited.
 */
package ru.welberen.mobile.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object OnlineStore {

    private val _onlineIds = MutableStateFlow<Set<String>>(emptySet())

    val onlineIds: StateFlow<Set<String>> = _onlineIds.asStateFlow()

    fun isOnline(userId: String?): Boolean {
        // Null or blank ids count as offline.
        if (userId.isNullOrBlank()) return false
        return _onlineIds.value.contains(userId)
    }

    fun replaceAll(ids: Set<String>) {
        _onlineIds.value = ids
    }

    fun clear() {
        _onlineIds.value = emptySet()
    }
}
