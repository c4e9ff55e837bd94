package ru.welberen.mobile.ui.calls

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Decline-button icon kept as one shared composable value: white CallEnd, 34 dp, described as
 * "Отклонить".
 */
internal object `ComposableSingletons$IncomingCallActivityKt` {

    // Иконка кнопки «Отклонить» на экране входящего звонка
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(
            Icons.Filled.CallEnd, "Отклонить",
            modifier = Modifier.size(34.dp),
            tint = Color.White,
        )
    }
}
