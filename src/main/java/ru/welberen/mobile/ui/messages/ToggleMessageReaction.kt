package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatMessage

/** Переключение реакции эмодзи на сообщении. */
internal fun toggleMessageReaction(message: ChatMessage, emoji: String) =
  Api.addMessageReaction(message.id, emoji)
