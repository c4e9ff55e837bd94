package ru.welberen.mobile.ui.groups

import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.Post

// Applies the new like state to the post with the given id.
internal class LikePostUpdater(
    private val posts: MutableState<List<Post>>,
) : (String, Boolean, Int) -> Unit {
    override fun invoke(id: String, liked: Boolean, count: Int) {
        // Assigning a new list triggers observers. Non-matching posts keep their instances.
        posts.value =
            posts.value.map {
                // The like count is stored as given, not derived from the previous value.
                if (it.id == id) it.copy(likesCount = count, viewerHasLiked = liked) else it
            }
    }
}
