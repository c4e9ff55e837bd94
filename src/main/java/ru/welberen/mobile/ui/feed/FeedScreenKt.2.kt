package ru.welberen.mobile.ui.feed

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.ui.theme.blue800

private fun readContent(content: MutableState<String>) = content.value

private fun writeContent(content: MutableState<String>, s: String) {
  content.value = s
}

private fun readMediaUris(mediaUris: MutableState<List<Uri>>) = mediaUris.value

private fun writeMediaUris(mediaUris: MutableState<List<Uri>>, list: List<Uri>) {
  mediaUris.value = list
}

private fun readIsPrivate(isPrivate: MutableState<Boolean>) = isPrivate.value

private fun writeIsPrivate(isPrivate: MutableState<Boolean>, v: Boolean) {
  isPrivate.value = v
}

private fun readPublishing(publishing: MutableState<Boolean>) = publishing.value

private fun writePublishing(publishing: MutableState<Boolean>, v: Boolean) {
  publishing.value = v
}

// ---- медиа-пикер для создания поста ----

private fun onPickedMany(maxMedia: Int, mediaUris: MutableState<List<Uri>>, uris: List<Uri>) {
  // Existing picks stay first, duplicates are dropped, and the result is cut to maxMedia. With
  // maxMedia 10, 8 attached and 4 new, only the first 2 new survive. An empty result adds nothing.
  if (uris.isNotEmpty()) writeMediaUris(mediaUris, (readMediaUris(mediaUris) + uris).distinct().take(maxMedia))
}
private fun onPickedUriA(maxMedia: Int, mediaUris: MutableState<List<Uri>>, uri: Uri?) {
  if (uri != null) writeMediaUris(mediaUris, (readMediaUris(mediaUris) + uri).distinct().take(maxMedia))
}
private fun onPickedUriB(maxMedia: Int, mediaUris: MutableState<List<Uri>>, uri: Uri?) {
  if (uri != null) writeMediaUris(mediaUris, (readMediaUris(mediaUris) + uri).distinct().take(maxMedia))
}

// если мультипикер не запустился — одиночный выбор
private fun pickImages(
  multiPicker: ManagedActivityResultLauncher<String, List<Uri>>,
  onePick: ManagedActivityResultLauncher<String, Uri?>,
) {
  // Any exception thrown while launching the multi-picker is caught, and the single-item picker
  // opens instead, so only one image comes back.
  runCatching { multiPicker.launch("image/*") }.onFailure { onePick.launch("image/*") }
}

private fun pickVideo(
  visualVideoPick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
  onePick: ManagedActivityResultLauncher<String, Uri?>,
) {
  // If the visual video picker cannot launch, the generic content picker filtered to video is used
  // instead.
  runCatching {
    visualVideoPick.launch(
      PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly),
    )
  }.onFailure {
    onePick.launch("video/*")
  }
}

private fun pickAudio(onePick: ManagedActivityResultLauncher<String, Uri?>) {
  onePick.launch("audio/*")
}

/**
 * A null type from the resolver falls back to "image/jpeg", so a URI of unknown type never counts
 * as video or audio below.
 */
private fun mimeOf(context: Context, uri: Uri): String =
  context.contentResolver.getType(uri) ?: "image/jpeg"

private fun isVideoUri(context: Context, uri: Uri): Boolean =
  mimeOf(context, uri).startsWith("video")

private fun isAudioUri(context: Context, uri: Uri): Boolean =
  mimeOf(context, uri).startsWith("audio")

// пока идёт публикация, шторку не закрываем
private fun onSheetDismiss(onDismiss: () -> Unit, publishing: MutableState<Boolean>) {
  // Dismissal requests arriving while publishing is true are ignored, not queued.
  if (!readPublishing(publishing)) onDismiss()
}

/** Кнопка-чип прикрепления медиа в шторке. */
@Composable
private fun MediaAttachChip(icon: ImageVector, label: String, onClick: () -> Unit) {
  Row(
    modifier = Modifier
      .clip(RoundedCornerShape(12.dp))
      .clickable(onClick = onClick)
      .padding(vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    // The icon has no content description because the label beside it carries the meaning.
    Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = blue800)
    Text(label, color = blue800, fontWeight = FontWeight.Medium)
  }
}
