/*
 * Chooses the group or regular like endpoint for a post.
 */
package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.Post

internal suspend fun reactToPost(
    isGroupPost: Boolean,
    post: Post,
    wasLiked: Boolean,
): Pair<Boolean, Int> = if (isGroupPost) {
    Api.reactGroupPost(post.id, wasLiked)
} else {
    // Only the group endpoint receives wasLiked.
    Api.toggleLike(postId = post.id)
}
