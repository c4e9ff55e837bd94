/*
 * Wraps a sticker URL in bracketed markup inside message text and reads it back.
 */
package ru.welberen.mobile.data

object StickerContent {
    private val pattern = Regex("""\[sticker:(https?://[^\]]+)]""")

    fun encode(url: String): String = "[sticker:$url]"

    fun extractUrl(content: String?): String? {
        val trimmed = content?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // Only http or https URLs match, and the first match anywhere in the text wins.
        return pattern.find(trimmed)?.groupValues?.getOrNull(1)
    }
}
