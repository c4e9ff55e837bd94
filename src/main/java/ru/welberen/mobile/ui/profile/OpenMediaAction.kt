/*
 * Opens the media viewer for a post by storing the items to show and a start index in shared
 * state.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.Post
import ru.welberen.mobile.data.PostMedia

internal class OpenMediaAction(
    private val mediaViewer: MutableState<Pair<List<PostMedia>, Int>?>,
) : (Post, Int) -> Unit {
    override fun invoke(p: Post, idx: Int) {
        // A post with no media records falls back to its plain URLs, each treated as an image.
        val all = p.media.ifEmpty { p.mediaUrls.map { PostMedia(it, "IMAGE") } }
        val vis = all.filterNot { it.isAudio }.ifEmpty { all }
        // The index is clamped to the list, so index 5 with 3 items opens item 2.
        if (vis.isNotEmpty()) mediaViewer.value = vis to idx.coerceIn(0, vis.lastIndex)
    }
}
