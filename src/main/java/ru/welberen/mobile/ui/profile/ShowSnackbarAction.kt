/*
 * Binds a snackbar host to one fixed message, shown when the object is invoked.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.material3.SnackbarHostState

/**
 * Показывает сообщение в снекбаре.
 */
internal class ShowSnackbarAction(
    private val snackbarHostState: SnackbarHostState,
    private val msg: String
) {
    suspend operator fun invoke() {
        // Suspends until the snackbar is dismissed.
        snackbarHostState.showSnackbar(msg)
    }
}
