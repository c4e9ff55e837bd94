package ru.welberen.mobile.ui.profile

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.Post

/**
 * Переключает лайк поста, возвращает новое состояние и число лайков.
 */
internal class ToggleLikeAction(
    private val post: Post
) {
    /**
     * Returns the result of Api.toggleLike as is, without updating any local state.
     */
    suspend operator fun invoke(): Pair<Boolean, Int> {
        return Api.toggleLike(postId = post.id)
    }
}
