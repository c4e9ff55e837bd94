/*
 * Tells Api that the given story, identified by its id, was viewed.
 */
package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.StoryItem

suspend fun markStoryViewed(current: StoryItem) {
    Api.markStoryAsViewed(current.id)
}
