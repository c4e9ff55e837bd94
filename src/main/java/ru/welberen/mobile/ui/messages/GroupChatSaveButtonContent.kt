/*
 * Fills a save button with a 16 dp blue800 spinner while saving is true and the bold blue800 label
 * otherwise; being a RowScope extension, it can only be called inside a row scope.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.ui.theme.blue800

@Composable
fun RowScope.SaveButtonContent(saving: MutableState<Boolean>) {
    // Reading value here makes the content switch whenever saving changes.
    if (saving.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = blue800,
            strokeWidth = 2.dp,
        )
    } else {
        Text("Сохранить", color = blue800, fontWeight = FontWeight.SemiBold)
    }
}
