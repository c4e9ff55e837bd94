/*
 * Shows a centered status message in the error color when statusIsError is true and in the primary
 * color otherwise. Its receiver means it can only be called inside an animated visibility block.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun AnimatedVisibilityScope.ProfileScreenStatusText(
    status: MutableState<String?>,
    statusIsError: MutableState<Boolean>,
) {
    // A null status becomes empty text instead of removing the Text, so whether the message is
    // seen depends on the enclosing visibility block. Changing either state recomposes this text.
    Text(
        text = status.value.orEmpty(),
        modifier = Modifier.padding(top = 12.dp),
        color = if (statusIsError.value) {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.primary
        },
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
}
