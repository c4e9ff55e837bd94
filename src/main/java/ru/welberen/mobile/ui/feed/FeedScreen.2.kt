package ru.welberen.mobile.ui.feed

import android.net.Uri
import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.Post
import ru.welberen.mobile.data.PostAuthor
import ru.welberen.mobile.data.PostMedia
import ru.welberen.mobile.data.StoryAuthorGroup
import ru.welberen.mobile.data.StoryItem

// Small accessors that read and write the feed's Compose state holders,
// and the helper that groups story items by their author.

// ── State holder accessors ──
fun postsValue(posts: androidx.compose.runtime.MutableState<List<Post>>): List<Post> = posts.value
/**
 * Compose observers see a change only through assignment to value, so callers pass a new list
 * rather than altering the current one.
 */
fun setPostsValue(posts: androidx.compose.runtime.MutableState<List<Post>>, v: List<Post>) { posts.value = v }
private fun setStoryGroupsValue(storyGroups: androidx.compose.runtime.MutableState<List<StoryAuthorGroup?>>, v: List<StoryAuthorGroup?>) { storyGroups.value = v }
private fun storyGroupsValue(storyGroups: androidx.compose.runtime.MutableState<List<StoryAuthorGroup?>>): List<StoryAuthorGroup?> = storyGroups.value
private fun isLoadingValue(isLoading: androidx.compose.runtime.MutableState<Boolean>): Boolean = isLoading.value
private fun setIsLoadingValue(isLoading: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { isLoading.value = v }
private fun storiesLoadingValue(storiesLoading: androidx.compose.runtime.MutableState<Boolean>): Boolean = storiesLoading.value
private fun setStoriesLoadingValue(storiesLoading: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { storiesLoading.value = v }
private fun isRefreshingValue(isRefreshing: androidx.compose.runtime.MutableState<Boolean>): Boolean = isRefreshing.value
private fun setIsRefreshingValue(isRefreshing: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { isRefreshing.value = v }
fun isLoadingMoreValue(isLoadingMore: androidx.compose.runtime.MutableState<Boolean>): Boolean = isLoadingMore.value
private fun setIsLoadingMoreValue(isLoadingMore: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { isLoadingMore.value = v }
fun uploadingStoryValue(uploadingStory: androidx.compose.runtime.MutableState<Boolean>): Boolean = uploadingStory.value
private fun setUploadingStoryValue(uploadingStory: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { uploadingStory.value = v }
private fun showStoryComposeValue(showStoryCompose: androidx.compose.runtime.MutableState<Boolean>): Boolean = showStoryCompose.value
private fun setShowStoryComposeValue(showStoryCompose: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { showStoryCompose.value = v }
fun showStoryTypeSheetValue(showStoryTypeSheet: androidx.compose.runtime.MutableState<Boolean>): Boolean = showStoryTypeSheet.value
fun setShowStoryTypeSheetValue(showStoryTypeSheet: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { showStoryTypeSheet.value = v }
private fun pendingStoryUriValue(pendingStoryUri: androidx.compose.runtime.MutableState<Uri?>): Uri? = pendingStoryUri.value
private fun setPendingStoryUriValue(pendingStoryUri: androidx.compose.runtime.MutableState<Uri?>, v: Uri?) { pendingStoryUri.value = v }
fun storyCaptionValue(storyCaption: androidx.compose.runtime.MutableState<String?>): String? = storyCaption.value
fun setStoryCaptionValue(storyCaption: androidx.compose.runtime.MutableState<String?>, v: String?) { storyCaption.value = v }
fun storyVisibilityValue(storyVisibility: androidx.compose.runtime.MutableState<String?>): String? = storyVisibility.value
fun setStoryVisibilityValue(storyVisibility: androidx.compose.runtime.MutableState<String?>, v: String?) { storyVisibility.value = v }
private fun errorValue(error: androidx.compose.runtime.MutableState<String?>): String? = error.value
private fun setErrorValue(error: androidx.compose.runtime.MutableState<String?>, v: String?) { error.value = v }
private fun storyErrorValue(storyError: androidx.compose.runtime.MutableState<String?>): String? = storyError.value
private fun setStoryErrorValue(storyError: androidx.compose.runtime.MutableState<String?>, v: String?) { storyError.value = v }
private fun pageValue(page: androidx.compose.runtime.MutableState<Int>): Int = page.value
private fun setPageValue(page: androidx.compose.runtime.MutableState<Int>, v: Int) { page.value = v }
private fun hasMoreValue(hasMore: androidx.compose.runtime.MutableState<Boolean>): Boolean = hasMore.value
private fun setHasMoreValue(hasMore: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { hasMore.value = v }
private fun openStoryGroupValue(openStoryGroup: androidx.compose.runtime.MutableState<StoryAuthorGroup?>): StoryAuthorGroup? = openStoryGroup.value
private fun setOpenStoryGroupValue(openStoryGroup: androidx.compose.runtime.MutableState<StoryAuthorGroup?>, v: StoryAuthorGroup?) { openStoryGroup.value = v }
private fun showCreatePostValue(showCreatePost: androidx.compose.runtime.MutableState<Boolean>): Boolean = showCreatePost.value
fun setShowCreatePostValue(showCreatePost: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { showCreatePost.value = v }
private fun postToDeleteValue(postToDelete: androidx.compose.runtime.MutableState<Post?>): Post? = postToDelete.value
fun setPostToDeleteValue(postToDelete: androidx.compose.runtime.MutableState<Post?>, v: Post?) { postToDelete.value = v }
private fun postToShareValue(postToShare: androidx.compose.runtime.MutableState<Post?>): Post? = postToShare.value
fun setPostToShareValue(postToShare: androidx.compose.runtime.MutableState<Post?>, v: Post?) { postToShare.value = v }
private fun mediaViewerValue(mediaViewer: androidx.compose.runtime.MutableState<Pair<List<PostMedia>, Int>?>): Pair<List<PostMedia>, Int>? = mediaViewer.value
private fun setMediaViewerValue(mediaViewer: androidx.compose.runtime.MutableState<Pair<List<PostMedia>, Int>?>, v: Pair<List<PostMedia>, Int>?) { mediaViewer.value = v }

// ── Group stories by author ──
private fun groupStories(stories: List<StoryItem>): List<StoryAuthorGroup> {
    val authors = LinkedHashMap<String, PostAuthor>()
    // Insertion order records each author's first appearance; the final stable sort keeps that
    // order among groups with equal flags.
    val order = LinkedHashMap<String, MutableList<StoryItem>>()
    for (s in stories) {
        // Stories without an author are skipped outright, so they never appear in any group and an
        // input of only such stories yields an empty list.
        val a = s.author ?: continue
        // When one author id comes with differing author objects, the last one seen is kept for
        // the group.
        authors[a.id] = a
        order.getOrPut(a.id) { mutableListOf() }.add(s)
    }
    // Groups end up with live authors first, then those with unseen stories, then the rest. For
    // example, with input order A (all viewed), B (one unseen), C (one live), the result is C, B,
    // A.
    return order.map { (id, items) ->
        // Live broadcasts first, then oldest first
        val sorted = items.sortedWith(
            compareByDescending<StoryItem> { it.isLiveBroadcast }.thenBy { it.createdAt },
        )
        // getValue cannot miss here, because every id in order was also put into authors in the
        // same loop pass. Both flags are computed over the author's stories, so their order does
        // not affect them.
        StoryAuthorGroup(
            author = authors.getValue(id),
            stories = sorted,
            hasUnseen = items.any { !it.isViewedByCurrentUser },
            hasLive = items.any { it.isLiveBroadcast },
        )
    }.sortedWith(compareByDescending<StoryAuthorGroup> { it.hasLive }.thenByDescending { it.hasUnseen })
}
