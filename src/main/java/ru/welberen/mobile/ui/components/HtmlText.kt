package ru.welberen.mobile.ui.components

import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import ru.welberen.mobile.ui.theme.AppTheme

/**
 * Рендер HTML-описаний как нативный текст в TextView; ссылки кликабельны.
 */
@Composable
fun HtmlText(
    html: String,
    modifier: Modifier = Modifier,
    color: Color = AppTheme.colors.onSurface,
    textSizeSp: Float = 16f,
    lineSpacingExtra: Float = 4f,
) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            TextView(context).apply {
                // Without a movement method, link spans render but do not react to taps.
                movementMethod = LinkMovementMethod.getInstance()
                setLinksClickable(true)
            }
        },
        update = { tv ->
            // Color, size and spacing are applied on every update, so a new theme reaches the view.
            tv.setTextColor(color.toArgb())
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
            // The first argument is added in pixels, not sp. Line height is the font height
            // times 1.15 plus 4 px.
            tv.setLineSpacing(lineSpacingExtra, 1.15f)
            @Suppress("DEPRECATION")
            tv.text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
        },
    )
}

/**
 * Чистый plain-текст из HTML. Декодит сущности, &nbsp; → обычный
 * пробел, HTML-теги выбрасывает.
 */
fun stripHtml(html: String?): String {
    // Null or blank input returns an empty string without parsing.
    if (html.isNullOrBlank()) return ""
    @Suppress("DEPRECATION")
    val spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
    // The non-breaking spaces produced from &nbsp; become plain spaces inside the text too, not
    // only at the trimmed edges.
    return spanned.toString().replace('\u00A0', ' ').trim()
}
