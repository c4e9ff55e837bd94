// Stand-in for the portal's music (all need a bearer): a user's audio tracks, uploading one (a
// multipart Upload, stored and served under /uploads/music/...) and deleting one's own.
package ru.welberen.standin

import graphql.schema.DataFetcher
import java.time.Instant
import java.util.UUID

/**
 * Keeps tracks in store.tracks; uploadMusic stores the file through store.saveFile, deleteMusic
 * also drops the track's filePath from store.files, and their own checks answer with a success,
 * message and music map rather than an error.
 */
class MusicOps(private val store: Store) : Resolvers {
    override val queries: Map<String, DataFetcher<*>> = mapOf(
        "userMusic" to DataFetcher { env ->
            env.caller()
            store.tracks.filter { it.ownerId == env.arg<String>("userId") }.sortedByDescending { it.createdAt }
        },
    )

    override val mutations: Map<String, DataFetcher<*>> = mapOf(
        "uploadMusic" to DataFetcher { env ->
            val me = env.caller()
            val file = env.arg<Upload>("file")
            if (!file.contentType.startsWith("audio/")) return@DataFetcher result(false, "Можно загрузить только аудиофайл")
            val input = env.getArgument<Map<String, Any?>>("input").orEmpty()
            val track = Track(
                UUID.randomUUID().toString(), me.id,
                (input["title"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: file.filename.substringBeforeLast('.'),
                (input["artist"] as? String)?.trim()?.takeIf { it.isNotEmpty() },
                file.filename, store.saveFile("music", file.filename, file.contentType, file.bytes), file.contentType,
                null, Instant.now(),
            )
            store.tracks += track
            result(true, null, track)
        },
        // Only the owner deletes a track; its file goes with it.
        "deleteMusic" to DataFetcher { env ->
            val me = env.caller()
            val track = store.tracks.find { it.id == env.arg<String>("id") }
                ?: return@DataFetcher result(false, "Трек не найден")
            if (track.ownerId != me.id) return@DataFetcher result(false, "Можно удалить только свой трек")
            store.tracks -= track
            store.files.remove(track.filePath)
            result(true, null)
        },
    )

    override val types: Map<String, Map<String, DataFetcher<*>>> = mapOf(
        "MusicTrack" to mapOf(
            "createdAt" to DataFetcher { it.getSource<Track>()!!.createdAt.toString() },
        ),
    )

    private fun result(success: Boolean, message: String?, music: Track? = null) =
        mapOf("success" to success, "message" to message, "music" to music)
}
