package ru.welberen.mobile.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.welberen.mobile.data.Post
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.components.sheetOutlinedTextFieldColors
import ru.welberen.mobile.ui.theme.AppTheme

@Composable
private fun SharePostSheet(
    post: Post,
    onDismiss: () -> Unit,
    onShared: (Post) -> Unit,
    onError: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The sheet opens straight to full height, with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var comment by remember { mutableStateOf("") }
    var sharing by remember { mutableStateOf(false) }
    val ext = AppTheme.colors

    // Swipe, scrim-tap and back dismissals are ignored while a share is in flight, so the sheet
    // cannot close mid-publish. The lambda reads sharing when it is called, not when it is
    // remembered. Keying on onDismiss makes it pick up a new callback.
    val safeDismiss = remember(onDismiss) {
        {
            if (!sharing) {
                onDismiss()
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = safeDismiss,
        sheetState = sheetState,
        containerColor = ext.sheetContainer,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "Поделиться постом",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = ext.onSurface,
            )
            Text(
                text = "Пост появится у вас в ленте. Можно добавить комментарий.",
                style = MaterialTheme.typography.bodyMedium,
                color = ext.secondaryText,
            )
            OutlinedTextField(
                value = comment,
                onValueChange = {
                    // Comment is capped at 500 characters
                    if (it.length <= 500) {
                        // An edit that would pass the limit, such as a long paste, is rejected
                        // whole rather than truncated, so the field keeps its previous text.
                        comment = it
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Комментарий") },
                maxLines = 4,
                minLines = 2,
                shape = RoundedCornerShape(14.dp),
                colors = sheetOutlinedTextFieldColors(),
            )
            // sharing is set before the coroutine starts, so the loading state and the dismiss
            // guard take effect at once. publishSharedPost gets setSharing so it can clear the
            // flag.
            GlassPrimaryButton(
                text = "Опубликовать у себя",
                onClick = {
                    sharing = true
                    scope.launch {
                        publishSharedPost(
                            post = post,
                            comment = comment,
                            onShared = onShared,
                            onError = onError,
                            setSharing = { sharing = it },
                        )
                    }
                },
                loading = sharing,
                loadingText = "Публикация…",
            )
        }
    }
}
