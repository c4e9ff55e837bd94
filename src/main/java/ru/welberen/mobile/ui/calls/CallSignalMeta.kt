/*
 * Turns an incoming call's kind and optional signal data into a caller name, an avatar and a video
 * flag. JSON data is searched under several alternative keys, in a fixed order of preference.
 * Plain text can only switch video on.
 */
package ru.welberen.mobile.ui.calls

import org.json.JSONObject
import ru.welberen.mobile.data.resolveUrl

/** Разбор данных сигнала входящего звонка (JSON или простая строка). */
object CallSignalMeta {

    data class Info(
        val callerName: String?,
        val callerAvatar: String?,
        val video: Boolean,
    )

    fun parse(callKind: String, data: String?): Info {
        var callerName: String? = null
        var callerAvatar: String? = null
        /**
         * Video starts from callKind, and later steps can only set it to true, never back to
         * false.
         */
        var video = callKind.equals("video", ignoreCase = true)
        val raw = data?.trim().orEmpty()
        if (raw.startsWith("{")) {
            // If the JSON fails to parse, the name and avatar stay null and video keeps its value
            // from callKind.
            runCatching {
                val o = JSONObject(raw)
                callerName = o.optString("callerName")
                    .ifBlank { o.optString("fromName") }
                    .ifBlank {
                        // If firstName is "X" and lastName is blank, the blank part is dropped,
                        // giving "X". If both are blank, the result is "" and then null.
                        listOf(o.optString("firstName"), o.optString("lastName"))
                            .filter { it.isNotBlank() }
                            .joinToString(" ")
                    }
                    .ifBlank { null }
                callerAvatar = o.optString("callerAvatar")
                    .ifBlank { o.optString("avatar") }
                    .ifBlank { o.optString("profilePhoto") }
                    .ifBlank { null }
                val t = o.optString("type").ifBlank { o.optString("callKind") }
                if (t.equals("video", ignoreCase = true) || o.optBoolean("video", false)) video = true
            }
        } else if (raw.contains("video", ignoreCase = true)) {
            video = true
        }
        return Info(
            callerName = callerName,
            callerAvatar = resolveUrl(callerAvatar),
            video = video,
        )
    }
}
