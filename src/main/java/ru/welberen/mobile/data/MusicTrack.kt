/*
 * Holds a music track's data and derives display values: resolved links, a title and artist with
 * fallback text, and a minutes:seconds length.
 */
package ru.welberen.mobile.data

data class MusicTrack(
    val id: String,
    val title: String?,
    val artist: String?,
    val fileName: String?,
    val filePath: String?,
    val mimeType: String?,
    val duration: Double? = null,
    val poster: String? = null,
    val ownerId: String? = null,
    val playCount: Int = 0,
    /** Читаемое название (предпочтительно) */
    val formattedTitle: String? = null,
    val createdAt: String? = null,
) {
    /**
     * Null or blank gives null; http links stay as they are, and other paths are appended to
     * BASE_URL.
     */
    val playUrl: String? get() = resolveUrl(filePath)
    val posterUrl: String? get() = resolveUrl(poster)

    /** Основная строка — название трека + имя файла как запасной вариант */
    val displayTitle: String
        get() = formattedTitle?.takeIf { it.isNotBlank() }
            ?: title?.takeIf { it.isNotBlank() }
            ?: fileName?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
            ?: "Без названия"

    val displayArtist: String
        get() = artist?.takeIf { it.isNotBlank() } ?: "Неизвестный исполнитель"

    val durationLabel: String
        get() {
            val sec = duration?.toLong() ?: return ""
            if (sec <= 0L) return ""
            // Fractions are dropped, so 125.7 seconds gives m 2, s 5 and the label 2:05; minutes
            // never roll into hours.
            val m = sec / 60
            val s = sec % 60
            return String.format("%d:%02d", m, s)
        }
}
