/*
 * Marks a post as the one pending deletion by storing it in the shared nullable state holder.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.Post

internal class SelectPostToDeleteAction(
    private val post: Post,
    private val postToDelete: MutableState<Post?>,
) : () -> Unit {
    override fun invoke() = selectForDelete()

    private fun selectForDelete() {
        postToDelete.value = post
    }
}
