/*
 * Forwards a post deletion to Api and returns its success flag unchanged.
 */
package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.Api

internal suspend fun deletePostOnIo(id: String): Boolean =
    Api.deletePost(id)
