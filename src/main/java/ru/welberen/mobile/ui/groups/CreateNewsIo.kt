/*
 * Calls the API to create group news, then deletes the draft's image file whether the request
 * succeeds or throws.
 */
package ru.welberen.mobile.ui.groups

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.NewsItem

suspend fun createNewsIo(draft: CreateNewsDraft, groupId: String): NewsItem = try {
    Api.createGroupNews(
        groupId = groupId,
        title = draft.title,
        category = draft.category,
        lead = draft.lead,
        body = draft.body,
        imageFile = draft.imageFile,
        imageMime = draft.imageMime,
        postedByGroup = draft.postedByGroup,
        visibility = draft.visibility,
        publishDate = draft.publishDateIso,
        publishStatus = draft.publishStatus,
    )
} finally {
    // Runs in finally, so the file is removed even after a failed upload; a null file is skipped.
    draft.imageFile?.delete()
}
