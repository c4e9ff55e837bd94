/*
 * Shows a fixed confirmation snackbar and suspends until it is dismissed.
 */
package ru.welberen.mobile.ui.feed

import androidx.compose.material3.SnackbarHostState

private suspend fun showPostedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Пост опубликован")
}
