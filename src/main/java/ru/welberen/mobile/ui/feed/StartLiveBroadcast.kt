/*
 * Starts a live story with the given visibility and returns its story item.
 */
package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.StoryItem

internal suspend fun startLiveBroadcast(visibility: String): StoryItem {
    return Api.startLiveStory(visibility)
}
