/*
 * Asks the server to share a post by its id, returning the resulting post.
 */
package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.Post

internal suspend fun sharePostRequest(post: Post): Post =
    Api.sharePost(post.id)
