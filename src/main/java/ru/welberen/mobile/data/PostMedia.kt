/*
 * Holds one media attachment of a post, built from server JSON by fromJson and written back by
 * toJson. fromJson tries alternative key names for each field in a fixed order, and it discards
 * the entry by returning null when no URL resolves. The private kind classification drives
 * isVideo, isAudio and isImage, and "other" counts as an image, so exactly one of the three flags
 * is true for any instance.
 */
package ru.welberen.mobile.data

import org.json.JSONObject

data class PostMedia(
    val url: String,
    val type: String? = null,
    val mime: String? = null,
    val filename: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val duration: Int? = null,
    val postMediaId: String? = null,
    val likesCount: Int = 0,
    val commentsCount: Int = 0,
    val sharesCount: Int = 0,
    val viewerHasLiked: Boolean = false
) {
    val isVideo: Boolean
        get() = kind == "video"

    val isAudio: Boolean
        get() = kind == "audio"

    /**
     * Unrecognised media falls into this flag, so callers render it as an image.
     */
    val isImage: Boolean
        get() = kind == "image" || kind == "other"

    /**
     * Prefers the last path segment of filename, then the URL's last segment without its query, so
     * "/uploads/b.jpg?s=1" gives "b.jpg".
     */
    val displayName: String
        get() = filename?.substringAfterLast('/')?.takeIf(String::isNotBlank)
            ?: url.substringAfterLast('/').substringBefore('?').ifBlank { "Файл" }

    /**
     * Null unless both sides are positive, which avoids division by zero; 1920×1080 gives about
     * 1.78.
     */
    val aspectRatio: Float?
        get() = if (width != null && height != null && width > 0 && height > 0) {
            width.toFloat() / height.toFloat()
        } else {
            null
        }

    // Classifies the media by declared type, then MIME type, then file extension.
    private val kind: String
        get() {
            val normalizedType = type.orEmpty().lowercase()
            val normalizedMime = mime.orEmpty().lowercase()
            // The regexes accept a trailing query, so "clip.mp4?t=3" still counts as video.
            val name = (filename ?: url).lowercase()

            // The first matching branch wins, so type "video" with mime "image/png" classifies as
            // video.
            return when {
                normalizedType.contains("video") || normalizedMime.startsWith("video/") || name.matches(Regex(".*\\.(mp4|webm|mov|m4v|avi|mkv)(\\?.*)?$")) -> "video"
                normalizedType.contains("audio") || normalizedMime.startsWith("audio/") || name.matches(Regex(".*\\.(mp3|wav|ogg|flac|aac|m4a)(\\?.*)?$")) -> "audio"
                normalizedType.contains("image") || normalizedMime.startsWith("image/") || name.matches(Regex(".*\\.(jpg|jpeg|png|gif|webp|heic|bmp)(\\?.*)?$")) -> "image"
                else -> "other"
            }
        }

    /**
     * Writes each field under the first key that fromJson checks, and org.json drops keys whose
     * value is null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("url", url)
        .put("type", type)
        .put("mime", mime)
        .put("filename", filename)
        .put("width", width)
        .put("height", height)
        .put("duration", duration)
        .put("postMediaId", postMediaId)
        .put("likesCount", likesCount)
        .put("commentsCount", commentsCount)
        .put("sharesCount", sharesCount)
        .put("viewerHasLiked", viewerHasLiked)

    companion object {
        fun fromJson(m: JSONObject): PostMedia? {
            val mediaUrl = resolveUrl(
                m.optStringOrNull("url")
                    ?: m.optStringOrNull("filePath")
                    ?: m.optStringOrNull("publicUrl")
            ) ?: return null

            return PostMedia(
                url = mediaUrl,
                type = m.optStringOrNull("type")
                    ?: m.optStringOrNull("category"),
                mime = m.optStringOrNull("mime")
                    ?: m.optStringOrNull("mimeType"),
                filename = m.optStringOrNull("filename")
                    ?: m.optStringOrNull("originalName")
                    ?: m.optStringOrNull("fileName"),
                width = m.optInt("width", 0).takeIf { it > 0 },
                height = m.optInt("height", 0).takeIf { it > 0 },
                duration = m.optInt("duration", 0).takeIf { it > 0 },
                postMediaId = m.optStringOrNull("postMediaId")
                    ?: m.optStringOrNull("id"),
                likesCount = m.optInt("likesCount", m.optInt("likeCount", 0)),
                commentsCount = m.optInt("commentsCount", m.optInt("commentCount", 0)),
                sharesCount = m.optInt("sharesCount", m.optInt("shareCount", 0)),
                viewerHasLiked = m.optBoolean("viewerHasLiked", false)
            )
        }
    }
}
