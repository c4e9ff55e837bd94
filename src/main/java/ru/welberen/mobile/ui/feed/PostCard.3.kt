package ru.welberen.mobile.ui.feed

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.PostAuthor

// Accessors for the state held by LikersBottomSheet.
private fun readLoading(loading: MutableState<Boolean>) = loading.value
private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }
private fun readError(error: MutableState<String>) = error.value
private fun writeError(error: MutableState<String>, value: String) { error.value = value }
private fun readLikers(likers: MutableState<List<PostAuthor>>) = likers.value
private fun writeLikers(likers: MutableState<List<PostAuthor>>, value: List<PostAuthor>) { likers.value = value }

fun sharePostText(context: Context, text: String) {
    // Blank or whitespace-only text returns before any intent is built, so no share chooser opens.
    if (text.isBlank()) return
    val send = Intent(Intent.ACTION_SEND).apply {
        // The plain-text MIME type limits the chooser to apps that accept text.
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // The chooser shows the app picker on every share.
    context.startActivity(Intent.createChooser(send, "Поделиться"))
}
