/*
 * Renders a reaction-details sheet: the constructor fixes the reactions and viewer context, and
 * calling the instance inside a composition emits a titled column with one text line per emoji.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Содержимое sheet'а «Кто отреагировал»: для каждого эмоджи — строка с именами
 * пользователей, поставивших эту реакцию.
 *
 * Имена показываем по контексту:
 *  - свой userId → «Вы»;
 *  - в DM совпадающий peerUserId → имя собеседника (peerTitle),
 *    а если оно пустое → «Собеседник»;
 *  - остальные → «Участник».
 */
class ReactionDetailsContent(
    private val reactionDetails: List<Map.Entry<String, List<String>>>,
    private val myUserId: String,
    private val isGroup: Boolean,
    private val peerUserId: String,
    private val peerTitle: String,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Кто отреагировал",
                fontWeight = FontWeight.SemiBold,
            )
            // Entries render in list order; an empty user list still renders as the emoji plus two
            // spaces.
            reactionDetails.forEach { (emoji, users) ->
                val label = users.joinToString(", ") { userId ->
                    when {
                        // Checked first, so a peerUserId equal to myUserId reads «Вы»; duplicate
                        // ids repeat, e.g. [a, a] for self gives «Вы, Вы».
                        userId == myUserId -> "Вы"
                        // In a group this branch is skipped, so the peer falls through to
                        // «Участник».
                        !isGroup && userId == peerUserId -> peerTitle.ifBlank { "Собеседник" }
                        else -> "Участник"
                    }
                }
                Text(
                    text = "$emoji  $label",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
