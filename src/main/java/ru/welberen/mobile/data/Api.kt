package ru.welberen.mobile.data

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import ru.welberen.mobile.SimpleGraphQl

object Api {

    private val postFields = """
      id content createdAt likesCount commentsCount viewerHasLiked
      author { id firstName lastName profilePhoto }
      postMedia {
        id likeCount commentCount shareCount viewerHasLiked
        media { url type mime filename width height duration }
      }
      media { url type mime filename width height duration }
      sharedFrom {
        id content createdAt likesCount commentsCount viewerHasLiked
        author { id firstName lastName profilePhoto }
        postMedia {
          id likeCount commentCount shareCount viewerHasLiked
          media { url type mime filename width height duration }
        }
        media { url type mime filename width height duration }
      }
    """.trimIndent()

    private val storyFields = """
      id type caption visibility allowReactions
      media { id filePath thumbnailPath }
      viewCount reactionCount createdAt expiresAt
      isViewedByCurrentUser isLive sfuRoomId
      currentUserReaction { type }
      author { id firstName lastName profilePhoto }
    """.trimIndent()

    private val chatMessageFields = """
      id senderId receiverId content iv authTag messageType voiceDuration transcription createdAt attachments callData replyToId
      editedAt readBy reactionCount reactions originalMessageId forwardCount
      reads { userId readAt }
      replyTo { id content messageType voiceDuration attachments transcription senderId }
    """.trimIndent()

    val commonReactionEmojis = listOf("👍", "👎", "❤️", "😂", "😮", "😢", "😡", "🎉")

    private val groupFields = """
      id title description visibility type slug coverUrl
      membersCount postsCount isMember myRole isVerified
      requireApprovalToJoin enabledModules
      businessPhones businessWebsite businessWorkingHours
      businessAddress businessAddressLat businessAddressLon
    """.trimIndent()

    private fun parseUser(me: JSONObject): User = User(
        id = me.optString("id"),
        firstName = me.optString("firstName"),
        lastName = me.optString("lastName"),
        email = me.optString("email").ifBlank { null },
        profilePhoto = resolveUrl(me.optString("profilePhoto").ifBlank { null }),
        profileType = me.optString("profileType").ifBlank { null },
        phone = me.optString("phone").ifBlank { null },
        profileCompleted = if (me.has("profileCompleted")) me.optBoolean("profileCompleted", false) else true,
    )

    private fun parseAuthor(obj: JSONObject?): PostAuthor? {
        if (obj == null) return null
        return PostAuthor(
            id = obj.optString("id"),
            firstName = obj.optString("firstName"),
            lastName = obj.optString("lastName"),
            profilePhoto = resolveUrl(obj.optString("profilePhoto").ifBlank { null }),
        )
    }

    private fun parsePostMedia(mediaArr: JSONArray?): List<PostMedia> {
        if (mediaArr == null) return emptyList()
        return (0 until mediaArr.length()).mapNotNull { j ->
            mediaArr.optJSONObject(j)?.let { PostMedia.fromJson(it) }
        }
    }

    private fun parsePostAttachments(p: JSONObject): List<PostMedia> {
        val postMedia = p.optJSONArray("postMedia")
        // A non-empty postMedia list takes priority. When it is missing or empty, the flat media
        // list is used instead.
        if (postMedia != null && postMedia.length() > 0) {
            val out = mutableListOf<PostMedia>()
            for (i in 0 until postMedia.length()) {
                val pm = postMedia.optJSONObject(i) ?: continue
                // A postMedia entry may wrap its file in a nested media object or carry the file
                // fields itself; both shapes are accepted.
                val mediaObj = pm.optJSONObject("media") ?: pm
                // The file fields come from the media object, while id and counters come from the
                // postMedia entry. Entries for which fromJson returns null are skipped.
                PostMedia.fromJson(mediaObj)?.copy(
                    id = pm.optString("id").ifBlank { null },
                    likeCount = pm.optInt("likeCount", 0),
                    commentCount = pm.optInt("commentCount", 0),
                    shareCount = pm.optInt("shareCount", 0),
                    viewerHasLiked = pm.optBoolean("viewerHasLiked", false),
                )?.let { out.add(it) }
            }
            return out
        }
        return parsePostMedia(p.optJSONArray("media"))
    }

    private fun parsePost(p: JSONObject, depth: Int = 0): Post {
        val sharedObj = p.optJSONObject("sharedFrom")
        // Only one level of sharedFrom is parsed; a share inside a shared post is dropped. This
        // matches postFields, which requests sharedFrom without a nested sharedFrom.
        val sharedFrom = if (sharedObj != null && depth < 1) parsePost(sharedObj, depth + 1) else null
        return Post(
            id = p.optString("id"),
            content = p.optString("content").ifBlank { null },
            createdAt = p.optString("createdAt").ifBlank { null },
            likesCount = p.optInt("likesCount", 0),
            commentsCount = p.optInt("commentsCount", 0),
            viewerHasLiked = p.optBoolean("viewerHasLiked", false),
            author = parseAuthor(p.optJSONObject("author")),
            media = parsePostAttachments(p),
            sharedFrom = sharedFrom,
        )
    }

