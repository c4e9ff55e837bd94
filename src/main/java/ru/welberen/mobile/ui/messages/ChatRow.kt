package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.ChatMessage

/** Элемент списка чата — разделитель даты или сообщение. */
internal sealed class ChatRow {
    /**
     * The class is sealed, so a when over rows must handle both Day and Msg.
     */
    data class Day(val label: String, val key: String) : ChatRow()
    data class Msg(val message: ChatMessage) : ChatRow()
}
