package ru.welberen.mobile.ui.feed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Post
import ru.welberen.mobile.data.PostMedia
import ru.welberen.mobile.data.StoryAuthorGroup
import ru.welberen.mobile.data.User

fun publishPendingStory(
    scope: CoroutineScope,
    pendingStoryUri: MutableState<Uri?>,
    uploadingStory: MutableState<Boolean>,
    storyError: MutableState<String?>,
    showStoryCompose: MutableState<Boolean>,
    context: Context,
    storyCaption: MutableState<String>,
    storyVisibility: MutableState<String>,
    storiesLoading: MutableState<Boolean>,
    storyGroups: MutableState<List<StoryAuthorGroup>>
) {
    // With no pending URI nothing changes, so the upload flags stay as they are.
    val uri = pendingUriOf(pendingStoryUri) ?: return
    setUploadingStory(uploadingStory, true)
    setStoryError(storyError, null)
    setShowStoryCompose(showStoryCompose, false)
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                publishStory(context, uri, storyCaption.value.trim(), storyVisibility.value)
            }
        }.onSuccess {
            setStoryCaption(storyCaption, "")
            setStoryVisibility(storyVisibility, "PUBLIC")
            // The URI is cleared only on success, so after a failure the same story can be
            // published again.
            setPendingStoryUri(pendingStoryUri, null)
            loadStories(scope, storiesLoading, storyGroups, storyError)
        }.onFailure { error ->
            setStoryError(storyError, error.message ?: "Не удалось опубликовать историю")
        }
        // runCatching catches every throwable, so this clears the flag after both success and
        // failure.
        setUploadingStory(uploadingStory, false)
    }
}

fun startLiveBroadcast(
    scope: CoroutineScope,
    storyVisibility: MutableState<String>,
    uploadingStory: MutableState<Boolean>,
    showStoryTypeSheet: MutableState<Boolean>,
    onOpenLive: ((String, Boolean) -> Unit)?,
    storiesLoading: MutableState<Boolean>,
    storyGroups: MutableState<List<StoryAuthorGroup>>,
    storyError: MutableState<String?>,
    visibility: String = storyVisibilityOf(storyVisibility)
) {
    setUploadingStory(uploadingStory, true)
    setShowStoryTypeSheet(showStoryTypeSheet, false)
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { startLiveStory(visibility) } }
            .onSuccess { story ->
                loadStories(scope, storiesLoading, storyGroups, storyError)
                onOpenLive?.invoke(story.id, true)
            }
            .onFailure { error -> setStoryError(storyError, error.message ?: "Не удалось начать эфир") }
        setUploadingStory(uploadingStory, false)
    }
}

private fun openOwnLiveOrStart(
    onOpenLive: ((String, Boolean) -> Unit)?,
    storyGroups: MutableState<List<StoryAuthorGroup>>,
    currentUser: User?,
    showStoryTypeSheet: MutableState<Boolean>
) {
    // Если у нас уже есть живой эфир — открываем его (хост). Иначе — спрашиваем сторис или эфир.
    val myLive = storyGroupsOf(storyGroups)
        .firstOrNull { it.hasLive && it.author.id == currentUser?.id }
        ?.stories?.let { stories -> stories.firstOrNull { it.isLiveBroadcast }?.id ?: stories.firstOrNull()?.id }
    // Prefers the live-broadcast story and falls back to the group's first story. If the group has
    // no stories, the type sheet is shown.
    if (myLive != null) onOpenLive?.invoke(myLive, true) else setShowStoryTypeSheet(showStoryTypeSheet, true)
}

fun openMedia(mediaViewer: MutableState<Pair<List<PostMedia>, Int>?>, post: Post, index: Int) {
    // Без вложений берём ссылки как картинки; аудио показываем, только если нет ничего визуального.
    val items = post.media.ifEmpty { post.mediaUrls.map { PostMedia(it, "IMAGE") } }
    // Example: [audio, image] becomes [image], while [audio] alone stays [audio].
    val media = items.filterNot { it.isAudio }.ifEmpty { items }
    // Example: index 5 with two items opens item 1. With no media the viewer is left unchanged.
    if (media.isNotEmpty()) setMediaViewer(mediaViewer, media to index.coerceIn(0, media.lastIndex))
}
