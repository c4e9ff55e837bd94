// Stand-in for the portal's feed resolvers (all need a bearer): the feed page by page, a post with its
// likers and comment thread, likes of posts, comments and post media, reposts, deleting own posts and
// comments, creating a post with media uploads, the group-post reads and writes of the post screen, and
// the story feed the story strip reads (stories that have not expired yet and the caller may see).
package ru.welberen.standin

import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import java.time.Instant
import java.util.UUID

class FeedOps(private val store: Store) : Resolvers {
    override val queries: Map<String, DataFetcher<*>> = mapOf(
        "feed" to DataFetcher { env ->
            val me = env.caller()
            val page = (env.getArgument<Int>("page") ?: 1).coerceAtLeast(1)
            val limit = (env.getArgument<Int>("limit") ?: 20).coerceIn(1, 100)
            store.posts.filter { it.groupId == null && it.visibleTo(me) }
                .sortedByDescending { it.createdAt }
                .drop((page - 1) * limit).take(limit)
        },
        "post" to DataFetcher { env -> post(env.caller(), env.arg("id")) },
        "group" to DataFetcher { env ->
            env.caller()
            store.groups.find { it.id == env.arg<String>("id") } ?: throw GqlError("Группа не найдена", "NOT_FOUND")
        },
        "getStoryFeed" to DataFetcher { env ->
            val me = env.caller()
            val now = Instant.now()
            store.stories.filter { it.expiresAt.isAfter(now) && store.canSee(me, it) }.sortedBy { it.createdAt }
        },
    )

    override val mutations: Map<String, DataFetcher<*>> = mapOf(
        "toggleLike" to DataFetcher { env ->
            val me = env.caller()
            val post = post(me, env.arg("postId"))
            if (!post.likedBy.remove(me.id)) post.likedBy += me.id
            mapOf("id" to post.id, "post" to post)
        },
        "sharePost" to DataFetcher { env ->
            val me = env.caller()
            val original = post(me, env.arg("postId"))
            // A repost of a repost points at the first post, the one the card shows inside.
            Post(
                UUID.randomUUID().toString(), me.id, env.getArgument<String>("comment")?.trim().orEmpty(), Instant.now(),
                sharedFromId = original.sharedFromId ?: original.id,
            ).also { store.posts += it }
        },
        "deletePost" to DataFetcher { env ->
            val me = env.caller()
            val post = post(me, env.arg("postId"))
            if (post.authorId != me.id) throw GqlError("Удалить можно только свой пост", "FORBIDDEN")
            store.posts.remove(post)
            store.comments.removeIf { it.postId == post.id }
            true
        },
        "createPost" to DataFetcher(::createPost),
        "addComment" to DataFetcher { env ->
            val me = env.caller()
            val post = post(me, env.arg("postId"))
            val parentId = env.getArgument<String>("parentCommentId")
            if (parentId != null && store.comments.none { it.id == parentId && it.postId == post.id }) {
                throw GqlError("Комментарий, на который вы отвечаете, не найден", "NOT_FOUND")
            }
            comment(me, post, env.arg("content"), parentId)
        },
        "toggleCommentLike" to DataFetcher { env ->
            val me = env.caller()
            val comment = comment(me, env.arg("commentId"))
            if (!comment.likedBy.remove(me.id)) comment.likedBy += me.id
            comment
        },
        "deleteComment" to DataFetcher { env ->
            val me = env.caller()
            val comment = comment(me, env.arg("commentId"))
            if (comment.authorId != me.id) throw GqlError("Удалить можно только свой комментарий", "FORBIDDEN")
            store.comments.remove(comment)
        },
        "togglePostMediaLike" to DataFetcher { env ->
            val me = env.caller()
            val id = env.arg<String>("postMediaId")
            val media = store.posts.filter { it.visibleTo(me) }.flatMap { it.media }.find { it.id == id }
                ?: throw GqlError("Медиа не найдено", "NOT_FOUND")
            val liked = !media.likedBy.remove(me.id)
            if (liked) media.likedBy += me.id
            mapOf("liked" to liked, "likeCount" to media.likedBy.size)
        },
        "reactGroupPost" to DataFetcher { env ->
            val me = env.caller()
            val post = post(me, env.arg("postId"))
            if (env.getArgument<Boolean>("remove") == true) post.likedBy.remove(me.id) else post.likedBy += me.id
            mapOf("success" to true, "likesCount" to post.likedBy.size, "viewerHasLiked" to (me.id in post.likedBy))
        },
        "addCommentToGroupPost" to DataFetcher { env ->
            val me = env.caller()
            val post = post(me, env.arg("postId"))
            if (post.groupId == null) throw GqlError("Это не пост группы")
            comment(me, post, env.arg("content"), null)
        },
    )

