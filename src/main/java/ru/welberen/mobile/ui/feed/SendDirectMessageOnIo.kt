/*
 * Sends a draft straight to a post's author through Api, using only the author's id.
 */
package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatMessage
import ru.welberen.mobile.data.PostAuthor

internal suspend fun sendDirectMessageOnIo(author: PostAuthor, draft: String): ChatMessage =
    Api.sendDirectMessage(author.id, draft)