    fun getPostLikers(postId: String, limit: Int = 50): List<PostAuthor> {
        val query = """
            query PostLikers(${'$'}id: ID!, ${'$'}limit: Int) {
              post(id: ${'$'}id) {
                likers(limit: ${'$'}limit) { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(query, JSONObject().put("id", postId).put("limit", limit))
        // getJSONObject throws when post is missing or null. Missing likers give an empty list.
        val arr = data.getJSONObject("post").optJSONArray("likers") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i -> parseAuthor(arr.optJSONObject(i)) }
    }

    private fun parseComment(c: JSONObject): CommentItem = CommentItem(
        id = c.optString("id"),
        content = c.optString("content"),
        createdAt = c.optString("createdAt").ifBlank { null },
        author = parseAuthor(c.optJSONObject("author")),
        parentId = c.optString("parentId").ifBlank { null },
        likesCount = c.optInt("likesCount", 0),
        viewerHasLiked = c.optBoolean("viewerHasLiked", false),
    )

    /**
     * Needs at least 2 chars and an even length; either case is accepted. For example, "0a1B"
     * gives true and "abc" gives false.
     */
    private fun isEvenLengthHex(str: String): Boolean =
        str.length >= 2 && str.length % 2 == 0 && str.all {
            it in "0123456789abcdefABCDEF"
        }

    private fun jsonString(obj: JSONObject, key: String): String? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val s = (obj.opt(key) ?: return null).toString().trim()
        return s.takeIf { it.isNotEmpty() && it != "null" && it != "undefined" }
    }

    private fun isValidMessageId(id: String?): Boolean {
        if (id.isNullOrBlank() || id == "null" || id == "undefined") return false
        return id.length >= 8
    }

    private fun isLikelyBase64(str: String): Boolean {
        val clean = str.trim()
        if (clean.isEmpty() || clean.length < 4) return false
        if (clean.length % 4 != 0) return false
        if (!clean.matches(Regex("^[A-Za-z0-9+/]+={0,2}$"))) return false
        // Padding or a '+' or '/' settles it as base64. Otherwise the string must be at least 24
        // chars and must not be letters only within 32 chars. For example, 24 letters gives false,
        // while 24 chars mixing letters and digits gives true.
        if (clean.endsWith("=") || clean.any { ch -> ch == '+' || ch == '/' }) return true
        // Строка только из букв длиной до 32 символов скорее обычное слово, чем base64.
        return clean.length >= 24 && !(clean.all { it.isLetter() } && clean.length <= 32)
    }

    private fun looksLikePlaintext(str: String): Boolean {
        // Cyrillic letters (U+0400..U+04FF), whitespace or common punctuation mark the text as
        // plain.
        if (str.any { it.code in 0x0400..0x04FF }) return true
        if (str.any { it.isWhitespace() }) return true
        if (str.any { it in "!?,.;:'\"«»—–-()" }) return true
        // Короткий текст без спецсимволов: не пытаемся base64/decrypt
        if (str.length <= 16 && str.all { it.isLetterOrDigit() || it in "'+" } && !str.endsWith("=")) return true
        return false
    }

    private fun decodeBase64Utf8(str: String): String? {
        if (!isLikelyBase64(str)) return null
        return try {
            val bytes = Base64.decode(str.trim(), Base64.DEFAULT)
            val text = String(bytes, Charsets.UTF_8)
            // Control chars 9..13 (tab, newlines, CR) are allowed. Any other C0 control char makes
            // the decode count as a failure.
            if (text.any { it.code in 0..8 || it.code in 14..31 }) null else text
        } catch (_: Exception) {
            null
        }
    }

    /** Похоже ли содержимое на base64-закодированные данные, а не на обычный текст. */
    fun looksLikeEncodedPayload(content: String?): Boolean {
        if (content.isNullOrBlank()) return false
        if (looksLikePlaintext(content)) return false
        return isLikelyBase64(content.trim())
    }

    /**
     * Возвращает текст сообщения и признак ошибки расшифровки.
     * Не показывать hex/base64 как текст.
     */
    fun decodeMessageContent(content: String?, iv: String?, authTag: String?): Pair<String?, Boolean> {
        // Order matters: the plaintext check runs first, so ordinary text is never base64-decoded
        // by accident.
        if (content.isNullOrBlank()) return Pair(null, false)
        if (looksLikePlaintext(content)) return Pair(content, false)

        val hasCrypto = !iv.isNullOrBlank() && !authTag.isNullOrBlank()
        // Without both iv and authTag, base64 content is decoded. If decoding fails, the content
        // is returned as is and not flagged as an error.
        if (!hasCrypto) {
            return Pair(decodeBase64Utf8(content) ?: content, false)
        }
        // Не hex: возможно, старое base64-сообщение.
        if (!isEvenLengthHex(content)) {
            val b64 = decodeBase64Utf8(content)
            if (b64 != null) return Pair(b64, false)
        }
        return Pair("Не удалось расшифровать сообщение", true)
    }

    fun encodePlainMessage(text: String): Triple<String, String, String> {
        // NO_WRAP keeps the payload on one line. The empty iv and authTag send
        // decodeMessageContent down its no-crypto branch.
        val contentB64 = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return Triple(contentB64, "", "")
    }

    fun getMe(token: String? = null): User {
        val meFields = "id firstName lastName email phone profileType profilePhoto profileCompleted"
        val data = if (token != null) {
            // With an explicit token, the request goes through call with that token. Otherwise it
            // goes through callAuthed.
            SimpleGraphQl.call(GQL_URL, "query Me { me { $meFields } }", JSONObject(), token)
        } else {
            SimpleGraphQl.callAuthed("query Me { me { $meFields } }")
        }
        return parseUser(data.getJSONObject("me"))
    }

}