    override val types: Map<String, Map<String, DataFetcher<*>>> = mapOf(
        "Post" to mapOf(
            "createdAt" to DataFetcher { it.getSource<Post>()!!.createdAt.toString() },
            "author" to DataFetcher { store.users[it.getSource<Post>()!!.authorId] },
            "likesCount" to DataFetcher { it.getSource<Post>()!!.likedBy.size },
            "viewerHasLiked" to DataFetcher { env -> env.caller().id in env.getSource<Post>()!!.likedBy },
            "commentsCount" to DataFetcher { env -> store.comments.count { it.postId == env.getSource<Post>()!!.id } },
            "postMedia" to DataFetcher { it.getSource<Post>()!!.media },
            "sharedFrom" to DataFetcher { env -> env.getSource<Post>()!!.sharedFromId?.let { id -> store.posts.find { it.id == id } } },
            "likers" to DataFetcher { env ->
                env.getSource<Post>()!!.likedBy.mapNotNull { store.users[it] }.take(env.limit(50))
            },
            "comments" to DataFetcher { env ->
                store.comments.filter { it.postId == env.getSource<Post>()!!.id }.sortedBy { it.createdAt }.take(env.limit(50))
            },
        ),
        "PostMedia" to mapOf(
            "likeCount" to DataFetcher { it.getSource<PostMedia>()!!.likedBy.size },
            "viewerHasLiked" to DataFetcher { env -> env.caller().id in env.getSource<PostMedia>()!!.likedBy },
            // Comments on and reposts of a single photo are not stood in.
            "commentCount" to DataFetcher { 0 },
            "shareCount" to DataFetcher { 0 },
            "media" to DataFetcher { it.getSource<PostMedia>() },
        ),
        "Comment" to mapOf(
            "createdAt" to DataFetcher { it.getSource<Comment>()!!.createdAt.toString() },
            "author" to DataFetcher { store.users[it.getSource<Comment>()!!.authorId] },
            "likesCount" to DataFetcher { it.getSource<Comment>()!!.likedBy.size },
            "viewerHasLiked" to DataFetcher { env -> env.caller().id in env.getSource<Comment>()!!.likedBy },
        ),
        // A user's own wall: their posts outside groups that the caller may see.
        "User" to mapOf(
            "posts" to DataFetcher { env ->
                val page = (env.getArgument<Int>("page") ?: 1).coerceAtLeast(1)
                val limit = env.limit(20)
                val me = env.caller()
                store.posts.filter { it.authorId == env.getSource<User>()!!.id && it.groupId == null && it.visibleTo(me) }
                    .sortedByDescending { it.createdAt }
                    .drop((page - 1) * limit).take(limit)
            },
        ),
        "Group" to mapOf(
            "posts" to DataFetcher { env ->
                val page = (env.getArgument<Int>("page") ?: 1).coerceAtLeast(1)
                val limit = env.limit(20)
                store.posts.filter { it.groupId == env.getSource<Group>()!!.id }
                    .sortedByDescending { it.createdAt }
                    .drop((page - 1) * limit).take(limit)
            },
        ),
    )

    private fun createPost(env: DataFetchingEnvironment): Post {
        val me = env.caller()
        val content = env.arg<String>("content").trim()
        val files = env.getArgument<List<Upload?>>("media").orEmpty().filterNotNull()
        if (content.isEmpty() && files.isEmpty()) throw GqlError("Пост не может быть пустым")
        if (content.length > MAX_POST_LENGTH) throw GqlError("Текст поста длиннее $MAX_POST_LENGTH символов")
        if (files.size > MAX_POST_MEDIA) throw GqlError("К посту можно приложить не более $MAX_POST_MEDIA файлов")
        val post = Post(UUID.randomUUID().toString(), me.id, content, Instant.now(), env.arg("isPrivate"))
        files.forEach { file ->
            val type = when (file.contentType.substringBefore('/')) {
                "image" -> "IMAGE"
                "video" -> "VIDEO"
                "audio" -> "AUDIO"
                else -> "FILE"
            }
            val url = store.saveFile("posts", file.filename, file.contentType, file.bytes)
            post.media += PostMedia(UUID.randomUUID().toString(), url, type, file.contentType, file.filename)
        }
        store.posts += post
        return post
    }

    /** The post with [id] if [me] may see it: a private post is seen by its author only. */
    private fun post(me: User, id: String): Post =
        store.posts.find { it.id == id && it.visibleTo(me) } ?: throw GqlError("Пост не найден", "NOT_FOUND")

    private fun comment(me: User, id: String): Comment =
        store.comments.find { it.id == id }?.takeIf { c -> store.posts.any { it.id == c.postId && it.visibleTo(me) } }
            ?: throw GqlError("Комментарий не найден", "NOT_FOUND")

    private fun comment(me: User, post: Post, content: String, parentId: String?): Comment {
        val text = content.trim()
        if (text.isEmpty()) throw GqlError("Комментарий не может быть пустым")
        return Comment(UUID.randomUUID().toString(), post.id, me.id, text, Instant.now(), parentId).also { store.comments += it }
    }

    private fun Post.visibleTo(me: User) = !isPrivate || authorId == me.id

    private fun DataFetchingEnvironment.limit(default: Int) = (getArgument<Int>("limit") ?: default).coerceIn(1, 100)

    companion object {
        const val MAX_POST_LENGTH = 2000
        const val MAX_POST_MEDIA = 5
    }
}
