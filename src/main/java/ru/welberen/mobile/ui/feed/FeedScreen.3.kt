package ru.welberen.mobile.ui.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Post
import ru.welberen.mobile.data.StoryAuthorGroup

private fun loadStories(scope: CoroutineScope, storiesLoading: MutableState<Boolean>, storyGroups: MutableState<List<StoryAuthorGroup>>, storyError: MutableState<String?>) {
    storiesLoading.value = true
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { fetchStories() } }
            .onSuccess { storyGroups.value = groupStories(it); storyError.value = null }
            .onFailure { storyError.value = it.message }
        // Cleared on failure too. Earlier storyGroups stay shown beside the error.
        storiesLoading.value = false
    }
}

private fun loadPage(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    token: String,
    posts: MutableState<List<Post>>,
    hasMore: MutableState<Boolean>,
    page: MutableState<Int>,
    error: MutableState<String?>,
    isRefreshing: MutableState<Boolean>,
    pageNumber: Int,
    append: Boolean = false
) {
    // Only a first-page replace counts as a full load. Appends and later pages show the load-more
    // indicator.
    if (pageNumber == 1 && !append) isLoading.value = true else isLoadingMore.value = true
    scope.launch {
        runCatching {
            val next = withContext(Dispatchers.IO) { fetchPosts(token, pageNumber) }
            posts.value = if (!append) next else posts.value + next
            // A page shorter than 20 posts means the feed has no more pages
            hasMore.value = next.size >= 20
            // Set only on success, so after a failed load the same page number can be requested
            // again.
            page.value = pageNumber
            error.value = null
        }.onFailure { error.value = it.message ?: "Ошибка загрузки" }
        // Runs after success or failure alike, because runCatching keeps the exception from
        // skipping it. Clearing isRefreshing here is what ends a refreshAll pull.
        isLoading.value = false
        isLoadingMore.value = false
        isRefreshing.value = false
    }
}

private fun refreshAll(
    isRefreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    token: String,
    posts: MutableState<List<Post>>,
    hasMore: MutableState<Boolean>,
    page: MutableState<Int>,
    error: MutableState<String?>,
    storiesLoading: MutableState<Boolean>,
    storyGroups: MutableState<List<StoryAuthorGroup>>,
    storyError: MutableState<String?>,
) {
    // Only loadPage clears this flag, so refresh ends when posts finish, even if stories are still
    // loading.
    isRefreshing.value = true
    loadPage(scope, isLoading, isLoadingMore, token, posts, hasMore, page, error, isRefreshing, 1)
    loadStories(scope, storiesLoading, storyGroups, storyError)
}

private fun shouldLoadMore(shouldLoadMore: State<Boolean>): Boolean = shouldLoadMore.value
