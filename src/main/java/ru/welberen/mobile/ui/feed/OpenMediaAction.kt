/*
 * Adapts a (post, index) callback to openMedia, passing along the shared mediaViewer state as
 * well.
 */
package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.Post
import ru.welberen.mobile.data.PostMedia

internal class OpenMediaAction(
    private val mediaViewer: androidx.compose.runtime.MutableState<Pair<List<PostMedia>, Int>?>
) : (Post, Int) -> Unit {

    override fun invoke(p: Post, idx: Int) {
        openMedia(mediaViewer, p, idx)
    }
}
