package ru.welberen.mobile.ui.feed

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import ru.welberen.mobile.data.PostMedia

object MediaViewerLauncher {
    private const val EXTRA_MEDIA = "media_json"
    private const val EXTRA_INDEX = "index"

    fun open(context: Context, media: List<PostMedia>, initialIndex: Int = 0) {
        // Returning early matters: with an empty list lastIndex is -1 and coerceIn(0, -1) would
        // throw.
        if (media.isEmpty()) return
        val arr = JSONArray()
        media.forEach { arr.put(it.toJson()) }
        val intent = Intent(context, MediaViewerActivity::class.java)
            .putExtra(EXTRA_MEDIA, arr.toString())
            .putExtra(EXTRA_INDEX, initialIndex.coerceIn(0, media.lastIndex))
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    internal fun parseExtras(intent: Intent): Pair<List<PostMedia>, Int> {
        val json = intent.getStringExtra(EXTRA_MEDIA).orEmpty()
        // A missing or malformed extra yields an empty list; entries that are not JSON objects are
        // dropped.
        val arr = runCatching { JSONArray(json) }.getOrDefault(JSONArray())
        val media = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { PostMedia.fromJson(it) }
        }
        // coerceAtLeast(0) keeps the range valid for an empty list, so the index becomes 0.
        val startIndex = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(0, (media.size - 1).coerceAtLeast(0))
        return media to startIndex
    }
}
