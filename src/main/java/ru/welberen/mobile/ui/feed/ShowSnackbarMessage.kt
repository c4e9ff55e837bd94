/*
 * Shows one message and suspends until that snackbar is dismissed.
 */
package ru.welberen.mobile.ui.feed

import androidx.compose.material3.SnackbarHostState

private suspend fun showSnackbarMessage(
    snackbarHostState: SnackbarHostState,
    msg: String,
) {
    snackbarHostState.showSnackbar(msg)
}
