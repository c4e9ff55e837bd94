package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.Post

/**
 * Passes token and afterId unchanged to Api.getFeed.
 */
internal suspend fun loadNewPosts(token: String, afterId: Int): List<Post> {
    return Api.getFeed(token, afterId)
}
