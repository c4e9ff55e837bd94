/*
 * Opens the media viewer by wrapping each URL in PostMedia and storing the list with its starting
 * index.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.PostMedia

internal class MediaViewerOpener(
    private val mediaViewer: MutableState<Pair<List<PostMedia>, Int>?>,
) : (List<String>, Int) -> Unit {
    override fun invoke(urls: List<String>, index: Int) {
        mediaViewer.value = urls.map(::PostMedia) to index
    }
}
