/*
 * Returns the story feed by delegating directly to the suspending API call.
 */
package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.StoryItem

internal suspend fun loadStories(): List<StoryItem> {
    return Api.getStoryFeed(30)
}
