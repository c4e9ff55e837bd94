/*
 * Renders the upload-track button for a lazy list. Tapping it opens the content picker for audio
 * files through the given launcher. The shared uploading flag disables the button and swaps its
 * icon and label for a small progress spinner. The flag is only read here, never set.
 */
package ru.welberen.mobile.ui.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.ui.theme.blue800

@Composable
internal fun LazyItemScope.MusicUploadItem(
    picker: ManagedActivityResultLauncher<String, Uri?>,
    uploading: MutableState<Boolean>
) {
    val enabled = !uploading.value
    val modifier = Modifier.padding(bottom = 4.dp)
    // Remembered per launcher, so the same lambda is reused across recompositions. It reads the
    // state at click time, so a tap that arrives after an upload has started does nothing even if
    // the button is still drawn as enabled.
    val onClick = remember(picker) {
        {
            if (!uploading.value) {
                picker.launch("audio/*")
            }
        }
    }

    TextButton(
        modifier = modifier,
        onClick = onClick,
        enabled = enabled
    ) {
        if (uploading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = blue800
            )
        } else {
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = null,
                tint = blue800
            )
            Spacer(Modifier.size(6.dp))
            Text(
                text = "Загрузить трек",
                color = blue800,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
