/*
 * Renders the new-story sheet body entirely from caller-owned MutableState holders and keeps no
 * state of its own. The caption field writes storyCaption, each visibility row writes
 * storyVisibility, and the button hands every holder, plus the scope and context, to
 * publishPendingStory. Changes to these holders drive recomposition; for example, flipping
 * uploadingStory changes the button's label.
 */
package ru.welberen.mobile.ui.feed

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.welberen.mobile.data.StoryAuthorGroup
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.components.sheetOutlinedTextFieldColors
import ru.welberen.mobile.ui.theme.AppTheme

// Content of the "new story" bottom sheet: caption, visibility choice and publish button.
@Composable
internal fun ColumnScope.StoryComposeSheetContent(
  scope: CoroutineScope,
  context: Context,
  storyCaption: MutableState<String>,
  storyVisibility: MutableState<String>,
  uploadingStory: MutableState<Boolean>,
  pendingStoryUri: MutableState<Uri?>,
  storyError: MutableState<String?>,
  showStoryCompose: MutableState<Boolean>,
  storiesLoading: MutableState<Boolean>,
  storyGroups: MutableState<List<StoryAuthorGroup>>,
) {
  // Children sit 12dp apart, with 20dp side insets and 28dp extra space below the button.
  Column(
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalAlignment = Alignment.Start,
    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp),
  ) {
    Text("Новая история", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    // The field is controlled: each edit is stored in storyCaption and read back as its value, so
    // the text only changes because onValueChange writes it.
    OutlinedTextField(
      value = storyCaption.value,
      onValueChange = { storyCaption.value = it },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("Подпись") },
      colors = sheetOutlinedTextFieldColors(),
    )
    Text("Кто видит", color = AppTheme.colors.secondaryText, style = MaterialTheme.typography.labelLarge)
    // Each pair is (string stored in storyVisibility, label shown). Tapping "Друзья", for
    // instance, stores "FRIENDS_ONLY". If storyVisibility holds a string not listed here, no row
    // looks selected.
    val options = listOf("PUBLIC" to "Все", "FRIENDS_ONLY" to "Друзья", "PRIVATE" to "Только я")
    for ((value, label) in options) {
      // clickable comes before padding, so the 6dp vertical padding is part of the tappable area.
      Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier =
          Modifier.fillMaxWidth()
            .clickable { storyVisibility.value = value }
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // Any value other than "PRIVATE" or "FRIENDS_ONLY" falls through to the Public icon. The
        // selected row is marked only by its primary tint and, below, its semibold label.
        Icon(
          imageVector = when (value) {
            "PRIVATE" -> Icons.Outlined.Lock
            "FRIENDS_ONLY" -> Icons.Outlined.Image
            else -> Icons.Outlined.Public
          },
          contentDescription = null,
          tint =
            if (storyVisibility.value == value) MaterialTheme.colorScheme.primary
            else AppTheme.colors.secondaryText,
        )
        Text(
          label,
          color = AppTheme.colors.onSurface,
          fontWeight = if (storyVisibility.value == value) FontWeight.SemiBold else FontWeight.Normal,
        )
      }
    }
    // The label and the loading flag both follow uploadingStory, so they always switch together.
    // Passing the holders instead of their values lets publishPendingStory read the caption and
    // visibility as they are at click time, and write the results back.
    GlassPrimaryButton(
      text = if (uploadingStory.value) "Публикация…" else "Опубликовать",
      onClick = {
        publishPendingStory(
          scope,
          pendingStoryUri,
          uploadingStory,
          storyError,
          showStoryCompose,
          context,
          storyCaption,
          storyVisibility,
          storiesLoading,
          storyGroups,
        )
      },
      loading = uploadingStory.value,
    )
  }
}
