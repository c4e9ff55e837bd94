/*
 * Turns raw timestamp strings into Russian-language labels for the UI: relative ages, clock times,
 * day headers, last-seen subtitles and full dates. It also produces compact counts and the plural
 * form of «комментарий». Every date function first routes its input through parseToInstant, which
 * accepts epoch seconds, epoch milliseconds or ISO-8601, and shows calendar values in AppTimeZone.
 * Blank or unparseable input never throws: each function falls back to an empty string, a fixed
 * phrase or a prefix of the raw text.
 */
package ru.welberen.mobile.ui.components

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Fixed zone for every clock, day and date shown. Relative ages count elapsed minutes and use this
 * zone only for their fallback date.
 */
val AppTimeZone: ZoneId = ZoneId.of("Europe/Moscow")

/** Разбирает epoch-секунды (10 цифр), epoch-миллисекунды (13 цифр) или ISO-8601. */
fun parseToInstant(raw: String?): Instant? {
    if (raw.isNullOrBlank()) return null
    val t = raw.trim()
    return try {
        when {
            // Ten digits are read as seconds and thirteen as milliseconds. Any other all-digit
            // string falls through to the ISO branch, fails there and yields null.
            t.all { it.isDigit() } && t.length == 10 -> Instant.ofEpochSecond(t.toLong())
            t.all { it.isDigit() } && t.length == 13 -> Instant.ofEpochMilli(t.toLong())
            else -> runCatching { Instant.parse(t) }.getOrElse {
                // A string with no zone, such as a bare local date-time, is retried with a
                // trailing Z, so it is read as UTC. Trailing Z characters are stripped first so
                // one is never doubled.
                Instant.parse(t.trimEnd('Z') + "Z")
            }
        }
    } catch (_: Exception) {
        null
    }
}

fun formatRelativeTime(isoDate: String?): String {
    if (isoDate.isNullOrBlank()) return ""
    return try {
        val instant = parseToInstant(isoDate) ?: return ""
        val now = Instant.now()
        // Whole minutes elapsed, truncated. A future instant gives a negative count and so shows
        // «только что».
        val diffMin = ChronoUnit.MINUTES.between(instant, now)
        when {
            diffMin < 1 -> "только что"
            diffMin < 60 -> "${diffMin} мин"
            diffMin < 1440 -> "${diffMin / 60} ч"
            // From 1440 to 2879 minutes reads as «вчера» by elapsed time, not by calendar day. For
            // example, 2000 minutes gives «вчера» and 5000 gives 5000/1440 = «3 дн».
            diffMin < 2880 -> "вчера"
            diffMin < 10080 -> "${diffMin / 1440} дн"
            else -> {
                // Seven days (10080 minutes) or more show the day and short month in AppTimeZone,
                // without a year.
                val fmt = DateTimeFormatter.ofPattern("d MMM", Locale("ru")).withZone(AppTimeZone)
                fmt.format(instant)
            }
        }
    } catch (_: Exception) {
        ""
    }
}

/** Часы и минуты по МСК. */
fun formatMessageClock(isoDate: String?): String {
    if (isoDate.isNullOrBlank()) return ""
    return try {
        val instant = parseToInstant(isoDate) ?: return ""
        DateTimeFormatter.ofPattern("HH:mm")
            .withZone(AppTimeZone)
            .format(instant)
    } catch (_: Exception) {
        ""
    }
}

/** Метка дня: сегодня / вчера / «15 мая» (МСК). */
fun formatChatDayLabel(isoDate: String?): String {
    if (isoDate.isNullOrBlank()) return ""
    return try {
        val instant = parseToInstant(isoDate) ?: return ""
        val zone = AppTimeZone
        // Both days are taken in AppTimeZone, so the labels change at midnight in that zone
        // regardless of the device zone.
        val day = instant.atZone(zone).toLocalDate()
        val today = Instant.now().atZone(zone).toLocalDate()
        when {
            day == today -> "сегодня"
            day == today.minusDays(1) -> "вчера"
            else -> DateTimeFormatter.ofPattern("d MMMM", Locale("ru")).format(day)
        }
    } catch (_: Exception) {
        ""
    }
}

/** «в сети» или «был(а) …». */
fun formatLastSeenSubtitle(isOnline: Boolean, lastSeenIso: String?): String {
    val zone = AppTimeZone
    if (isOnline) return "в сети"
    if (lastSeenIso.isNullOrBlank()) return "был(а) недавно"
    return try {
        val instant = parseToInstant(lastSeenIso) ?: return "был(а) недавно"
        val now = Instant.now()
        val diffMin = ChronoUnit.MINUTES.between(instant, now)
        when {
            // Unlike formatRelativeTime, the «только что» window here is five minutes, and a
            // last-seen time in the future also lands here.
            diffMin < 5 -> "был(а) только что"
            diffMin < 60 -> "был(а) $diffMin мин назад"
            diffMin < 1440 -> "был(а) ${diffMin / 60} ч назад"
            diffMin < 2880 -> "был(а) вчера"
            else -> {
                val d = DateTimeFormatter.ofPattern("d MMM", Locale("ru")).withZone(zone).format(instant)
                "был(а) $d"
            }
        }
    } catch (_: Exception) {
        "был(а) недавно"
    }
}

fun formatFullDate(isoDate: String?): String {
    if (isoDate.isNullOrBlank()) return ""
    return try {
        // Unparseable input shows its first 16 characters, while an exception during formatting
        // falls back to the first 10.
        val instant = parseToInstant(isoDate) ?: return isoDate.take(16)
        DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru"))
            .withZone(AppTimeZone)
            .format(instant)
    } catch (_: Exception) {
        isoDate.take(10)
    }
}

/**
 * Division truncates: 1_500 shows «1K» and 2_500_000 shows «2M». Negative counts print unchanged.
 */
fun formatCount(count: Int): String = when {
    count >= 1_000_000 -> "${count / 1_000_000}M"
    count >= 1_000 -> "${count / 1_000}K"
    else -> "$count"
}

/** Форма слова «комментарий» для числа. */
fun ruCommentsWord(count: Int): String {
    val n = count % 100
    val lastDigit = n % 10
    // Russian plural rule: 11–14 in the last two digits always take «комментариев». For example,
    // 112 gives n = 12 and «комментариев», while 21 gives «комментарий» and 23 gives
    // «комментария».
    if (n in 11..14) return "комментариев"
    return when (lastDigit) {
        1 -> "комментарий"
        in 2..4 -> "комментария"
        else -> "комментариев"
    }
}
