// Stand-in for the portal's story resolvers (all need a bearer): marking a story viewed, reacting and taking
// the reaction back, an own story's viewers and reactions, deleting an own story, publishing a photo or
// video story (multipart upload), and starting / ending a live broadcast (a story of type LIVE; the media
// server that would carry its video is not stood in for). The story feed itself is FeedOps' getStoryFeed.
package ru.welberen.standin

import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import java.time.Duration
import java.time.Instant
import java.util.UUID

class StoryOps(private val store: Store) : Resolvers {
    override val queries: Map<String, DataFetcher<*>> = mapOf(
        "getStoryViews" to DataFetcher { env ->
            own(env.caller(), env.arg("storyId")).views.sortedByDescending { it.createdAt }.take(env.limit())
        },
        "getStoryReactions" to DataFetcher { env ->
            own(env.caller(), env.arg("storyId")).reactions.sortedByDescending { it.createdAt }.take(env.limit())
        },
    )

    override val mutations: Map<String, DataFetcher<*>> = mapOf(
        "markStoryAsViewed" to DataFetcher { env ->
            val me = env.caller()
            val story = story(me, env.arg("storyId"))
            // The author's own looks and a second look count no view.
            if (story.authorId != me.id && story.views.none { it.userId == me.id }) {
                story.views += StoryView(UUID.randomUUID().toString(), me.id, Instant.now())
            }
            result(true)
        },
        "addStoryReaction" to DataFetcher { env ->
            val me = env.caller()
            val story = story(me, env.arg("storyId"))
            if (!story.allowReactions) return@DataFetcher result(false, "Автор отключил реакции")
            story.reactions.removeIf { it.userId == me.id }
            story.reactions += StoryReaction(UUID.randomUUID().toString(), me.id, env.arg("type"), Instant.now())
            result(true)
        },
        "removeStoryReaction" to DataFetcher { env ->
            val me = env.caller()
            result(story(me, env.arg("storyId")).reactions.removeIf { it.userId == me.id }, "Реакции нет")
        },
        "deleteStory" to DataFetcher { env ->
            store.stories.remove(own(env.caller(), env.arg("storyId")))
            result(true)
        },
        "createStory" to DataFetcher { env ->
            val me = env.caller()
            val input = env.arg<Map<String, Any?>>("input")
            val file = env.arg<Upload>("mediaFile")
            val media = StoryMedia(UUID.randomUUID().toString(), store.saveFile("stories", file.filename, file.contentType, file.bytes))
            val now = Instant.now()
            val story = Story(
                UUID.randomUUID().toString(), me.id, now, now.plus(STORY_LIFETIME), input["type"] as String,
                input["caption"] as String?, (input["visibility"] as String?) ?: "PUBLIC", media,
                (input["allowReactions"] as Boolean?) ?: true,
            )
            store.stories += story
            mapOf("success" to true, "story" to story)
        },
        "startLiveStory" to DataFetcher { env ->
            val me = env.caller()
            if (store.stories.any { it.authorId == me.id && it.isLive }) {
                return@DataFetcher mapOf("success" to false, "message" to "Эфир уже идёт")
            }
            val visibility = when (env.getArgument<String>("visibility")) {
                "PRIVATE" -> "PRIVATE"
                "FRIENDS", "FRIENDS_ONLY" -> "FRIENDS_ONLY"
                else -> "PUBLIC"
            }
            val now = Instant.now()
            val story = Story(UUID.randomUUID().toString(), me.id, now, now.plus(STORY_LIFETIME), "LIVE",
                env.getArgument("caption"), visibility)
            store.stories += story
            mapOf("success" to true, "story" to story)
        },
        "endLiveStory" to DataFetcher { env ->
            val story = own(env.caller(), env.arg("storyId"))
            if (!story.isLive) return@DataFetcher result(false, "Это не эфир")
            store.stories.remove(story)
            result(true)
        },
    )

    override val types: Map<String, Map<String, DataFetcher<*>>> = mapOf(
        "Story" to mapOf(
            "createdAt" to DataFetcher { it.getSource<Story>()!!.createdAt.toString() },
            "expiresAt" to DataFetcher { it.getSource<Story>()!!.expiresAt.toString() },
            "author" to DataFetcher { store.users[it.getSource<Story>()!!.authorId] },
            "isLive" to DataFetcher { it.getSource<Story>()!!.isLive },
            "viewCount" to DataFetcher { it.getSource<Story>()!!.views.size },
            "reactionCount" to DataFetcher { it.getSource<Story>()!!.reactions.size },
            "isViewedByCurrentUser" to DataFetcher { env ->
                val story = env.getSource<Story>()!!
                val me = env.caller().id
                story.authorId == me || story.views.any { it.userId == me }
            },
            "currentUserReaction" to DataFetcher { env ->
                env.getSource<Story>()!!.reactions.find { it.userId == env.caller().id }
            },
        ),
        "StoryView" to mapOf(
            "createdAt" to DataFetcher { it.getSource<StoryView>()!!.createdAt.toString() },
            "viewer" to DataFetcher { store.users[it.getSource<StoryView>()!!.userId] },
        ),
        "StoryReaction" to mapOf(
            "createdAt" to DataFetcher { it.getSource<StoryReaction>()!!.createdAt.toString() },
            "user" to DataFetcher { store.users[it.getSource<StoryReaction>()!!.userId] },
            "emoji" to DataFetcher { EMOJI[it.getSource<StoryReaction>()!!.type] },
        ),
    )

    /** The story with [id] if [me] may see it (see [canSee]). */
    private fun story(me: User, id: String): Story =
        store.stories.find { it.id == id && store.canSee(me, it) } ?: throw GqlError("История не найдена", "NOT_FOUND")

    /** The story with [id], which must be [me]'s own. */
    private fun own(me: User, id: String): Story {
        val story = story(me, id)
        if (story.authorId != me.id) throw GqlError("Это не ваша история", "FORBIDDEN")
        return story
    }

    private fun result(success: Boolean, message: String? = null) =
        mapOf("success" to success, "message" to if (success) null else message)

    private fun DataFetchingEnvironment.limit() = (getArgument<Int>("limit") ?: 50).coerceIn(1, 100)

    companion object {
        val STORY_LIFETIME: Duration = Duration.ofDays(1)
        val EMOJI = mapOf(
            "LIKE" to "👍", "LOVE" to "❤️", "LAUGH" to "😂", "WOW" to "😮",
            "SAD" to "😢", "ANGRY" to "😠", "FIRE" to "🔥", "CLAP" to "👏",
        )
    }
}

/** A PUBLIC story is everyone's to see, a FRIENDS_ONLY one its author's and their friends', a PRIVATE one its author's. */
fun Store.canSee(me: User, story: Story): Boolean = story.authorId == me.id || when (story.visibility) {
    "PUBLIC" -> true
    "FRIENDS_ONLY" -> friendRequests.any {
        it.status == ContactOps.ACCEPTED && setOf(it.fromUserId, it.toUserId) == setOf(me.id, story.authorId)
    }
    else -> false
}
