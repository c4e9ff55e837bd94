package ru.welberen.mobile.ui.messages

import java.io.File

import ru.welberen.mobile.data.Api

/** @param mode "circle" — видео-кружок (не длиннее 60 с); иначе голосовое сообщение. */
internal fun sendRecordedMedia(
  mode: String,
  peer: String,
  file: File,
  mime: String,
  durationSec: Int,
  replyId: String?,
) = if (mode == "circle") {
  // Circles are capped at 60 seconds before sending; voice duration goes through unchanged.
  Api.sendVideoCircle(peer, file, mime, durationSec.coerceAtMost(60), replyId)
} else {
  Api.sendVoiceMessage(peer, file, mime, durationSec, replyId)
}
