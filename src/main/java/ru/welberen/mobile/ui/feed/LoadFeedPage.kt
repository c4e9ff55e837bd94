package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.Post

/**
 * Passes token and page unchanged to Api.getFeed.
 */
internal suspend fun loadFeedPage(token: String, page: Int): List<Post> {
    return Api.getFeed(token, page)
}
