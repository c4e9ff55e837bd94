/*
 * Draws a bottom-sheet body that offers two ways to create a story: choosing a photo or video from
 * the gallery, or starting a live broadcast. The class gets a media picker launcher, a coroutine
 * scope, a live-open callback and several MutableState holders from its caller. Its rows read and
 * write those holders directly, so any change here recomposes whatever else reads them. The
 * gallery row closes the sheet, then launches the picker. The live row hands every holder to
 * startLiveBroadcast and is disabled, with a spinner, while uploadingStory is true.
 */
package ru.welberen.mobile.ui.feed

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.welberen.mobile.data.StoryAuthorGroup
import ru.welberen.mobile.ui.theme.AppTheme

/**
 * The state holders are owned by the caller and shared, not copied, so writes made here or in
 * startLiveBroadcast are seen by the rest of the feed screen.
 */
internal class StoryTypeSheetContent(
    private val storyPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val scope: CoroutineScope,
    private val onOpenLive: (storyId: String, isHost: Boolean) -> Unit,
    private val showStoryTypeSheet: MutableState<Boolean>,
    private val uploadingStory: MutableState<Boolean>,
    private val storyVisibility: MutableState<String>,
    private val storiesLoading: MutableState<Boolean>,
    private val storyGroups: MutableState<List<StoryAuthorGroup>>,
    private val storyError: MutableState<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Новая история", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text("Выберите тип", color = AppTheme.colors.secondaryText, style = MaterialTheme.typography.bodyMedium)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .clickable {
                        // The sheet is hidden first, so it is already closed when the picker
                        // result comes back.
                        showStoryTypeSheet.value = false
                        // ImageAndVideo lets the user pick either media type. The chosen Uri, or
                        // null if the user cancels, goes to the callback that registered
                        // storyPicker, not to this class.
                        storyPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    }
                    .background(AppTheme.colors.card)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Icon(Icons.Outlined.Image, null, tint = MaterialTheme.colorScheme.primary)
                Column {
                    Text("Фото или видео", fontWeight = FontWeight.SemiBold)
                    Text("Из галереи, на 24 часа", color = AppTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall)
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(enabled = !uploadingStory.value) {
                        // A blank or empty storyVisibility falls back to "FRIENDS_ONLY", for
                        // example "" or "  ". Any non-blank value is passed on unchanged.
                        startLiveBroadcast(
                            scope = scope,
                            visibility = storyVisibility.value.ifBlank { "FRIENDS_ONLY" },
                            storyVisibility = storyVisibility,
                            uploadingStory = uploadingStory,
                            showStoryTypeSheet = showStoryTypeSheet,
                            onOpenLive = onOpenLive,
                            storiesLoading = storiesLoading,
                            storyGroups = storyGroups,
                            storyError = storyError,
                        )
                    }
                    .background(AppTheme.colors.card)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // A fixed red tint sets the live option apart, while the gallery icon uses the
                // theme primary colour.
                Icon(Icons.Filled.Videocam, null, tint = Color(0xFFFF3B30))
                // The weight takes up the remaining width, which keeps the progress indicator at
                // the row's trailing edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Прямой эфир", fontWeight = FontWeight.SemiBold)
                    Text("Камера и микрофон, онлайн для друзей", color = AppTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall)
                }
                // This uses the same flag that disables the click, so the spinner shows exactly
                // while the row cannot be tapped.
                if (uploadingStory.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        }
    }
}
