/*
 * Wraps a GraphQL backend in one stateless singleton that turns method arguments into request
 * variables and maps the JSON reply into app model objects. Each public method builds its query
 * text, fills a JSONObject of variables and sends it through SimpleGraphQl: callAuthed for the
 * current session, call with GQL_URL and an explicit or null token, or uploadSingle/uploadFiles
 * when files go out as multipart. Shared field-selection strings keep posts, stories, chat
 * messages and groups requested in the same shape that the private parse functions read, so a
 * selection and its parser must change together. Message text passes through a chain of checks
 * (plaintext, base64 shape, strict UTF-8 decode) that decides whether content is shown as is,
 * decoded, or replaced by a fixed failure text. Root fields read with getJSONObject or
 * getJSONArray throw JSONException when absent or null, while optional fields fall back to
 * defaults.
 */
package ru.welberen.mobile.data

import android.util.Base64
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.welberen.mobile.SimpleGraphQl

/**
 * Holds only immutable selection strings and the emoji list, so no method depends on an earlier
 * call and none needs an order of calls; toggleLike, getGroup and getGroupLegacy reuse other
 * methods of this object.
 */
object Api {

    // ============ Общие составные части запросов (чтобы не дублировать) ============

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

    /**
     * Story selection shared by getStoryFeed, createStory and startLiveStory; parseStory reads
     * exactly these keys, including the nested media id that decides whether a StoryMedia is built
     * at all.
     */
    private val storyFields = """
      id type caption visibility allowReactions
      media { id filePath thumbnailPath }
      viewCount reactionCount createdAt expiresAt
      isViewedByCurrentUser isLive sfuRoomId
      currentUserReaction { type }
      author { id firstName lastName profilePhoto }
    """.trimIndent()

    /**
     * Message selection shared by every chat query and mutation below; attachments, readBy and
     * reactions are requested as plain fields, so the parsers accept them both as JSON structures
     * and as JSON text.
     */
    private val chatMessageFields = """
      id senderId receiverId content iv authTag messageType voiceDuration transcription createdAt attachments callData replyToId
      editedAt readBy reactionCount reactions originalMessageId forwardCount
      reads { userId readAt }
      replyTo { id content messageType voiceDuration attachments transcription senderId }
    """.trimIndent()

    /**
     * Fixed list of eight emojis in display order, handed out unchanged by
     * getCommonReactionEmojis.
     */
    private val commonReactionEmojis = listOf("👍", "👎", "❤️", "😂", "😮", "😢", "😡", "🎉")

    /**
     * Group selection reused by myGroups, groups, group and createGroup; parseGroup expects
     * enabledModules, businessPhones and businessWorkingHours either as JSON or as their string
     * form.
     */
    private val groupFields = """
      id title description visibility type slug coverUrl
      membersCount postsCount isMember myRole isVerified
      requireApprovalToJoin enabledModules
      businessPhones businessWebsite businessWorkingHours
      businessAddress businessAddressLat businessAddressLon conversationId
    """.trimIndent()

    /**
     * Builds a User from any user-shaped object; id and names fall back to empty strings, while
     * optional fields go through jsonString and become null when absent, blank or the text "null".
     * profileCompleted is true whenever the key is missing, so getUser and updateUser, which do
     * not select it, always report a completed profile.
     */
    private fun parseUser(me: JSONObject): User = User(
        id = me.optString("id"),
        firstName = me.optString("firstName"),
        lastName = me.optString("lastName"),
        email = jsonString(me, "email"),
        profilePhoto = resolveUrl(jsonString(me, "profilePhoto")),
        profileType = jsonString(me, "profileType"),
        phone = jsonString(me, "phone"),
        profileCompleted = if (me.has("profileCompleted")) me.optBoolean("profileCompleted", false) else true,
    )

    private fun parseAuthor(obj: JSONObject?): PostAuthor? {
        // A missing or JSON-null author yields null instead of an author with empty fields.
        if (obj == null) return null
        return PostAuthor(
            id = obj.optString("id"),
            firstName = obj.optString("firstName"),
            lastName = obj.optString("lastName"),
            profilePhoto = resolveUrl(jsonString(obj, "profilePhoto")),
        )
    }

    /**
     * Flat media list parser: entries that are not objects, or that PostMedia.fromJson rejects,
     * are dropped, so the result may be shorter than the array.
     */
    private fun parsePostMedia(mediaArr: JSONArray?): List<PostMedia> {
        if (mediaArr == null) return emptyList()
        return (0 until mediaArr.length()).mapNotNull { j ->
            mediaArr.optJSONObject(j)?.let { PostMedia.fromJson(it) }
        }
    }

    /**
     * Prefers the postMedia wrapper array, which carries per-item like, comment and share
     * counters; the flat media array is used only when postMedia is absent or empty.
     */
    private fun parsePostAttachments(p: JSONObject): List<PostMedia> {
        val postMedia = p.optJSONArray("postMedia")
        if (postMedia != null && postMedia.length() > 0) {
            val out = mutableListOf<PostMedia>()
            for (i in 0 until postMedia.length()) {
                // Non-object entries are skipped so one bad element does not drop the whole list.
                val pm = postMedia.optJSONObject(i) ?: continue
                // A wrapper without a nested media object is itself passed to PostMedia.fromJson,
                // so both nested and flattened server shapes are read.
                val mediaObj = pm.optJSONObject("media") ?: pm
                // The wrapper's counters and id overwrite those of the parsed media; a blank
                // wrapper id becomes null so callers can tell that per-media likes and comments
                // cannot be addressed.
                PostMedia.fromJson(mediaObj)?.copy(
                    postMediaId = pm.optString("id").ifBlank { null },
                    likesCount = pm.optInt("likeCount", 0),
                    commentsCount = pm.optInt("commentCount", 0),
                    sharesCount = pm.optInt("shareCount", 0),
                    viewerHasLiked = pm.optBoolean("viewerHasLiked", false),
                )?.let { out.add(it) }
            }
            return out
        }
        // Reached when postMedia is missing or empty; these items carry no postMediaId or counters
        // of their own.
        return parsePostMedia(p.optJSONArray("media"))
    }

    /**
     * Builds a Post with at most one level of sharedFrom: the top call has depth 0 and parses its
     * sharedFrom at depth 1, where a further sharedFrom is ignored. For A sharing B sharing C,
     * A.sharedFrom is B and B.sharedFrom is null.
     */
    private fun parsePost(p: JSONObject, depth: Int = 0): Post {
        val sharedObj = p.optJSONObject("sharedFrom")
        // The depth check stops recursion even if the server nests shares deeper than postFields
        // asks for.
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

    /**
     * Returns up to limit users who liked the post, parsed with parseAuthor.
     */
    fun getPostLikers(postId: String, limit: Int = 50): List<PostAuthor> {
        val query = """
            query PostLikers(${'$'}id: ID!, ${'$'}limit: Int) {
              post(id: ${'$'}id) {
                likers(limit: ${'$'}limit) { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        // The limit travels as a GraphQL variable, so the server decides how many likers come
        // back.
        val data = SimpleGraphQl.callAuthed(query, JSONObject().put("id", postId).put("limit", limit))
        // getJSONObject throws when post is null or missing; a missing likers array gives an empty
        // list instead.
        val arr = data.getJSONObject("post").optJSONArray("likers") ?: return emptyList()
        // Non-object entries make parseAuthor return null and mapNotNull drops them.
        return (0 until arr.length()).mapNotNull { i -> parseAuthor(arr.optJSONObject(i)) }
    }

    /**
     * Comment parser for post comments; a blank parentId becomes null, which marks a top-level
     * comment, and counters default to zero and false.
     */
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
     * True only for strings of two or more characters, even in length, made solely of hex digits,
     * e.g. "0a1F" yes, "abc" no (odd), "" no; decodeMessageContent uses it to keep hex ciphertext
     * away from base64 decoding.
     */
    private fun isEvenLengthHex(str: String): Boolean =
        str.length >= 2 && str.length % 2 == 0 && str.all {
            // Accepts both lower and upper case hex digits.
            it in "0123456789abcdefABCDEF"
        }

    /**
     * Reads an optional string: absent keys, JSON null, blank text and the literal texts "null"
     * and "undefined" all become null, and other values are trimmed. Non-string values are turned
     * into text, so a number 5 yields "5".
     */
    private fun jsonString(obj: JSONObject, key: String): String? {
        // has plus isNull rules out both a missing key and a JSON null before opt is read.
        if (!obj.has(key) || obj.isNull(key)) return null
        val s = (obj.opt(key) ?: return null).toString().trim()
        // Filters placeholder texts that some payloads carry instead of a real JSON null.
        return s.takeIf { it.isNotEmpty() && it != "null" && it != "undefined" }
    }

    /**
     * Rejects null, blank, "null" and "undefined", then requires at least eight characters; a
     * seven-character id such as "1234567" is refused, and parseChatMessage then drops replyToId
     * and originalMessageId.
     */
    private fun isValidMessageId(id: String?): Boolean {
        if (id.isNullOrBlank() || id == "null" || id == "undefined") return false
        return id.length >= 8
    }

    /**
     * Shape test for base64: trimmed length at least 4 and a multiple of 4, only the base64
     * alphabet with at most two trailing '=' signs, then a length heuristic for unpadded
     * letter-only strings.
     */
    private fun isLikelyBase64(str: String): Boolean {
        val clean = str.trim()
        // The length-below-4 test also covers the empty case.
        if (clean.isEmpty() || clean.length < 4) return false
        // Standard base64 with padding always has a length divisible by four, so e.g. a
        // 10-character string fails here.
        if (clean.length % 4 != 0) return false
        // Anchored match: any space or punctuation outside '+', '/' and final '=' makes the string
        // not base64.
        if (!clean.matches(Regex("^[A-Za-z0-9+/]+={0,2}$"))) return false
        // Padding or '+' or '/' are strong signs of encoded data, so any string that reached here
        // with one of them counts as base64 regardless of length.
        if (clean.endsWith("=") || clean.any { ch -> ch == '+' || ch == '/' }) return true
        // Строка только из букв длиной до 32 символов скорее обычное слово, чем base64.
        return clean.length >= 24 && !(clean.all { it.isLetter() } && clean.length <= 32)
    }

    /**
     * Decides that text is readable as it stands, so callers must not try to decode it; any
     * Cyrillic letter, whitespace or common punctuation mark is enough.
     */
    private fun looksLikePlaintext(str: String): Boolean {
        // 0x0400..0x04FF is the Unicode Cyrillic block; base64 output never contains these
        // characters.
        if (str.any { it.code in 0x0400..0x04FF }) return true
        // Base64 produced by encodePlainMessage uses NO_WRAP and has no whitespace, so any
        // whitespace means plain text.
        if (str.any { it.isWhitespace() }) return true
        // Each character here lies outside the base64 alphabet, so its presence proves the string
        // is not base64.
        if (str.any { it in "!?,.;:'\"«»—–-()" }) return true
        // Короткий текст без спецсимволов: не пытаемся base64/decrypt, если он не читается как
        // base64 текста (короткое сообщение из encodePlainMessage)
        if (str.length <= 16 && str.all { it.isLetterOrDigit() || it in "'+" } && !str.endsWith("=") && decodeBase64Utf8(str) == null) return true
        // Longer alphanumeric strings, strings ending in '=', and short strings that do decode to
        // clean UTF-8 all reach here and stay candidates for decoding.
        return false
    }

    /**
     * Returns decoded text only for well-formed base64 whose bytes are valid UTF-8 with no control
     * characters; everything else yields null, which callers treat as keep the original content.
     */
    private fun decodeBase64Utf8(str: String): String? {
        // Any well-formed base64, short or long, is tried; only valid UTF-8 counts as its text, so
        // an ordinary word is not mistaken for it.
        if (str.trim().let { it.length < 4 || it.length % 4 != 0 || !it.matches(Regex("^[A-Za-z0-9+/]+={0,2}$")) }) return null
        // Base64 or decoding errors are caught below, so this function never throws.
        return try {
            // The input is trimmed again because the shape check above only tested a trimmed copy.
            val bytes = Base64.decode(str.trim(), Base64.DEFAULT)
            // newDecoder reports malformed input by throwing instead of substituting replacement
            // characters, so random bytes from an ordinary word usually fail here.
            val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
            // Rejects codes 0 to 8 and 14 to 31 but keeps tab, line feed, vertical tab, form feed
            // and carriage return (9 to 13), so decoded multi-line text still passes.
            if (text.any { it.code in 0..8 || it.code in 14..31 }) null else text
        } catch (_: Exception) {
            // Any exception means not text; the caller keeps the raw string.
            null
        }
    }

    /** Похоже ли содержимое на base64-закодированные данные, а не на обычный текст. */
    fun looksLikeEncodedPayload(content: String?): Boolean {
        // Null or blank content is never treated as encoded.
        if (content.isNullOrBlank()) return false
        // Plaintext wins over the base64 test, so a string with spaces is never reported as
        // encoded even if the rest looks like base64.
        if (looksLikePlaintext(content)) return false
        // Only the trimmed form is tested, matching how decodeBase64Utf8 treats its input.
        return isLikelyBase64(content.trim())
    }

    /**
     * Возвращает текст сообщения и признак ошибки расшифровки.
     * Не показывать hex/base64 как текст.
     */
    fun decodeMessageContent(content: String?, iv: String?, authTag: String?): Pair<String?, Boolean> {
        // Returns the error flag false for empty content, so an empty message is not shown as
        // undecryptable.
        if (content.isNullOrBlank()) return Pair(null, false)
        // Readable text is returned unchanged even when iv and authTag are present.
        if (looksLikePlaintext(content)) return Pair(content, false)

        // Both iv and authTag must be non-blank for content to count as encrypted;
        // encodePlainMessage sends both empty, so its messages take the branch below.
        val hasCrypto = !iv.isNullOrBlank() && !authTag.isNullOrBlank()
        if (!hasCrypto) {
            // Without crypto fields, well-formed base64 is shown decoded and anything else is
            // shown raw, so this branch never reports failure.
            return Pair(decodeBase64Utf8(content) ?: content, false)
        }
        // Не hex: возможно, старое base64-сообщение.
        if (!isEvenLengthHex(content)) {
            val b64 = decodeBase64Utf8(content)
            // Content that decodes to clean UTF-8 is shown even though iv and authTag were
            // present.
            if (b64 != null) return Pair(b64, false)
        }
        // The true flag drives searchMessages, which skips the hit, and parseChatMessage, which
        // sets isEncryptedUnreadable.
        return Pair("Не удалось расшифровать сообщение", true)
    }

    /**
     * Encodes text as one-line UTF-8 base64 and returns it with empty iv and authTag; those empty
     * values make decodeMessageContent take its no-crypto branch and decode the text back.
     */
    fun encodePlainMessage(text: String): Triple<String, String, String> {
        // NO_WRAP keeps the output free of line breaks, which looksLikePlaintext would otherwise
        // read as plain text.
        val contentB64 = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return Triple(contentB64, "", "")
    }

    /**
     * Loads the signed-in user; with an explicit token it calls GQL_URL with that token, otherwise
     * it uses the current authenticated session.
     */
    fun getMe(token: String? = null): User {
        val meFields = "id firstName lastName email phone profileType profilePhoto profileCompleted"
        val data = if (token != null) {
            SimpleGraphQl.call(GQL_URL, "query Me { me { $meFields } }", JSONObject(), token)
        } else {
            SimpleGraphQl.callAuthed("query Me { me { $meFields } }")
        }
        // getJSONObject throws if me is null or missing in the reply.
        return parseUser(data.getJSONObject("me"))
    }

    /**
     * Sends a typed profile update: the profile type picks which input object and argument name
     * the mutation uses, and profilePayload is sent as that input unchanged.
     */
    fun updateProfile(userId: String, profileType: String, profilePayload: JSONObject): User {
        // A blank profile type is sent as "USER" and maps to the userProfile branch.
        val type = profileType.trim().ifBlank { "USER" }
        // Each known type maps to an argument name and its GraphQL input type; any other value,
        // including "USER", falls back to userProfile and UserProfileInput.
        val (profileKey, profileInputType) = when (type) {
            "CHAIRMAN" -> "chairmanProfile" to "ChairmanProfileInput"
            "STUDENT" -> "studentProfile" to "StudentProfileInput"
            "ACTIVIST" -> "activistProfile" to "ActivistProfileInput"
            "TEACHER" -> "teacherProfile" to "TeacherProfileInput"
            "STAFF" -> "staffProfile" to "StaffProfileInput"
            "FEC_MEMBER" -> "fecMemberProfile" to "FecMemberProfileInput"
            "VILLAGE_HEAD" -> "villageHeadProfile" to "VillageHeadProfileInput"
            "BUSINESS_REP" -> "businessRepProfile" to "BusinessRepProfileInput"
            else -> "userProfile" to "UserProfileInput"
        }
        // profileKey is interpolated both as the variable name and as the argument name, so for
        // "STUDENT" the text declares $studentProfile: StudentProfileInput! and passes
        // studentProfile: $studentProfile.
        val q = """
            mutation UpdateProfile(
              ${'$'}userId: ID!,
              ${'$'}profileType: ProfileType!,
              ${'$'}$profileKey: $profileInputType!
            ) {
              updateProfile(
                userId: ${'$'}userId,
                profileType: ${'$'}profileType,
                $profileKey: ${'$'}$profileKey
              ) {
                id firstName lastName email phone profileType profilePhoto profileCompleted
              }
            }
            """.trimIndent()
        // The variable key must equal profileKey, matching the name interpolated into the query
        // text above.
        val vars = JSONObject()
            .put("userId", userId)
            .put("profileType", type)
            .put(profileKey, profilePayload)
        // The reply is parsed with parseUser and includes profileCompleted, unlike updateUser.
        val me = SimpleGraphQl.callAuthed(q, vars).getJSONObject("updateProfile")
        return parseUser(me)
    }

    /**
     * Updates name and phone; the reply does not select profileCompleted, so parseUser reports it
     * as true.
     */
    fun updateUser(userId: String, firstName: String, lastName: String, phone: String?): User {
        val q = "mutation UpdateUser(\$userId: ID!, \$firstName: String, \$lastName: String, \$phone: String) {\n" +
            "  updateUser(userId: \$userId, firstName: \$firstName, lastName: \$lastName, phone: \$phone) {\n" +
            "    id firstName lastName email phone profileType profilePhoto\n" +
            "  }\n}"
        // A null phone is sent as explicit JSONObject.NULL because put with a Kotlin null would
        // remove the key from the org.json object.
        val vars = JSONObject().put("userId", userId).put("firstName", firstName).put("lastName", lastName)
            .put("phone", phone ?: JSONObject.NULL)
        val me = SimpleGraphQl.callAuthed(q, vars).getJSONObject("updateUser")
        return parseUser(me)
    }

    /**
     * Uploads a new profile photo as a multipart request where the file fills the profilePhoto
     * Upload variable and userId travels as an ordinary variable.
     */
    fun updateProfilePhoto(userId: String, mime: String, file: File): User {
        val q = "mutation UpdateProfilePhoto(\$userId: ID!, \$profilePhoto: Upload) {\n" +
            "  updateUser(userId: \$userId, profilePhoto: \$profilePhoto) {\n" +
            "    id firstName lastName email phone profileType profilePhoto\n" +
            "  }\n}"
        // The trailing null is the bearer token argument, matching the named bearerToken = null
        // calls further down.
        val me = SimpleGraphQl.uploadSingle(
            q, "profilePhoto", mime, file,
            JSONObject().put("userId", userId), null
        ).getJSONObject("updateUser")
        return parseUser(me)
    }

    /**
     * Returns the boolean root field; a missing or null result counts as false.
     */
    fun changePassword(userId: String, oldPassword: String, newPassword: String): Boolean {
        val q = "mutation ChangePassword(\$userId: ID!, \$oldPassword: String!, \$newPassword: String!) {\n" +
            "  changePassword(userId: \$userId, oldPassword: \$oldPassword, newPassword: \$newPassword)\n}"
        val vars = JSONObject().put("userId", userId).put("oldPassword", oldPassword).put("newPassword", newPassword)
        return SimpleGraphQl.callAuthed(q, vars).optBoolean("changePassword", false)
    }

    /**
     * Builds a StoryItem; blank strings become null and counters default to zero.
     */
    private fun parseStory(o: JSONObject): StoryItem {
        // A media object whose id is blank is dropped entirely, even if it has file paths.
        val media = o.optJSONObject("media")?.let {
            val mid = it.optString("id")
            if (mid.isBlank()) null
            else StoryMedia(
                id = mid,
                filePath = it.optString("filePath").takeIf { p -> p.isNotBlank() },
                thumbnailPath = it.optString("thumbnailPath").takeIf { p -> p.isNotBlank() }
            )
        }
        // Holds only the type text of the current user's reaction; a missing object or blank type
        // gives null.
        val myReaction = o.optJSONObject("currentUserReaction")?.optString("type")
            ?.takeIf { it.isNotBlank() }
        // allowReactions defaults to true when absent, so reactions stay allowed unless the server
        // says otherwise.
        return StoryItem(
            id = o.optString("id"),
            type = o.optString("type").takeIf { it.isNotBlank() },
            caption = jsonString(o, "caption"),
            media = media,
            viewCount = o.optInt("viewCount", 0),
            reactionCount = o.optInt("reactionCount", 0),
            createdAt = o.optString("createdAt").takeIf { it.isNotBlank() },
            expiresAt = o.optString("expiresAt").takeIf { it.isNotBlank() },
            isViewedByCurrentUser = o.optBoolean("isViewedByCurrentUser", false),
            author = parseAuthor(o.optJSONObject("author")),
            visibility = o.optString("visibility").takeIf { it.isNotBlank() },
            allowReactions = o.optBoolean("allowReactions", true),
            currentUserReaction = myReaction,
            isLive = o.optBoolean("isLive", false) || o.optString("type").equals("LIVE", ignoreCase = true),
            sfuRoomId = o.optString("sfuRoomId").takeIf { it.isNotBlank() }
        )
    }

    /**
     * Fetches the story feed; the limit goes inside a filters string instead of a typed argument.
     */
    fun getStoryFeed(limit: Int = 30): List<StoryItem> {
        val q = """
            query GetStoryFeed(${'$'}filters: String) {
              getStoryFeed(filters: ${'$'}filters) {
                $storyFields
              }
            }
            """.trimIndent()
        // The filters argument is declared String, so the object is serialized first; limit 30
        // becomes the text {"limit":30}.
        val filters = JSONObject().put("limit", limit).toString()
        val vars = JSONObject().put("filters", filters)
        val arr = SimpleGraphQl.callAuthed(q, vars).optJSONArray("getStoryFeed") ?: return emptyList()
        // getJSONObject throws on any non-object element, so one bad entry fails the whole feed.
        return (0 until arr.length()).map { parseStory(arr.getJSONObject(it)) }
    }

    /**
     * Marks a story viewed; the success field in the reply is not read.
     */
    fun markStoryAsViewed(storyId: String) {
        val q = "mutation MarkStoryViewed(\$storyId: ID!) {\n" +
            "  markStoryAsViewed(storyId: \$storyId) { success }\n}"
        SimpleGraphQl.callAuthed(q, JSONObject().put("storyId", storyId))
    }

    /**
     * Uploads a photo or video story and returns the created story, throwing when the server
     * reports failure.
     */
    fun createStory(file: File, mime: String, caption: String? = null, visibility: String = "PUBLIC"): StoryItem {
        val q = """
                mutation CreateStory(${'$'}input: CreateStoryInput!, ${'$'}mediaFile: Upload!) {
                  createStory(input: ${'$'}input, mediaFile: ${'$'}mediaFile) {
                    success message
                    story { $storyFields }
                  }
                }
            """.trimIndent()
        // Only a MIME starting with "video" gives VIDEO, e.g. "video/mp4"; every other MIME,
        // including an empty one, is sent as PHOTO.
        val type = if (mime.startsWith("video")) "VIDEO" else "PHOTO"
        // Matching is case-insensitive: "friends" and "FRIENDS_ONLY" both map to FRIENDS_ONLY, and
        // any unknown value becomes PUBLIC.
        val vis = when (visibility.uppercase()) {
            "PRIVATE" -> "PRIVATE"
            "FRIENDS_ONLY", "FRIENDS" -> "FRIENDS_ONLY"
            else -> "PUBLIC"
        }
        // Reactions and screenshots are always enabled; callers cannot turn them off here.
        val input = JSONObject()
            .put("type", type)
            .put("visibility", vis)
            .put("allowReactions", true)
            .put("allowScreenshots", true)
        // A blank caption is left out of the input instead of being sent empty.
        if (!caption.isNullOrBlank()) input.put("caption", caption)
        val vars = JSONObject().put("input", input)
        // The file fills the mediaFile Upload variable; input travels as an ordinary variable.
        val resp = SimpleGraphQl.uploadSingle(q, "mediaFile", mime, file, vars, null).getJSONObject("createStory")
        // A false or missing success throws with the server message, or with a fixed fallback text
        // when the message is blank.
        if (!resp.optBoolean("success", false)) {
            throw RuntimeException(resp.optString("message").ifBlank { "Не удалось создать историю" })
        }
        // Reached only on success; getJSONObject throws if the story is still missing.
        return parseStory(resp.getJSONObject("story"))
    }

    /**
     * type must be a value of the server's StoryReactionType enum; failure throws, so the true
     * return only confirms success.
     */
    fun addStoryReaction(storyId: String, type: String): Boolean {
        val q = "mutation AddStoryReaction(\$storyId: ID!, \$type: StoryReactionType!) {\n" +
            "  addStoryReaction(storyId: \$storyId, type: \$type) { success message }\n}"
        val vars = JSONObject().put("storyId", storyId).put("type", type)
        val r = SimpleGraphQl.callAuthed(q, vars).getJSONObject("addStoryReaction")
        if (!r.optBoolean("success", false)) {
            throw RuntimeException(r.optString("message").ifBlank { "Не удалось поставить реакцию" })
        }
        return true
    }

    /**
     * Unlike addStoryReaction, a failure here returns false instead of throwing.
     */
    fun removeStoryReaction(storyId: String): Boolean {
        val q = "mutation RemoveStoryReaction(\$storyId: ID!) {\n" +
            "  removeStoryReaction(storyId: \$storyId) { success message }\n}"
        val vars = JSONObject().put("storyId", storyId)
        return SimpleGraphQl.callAuthed(q, vars).getJSONObject("removeStoryReaction")
            .optBoolean("success", false)
    }

    /**
     * Throws with the server message on failure; the returned true only marks success.
     */
    fun deleteStory(storyId: String): Boolean {
        val q = "mutation DeleteStory(\$storyId: ID!) {\n" +
            "  deleteStory(storyId: \$storyId) { success message }\n}"
        val r = SimpleGraphQl.callAuthed(q, JSONObject().put("storyId", storyId)).getJSONObject("deleteStory")
        if (!r.optBoolean("success", false)) {
            throw RuntimeException(r.optString("message").ifBlank { "Не удалось удалить" })
        }
        return true
    }

    /**
     * Lists viewers of a story; non-object entries are dropped and a missing array gives an empty
     * list.
     */
    fun getStoryViews(storyId: String, limit: Int = 50): List<StoryViewerInfo> {
        val q = "query GetStoryViews(\$storyId: ID!, \$limit: Int) {\n" +
            "  getStoryViews(storyId: \$storyId, limit: \$limit) {\n" +
            "    id createdAt\n" +
            "    viewer { id firstName lastName profilePhoto }\n  }\n}"
        val vars = JSONObject().put("storyId", storyId).put("limit", limit)
        val arr = SimpleGraphQl.callAuthed(q, vars).optJSONArray("getStoryViews") ?: return emptyList()
        // return@mapNotNull null skips one entry without leaving the whole lambda.
        return (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            StoryViewerInfo(
                id = o.optString("id"),
                viewer = parseAuthor(o.optJSONObject("viewer")),
                createdAt = o.optString("createdAt").takeIf { s -> s.isNotBlank() }
            )
        }
    }

    /**
     * Lists reactions of a story with the reacting user; a blank emoji becomes null and type is
     * kept as sent.
     */
    fun getStoryReactions(storyId: String, limit: Int = 50): List<StoryReactionInfo> {
        val q = "query GetStoryReactions(\$storyId: ID!, \$limit: Int) {\n" +
            "  getStoryReactions(storyId: \$storyId, limit: \$limit) {\n" +
            "    id type emoji createdAt\n" +
            "    user { id firstName lastName profilePhoto }\n  }\n}"
        val vars = JSONObject().put("storyId", storyId).put("limit", limit)
        val arr = SimpleGraphQl.callAuthed(q, vars).optJSONArray("getStoryReactions") ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            StoryReactionInfo(
                id = o.optString("id"),
                type = o.optString("type"),
                emoji = o.optString("emoji").takeIf { s -> s.isNotBlank() },
                user = parseAuthor(o.optJSONObject("user")),
                createdAt = o.optString("createdAt").takeIf { s -> s.isNotBlank() }
            )
        }
    }

    // ============ ЭФИРЫ ============

    fun startLiveStory(visibility: String = "FRIENDS_ONLY", caption: String? = null): StoryItem {
        // Visibility is always sent; it is a free String here, not the mapped enum used by
        // createStory.
        val vars = JSONObject().put("visibility", visibility)
        // A blank caption leaves the variable absent.
        if (!caption.isNullOrBlank()) vars.put("caption", caption)
        val gql = """
            mutation StartLiveStory(${'$'}visibility: String, ${'$'}caption: String) {
              startLiveStory(visibility: ${'$'}visibility, caption: ${'$'}caption) {
                success message
                story { $storyFields }
              }
            }
            """.trimIndent()
        // getJSONObject throws if startLiveStory itself is null.
        val resp = SimpleGraphQl.callAuthed(gql, vars).getJSONObject("startLiveStory")
        // Failure throws with the server message or a fixed fallback text.
        if (!resp.optBoolean("success", false)) {
            throw RuntimeException(resp.optString("message").ifBlank { "Не удалось начать эфир" })
        }
        // The returned story carries sfuRoomId and the live flag as parsed by parseStory.
        return parseStory(resp.getJSONObject("story"))
    }

    /**
     * Ends a live story, throwing on a false success; the true return only confirms it.
     */
    fun endLiveStory(storyId: String): Boolean {
        val q = "mutation EndLiveStory(\$storyId: ID!) {\n  endLiveStory(storyId: \$storyId) { success message }\n}"
        val r = SimpleGraphQl.callAuthed(q, JSONObject().put("storyId", storyId)).getJSONObject("endLiveStory")
        if (!r.optBoolean("success", false)) {
            throw RuntimeException(r.optString("message").ifBlank { "Не удалось завершить эфир" })
        }
        return true
    }

    // ============ ПОСТЫ ============

    /** Лента. token=null — запрос с текущей авторизацией, иначе с переданным токеном. */
    fun getFeed(token: String? = null, page: Int = 1, limit: Int = 20): List<Post> {
        // page and limit are always sent; the defaults are page 1 and 20 posts.
        val vars = JSONObject().put("page", page).put("limit", limit)
        val q = """
            query Feed(${'$'}page: Int, ${'$'}limit: Int) {
              feed(page: ${'$'}page, limit: ${'$'}limit) {
                $postFields
              }
            }
        """.trimIndent()
        // A token selects an explicit call to GQL_URL with that token; otherwise the current
        // authenticated session is used.
        val data = if (token != null)
            SimpleGraphQl.call(GQL_URL, q, vars, token)
        else
            SimpleGraphQl.callAuthed(q, vars)
        // getJSONArray throws when feed is missing or null, unlike the optJSONArray reads used
        // elsewhere.
        val arr = data.getJSONArray("feed")
        // Each entry must be an object; each is parsed with parsePost, including one level of
        // sharedFrom.
        return (0 until arr.length()).map { parsePost(arr.getJSONObject(it)) }
    }

    /**
     * Loads one post; getJSONObject throws if the post is not returned.
     */
    fun getPost(postId: String): Post {
        val vars = JSONObject().put("id", postId)
        val gql = """
            query Post(${'$'}id: ID!) {
              post(id: ${'$'}id) {
                $postFields
              }
            }
            """.trimIndent()
        return parsePost(SimpleGraphQl.callAuthed(gql, vars).getJSONObject("post"))
    }

    /**
     * Returns up to limit comments as a flat list; replies carry parentId and callers build any
     * threading themselves.
     */
    fun getComments(postId: String, limit: Int = 50): List<CommentItem> {
        val vars = JSONObject().put("id", postId).put("limit", limit)
        val gql = """
            query PostComments(${'$'}id: ID!, ${'$'}limit: Int) {
              post(id: ${'$'}id) {
                comments(limit: ${'$'}limit) {
                  id content createdAt parentId likesCount viewerHasLiked
                  author { id firstName lastName profilePhoto }
                }
              }
            }
        """.trimIndent()
        // A null post throws here; a missing comments array returns an empty list.
        val post = SimpleGraphQl.callAuthed(gql, vars).getJSONObject("post")
        val arr = post.optJSONArray("comments") ?: return emptyList()
        return (0 until arr.length()).map { parseComment(arr.getJSONObject(it)) }
    }

    /**
     * Adds a comment or, with parentCommentId, a reply; the reply comes back parsed like a list
     * comment.
     */
    fun addComment(postId: String, content: String, parentCommentId: String? = null): CommentItem {
        val vars = JSONObject()
            .put("postId", postId)
            .put("content", content)
            .put("parentCommentId", parentCommentId ?: JSONObject.NULL)
        val gql = """
            mutation AddComment(${'$'}postId: ID!, ${'$'}content: String!, ${'$'}parentCommentId: ID) {
              addComment(postId: ${'$'}postId, content: ${'$'}content, parentCommentId: ${'$'}parentCommentId) {
                id content createdAt parentId likesCount viewerHasLiked
                author { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        return parseComment(SimpleGraphQl.callAuthed(gql, vars).getJSONObject("addComment"))
    }

    /** Лайк комментария → (liked, likesCount). */
    fun toggleCommentLike(commentId: String): Pair<Boolean, Int> {
        // The comment id is the only variable; the server decides whether this call likes or
        // unlikes.
        val vars = JSONObject().put("commentId", commentId)
        val gql = """
            mutation ToggleCommentLike(${'$'}commentId: ID!) {
              toggleCommentLike(commentId: ${'$'}commentId) {
                likesCount
                viewerHasLiked
              }
            }
        """.trimIndent()
        val r = SimpleGraphQl.callAuthed(gql, vars).getJSONObject("toggleCommentLike")
        // Missing fields give (false, 0), which shows as not liked with no likes.
        return r.optBoolean("viewerHasLiked", false) to r.optInt("likesCount", 0)
    }

    /** Удалить комментарий. Сервер может вернуть Boolean или null (тогда считаем успехом). */
    fun deleteComment(commentId: String): Boolean {
        val vars = JSONObject().put("commentId", commentId)
        val gql = "mutation DeleteComment(\$commentId: ID!) {\n  deleteComment(commentId: \$commentId)\n}"
        // A false from the server is passed through; only an absent or null result counts as
        // success.
        return SimpleGraphQl.callAuthed(gql, vars).optBoolean("deleteComment", true)
    }

    /**
     * Создать пост: только текст или текст+медиа.
     * mediaFiles — список пар (String, File), загружаемых в поле media.
     */
    fun createPost(
        content: String,
        mediaFiles: List<Pair<String, File>> = emptyList(),
        isPrivate: Boolean = false
    ): Post {
        // Content is trimmed before sending; isPrivate is always present because both mutation
        // texts declare it as non-null.
        val vars = JSONObject().put("content", content.trim()).put("isPrivate", isPrivate)
        // Two mutation texts differ only by the $media variable; the text-only one avoids a
        // multipart request.
        val data = if (mediaFiles.isEmpty()) {
            val gql = """
                mutation CreatePost(${'$'}content: String!, ${'$'}isPrivate: Boolean!) {
                  createPost(content: ${'$'}content, isPrivate: ${'$'}isPrivate) { $postFields }
                }
                """.trimIndent()
            SimpleGraphQl.callAuthed(gql, vars)
        } else {
            val gql = """
                    mutation CreatePost(${'$'}content: String!, ${'$'}media: [Upload], ${'$'}isPrivate: Boolean!) {
                      createPost(content: ${'$'}content, media: ${'$'}media, isPrivate: ${'$'}isPrivate) { $postFields }
                    }
                """.trimIndent()
            // Files are uploaded into the media list variable; content and isPrivate travel as
            // ordinary variables.
            SimpleGraphQl.uploadFiles(gql, "media", mediaFiles, vars, null)
        }
        // Both branches return the same postFields shape, so parsePost handles either.
        return parsePost(data.getJSONObject("createPost"))
    }

    /**
     * Deletes a post; an absent or null result counts as success, and only an explicit false
     * returns false.
     */
    fun deletePost(postId: String): Boolean {
        val vars = JSONObject().put("postId", postId)
        val gql = "mutation DeletePost(\$postId: ID!) {\n  deletePost(postId: \$postId)\n}"
        return SimpleGraphQl.callAuthed(gql, vars).optBoolean("deletePost", true)
    }

    /**
     * Reposts a post; a missing comment is sent as explicit JSON null and the new post is
     * returned.
     */
    fun sharePost(postId: String, comment: String? = null): Post {
        val vars = JSONObject().put("postId", postId).put("comment", comment ?: JSONObject.NULL)
        val gql = """
            mutation SharePost(${'$'}postId: ID!, ${'$'}comment: String) {
              sharePost(postId: ${'$'}postId, comment: ${'$'}comment) {
                $postFields
              }
            }
            """.trimIndent()
        return parsePost(SimpleGraphQl.callAuthed(gql, vars).getJSONObject("sharePost"))
    }

    /** ⚠️ Серверное поле likeCount (в постах у лайков — likesCount, здесь именно likeCount). */
    fun togglePostMediaLike(postMediaId: String): Pair<Boolean, Int> {
        // The server decides the new like state from the current one.
        val vars = JSONObject().put("postMediaId", postMediaId)
        val gql = """
            mutation TogglePostMediaLike(${'$'}postMediaId: ID!) {
              togglePostMediaLike(postMediaId: ${'$'}postMediaId) {
                liked likeCount
              }
            }
        """.trimIndent()
        // getJSONObject throws if the mutation returns null.
        val r = SimpleGraphQl.callAuthed(gql, vars).getJSONObject("togglePostMediaLike")
        // Reads liked and likeCount, unlike post likes, which use viewerHasLiked and likesCount;
        // missing fields give (false, 0).
        return r.optBoolean("liked", false) to r.optInt("likeCount", 0)
    }

    /** Комментарии под медиа: parentId тут нет (плоский список). */
    fun getPostMediaComments(postMediaId: String, limit: Int = 50): List<CommentItem> {
        // The limit caps how many media comments come back.
        val vars = JSONObject().put("postMediaId", postMediaId).put("limit", limit)
        val gql = """
            query PostMediaComments(${'$'}postMediaId: ID!, ${'$'}limit: Int) {
              postMediaComments(postMediaId: ${'$'}postMediaId, limit: ${'$'}limit) {
                id content createdAt
                author { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        // Missing result yields an empty list instead of an error.
        val arr = SimpleGraphQl.callAuthed(gql, vars).optJSONArray("postMediaComments") ?: return emptyList()
        // Only id, content, createdAt and author are filled; the other CommentItem properties keep
        // their constructor defaults.
        return (0 until arr.length()).mapNotNull { i ->
            val c = arr.optJSONObject(i) ?: return@mapNotNull null
            CommentItem(
                id = c.optString("id"),
                content = c.optString("content"),
                createdAt = c.optString("createdAt").ifBlank { null },
                author = parseAuthor(c.optJSONObject("author"))
            )
        }
    }

    /**
     * Adds a comment under one media item of a post.
     */
    fun addPostMediaComment(postMediaId: String, content: String): CommentItem {
        val vars = JSONObject().put("postMediaId", postMediaId).put("content", content)
        val gql = """
            mutation AddPostMediaComment(${'$'}postMediaId: ID!, ${'$'}content: String!) {
              addPostMediaComment(postMediaId: ${'$'}postMediaId, content: ${'$'}content) {
                id content createdAt
                author { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        val c = SimpleGraphQl.callAuthed(gql, vars).getJSONObject("addPostMediaComment")
        // Positional arguments rely on CommentItem's parameter order: id, content, createdAt,
        // author.
        return CommentItem(c.optString("id"), c.optString("content"),
            c.optString("createdAt").ifBlank { null }, parseAuthor(c.optJSONObject("author")))
    }

    /** Репост медиа. */
    fun sharePostMedia(postMediaId: String, comment: String? = null): Post {
        // A missing comment is sent as explicit JSON null; the result is a new post parsed with
        // parsePost.
        val vars = JSONObject().put("postMediaId", postMediaId).put("comment", comment ?: JSONObject.NULL)
        val gql = """
            mutation SharePostMedia(${'$'}postMediaId: ID!, ${'$'}comment: String) {
              sharePostMedia(postMediaId: ${'$'}postMediaId, comment: ${'$'}comment) {
                $postFields
              }
            }
            """.trimIndent()
        return parsePost(SimpleGraphQl.callAuthed(gql, vars).getJSONObject("sharePostMedia"))
    }

    // ============ ПОЛЬЗОВАТЕЛИ ============

    /** Профиль пользователя по id. */
    fun getUser(userId: String): User {
        // Looks up any user by id.
        val vars = JSONObject().put("id", userId)
        val gql = """
            query User(${'$'}id: ID!) {
              user(id: ${'$'}id) {
                id firstName lastName email phone profileType profilePhoto
              }
            }
            """.trimIndent()
        // email and phone are selected, but profileCompleted is not, so parseUser reports true.
        return parseUser(SimpleGraphQl.callAuthed(gql, vars).getJSONObject("user"))
    }

    /** Посты конкретного пользователя (User.posts). */
    fun getUserPosts(userId: String, page: Int = 1, limit: Int = 20): List<Post> {
        // The user id goes in as id; page and limit page through that user's posts.
        val vars = JSONObject().put("id", userId).put("page", page).put("limit", limit)
        val gql = """
            query UserPosts(${'$'}id: ID!, ${'$'}page: Int, ${'$'}limit: Int) {
              user(id: ${'$'}id) {
                posts(page: ${'$'}page, limit: ${'$'}limit) {
                  $postFields
                }
              }
            }
            """.trimIndent()
        // getJSONObject throws when the user is null; a missing posts array gives an empty list.
        val arr = SimpleGraphQl.callAuthed(gql, vars).getJSONObject("user").optJSONArray("posts") ?: return emptyList()
        return (0 until arr.length()).map { parsePost(arr.getJSONObject(it)) }
    }

    /**
     * Builds a MusicTrack; blank strings become null and playCount defaults to zero.
     */
    private fun parseMusicTrack(o: JSONObject): MusicTrack {
        // optDouble gives NaN for a missing or non-numeric value; NaN, zero and negative durations
        // all become null, so 0.0 means unknown.
        val duration = o.optDouble("duration").takeIf { !it.isNaN() && it > 0 }
        return MusicTrack(
            id = o.optString("id"),
            title = o.optString("title").takeIf { it.isNotBlank() },
            artist = jsonString(o, "artist"),
            fileName = o.optString("fileName").takeIf { it.isNotBlank() },
            filePath = o.optString("filePath").takeIf { it.isNotBlank() },
            mimeType = o.optString("mimeType").takeIf { it.isNotBlank() },
            duration = duration,
            poster = jsonString(o, "poster"),
            ownerId = o.optString("ownerId").takeIf { it.isNotBlank() },
            playCount = o.optInt("playCount", 0),
            formattedTitle = jsonString(o, "formattedTitle"),
            createdAt = o.optString("createdAt").takeIf { it.isNotBlank() }
        )
    }

    /**
     * Все аудио одного пользователя (`userMusic(userId:)`).
     */
    fun getUserMusic(userId: String): List<MusicTrack> {
        // Lists every track of one user with the same fields uploadMusic asks for.
        val query = """
            query GetUserMusic(${'$'}userId: ID!) {
              userMusic(userId: ${'$'}userId) {
                id title artist fileName filePath mimeType duration poster
                ownerId playCount formattedTitle createdAt
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(query, JSONObject().put("userId", userId))
        // A missing array yields an empty list.
        val arr = data.optJSONArray("userMusic") ?: return emptyList()
        // buildList keeps server order and skips non-object entries.
        return buildList {
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { add(parseMusicTrack(it)) }
            }
        }
    }

    /** Загрузка одной аудио-дорожки (multipart → GraphQL uploadMusic). */
    fun uploadMusic(
        mime: String,
        file: File,
        title: String? = null,
        artist: String? = null
    ): MusicTrack {
        // Upload mutation whose reply wraps success, message and the stored track.
        val query = """
            mutation UploadMusic(${'$'}file: Upload!, ${'$'}input: CreateMusicInput) {
              uploadMusic(file: ${'$'}file, input: ${'$'}input) {
                success
                message
                music {
                  id title artist fileName filePath mimeType duration poster
                  ownerId playCount formattedTitle createdAt
                }
              }
            }
        """.trimIndent()
        // Only non-blank title and artist are added, so with neither the input is sent as an empty
        // object.
        val input = JSONObject()
        if (!title.isNullOrBlank()) input.put("title", title)
        if (!artist.isNullOrBlank()) input.put("artist", artist)
        // The file fills the file Upload variable; the trailing null is the bearer token argument.
        val data = SimpleGraphQl.uploadSingle(
            query,
            "file",
            mime,
            file,
            JSONObject().put("input", input),
            null
        )
        val wrapper = data.getJSONObject("uploadMusic")
        // A false or missing success throws IllegalStateException, unlike story calls, which throw
        // RuntimeException.
        if (!wrapper.optBoolean("success", false)) {
            throw IllegalStateException(wrapper.optString("message").ifBlank { "Не удалось загрузить музыку" })
        }
        // getJSONObject throws if success is true but music is missing.
        return parseMusicTrack(wrapper.getJSONObject("music"))
    }

    /** Удалить свою аудио-дорожку. */
    fun deleteMusic(id: String): Boolean {
        // Deletes one track by id; the reply carries success and message.
        val query = """
            mutation DeleteMusic(${'$'}id: ID!) {
              deleteMusic(id: ${'$'}id) {
                success
                message
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(query, JSONObject().put("id", id))
        val obj = data.getJSONObject("deleteMusic")
        // Failure throws with the server message or a fixed fallback text; the true return only
        // confirms success.
        if (!obj.optBoolean("success", false)) {
            throw IllegalStateException(obj.optString("message").ifBlank { "Не удалось удалить" })
        }
        return true
    }

    /**
     * Переключает лайк поста через GraphQL-мутацию `toggleLike`.
     *
     * Возвращает пару (likedNow, likesCount).
     *
     * Токен опционален — если его нет, используется авторизованный вызов.
     */
    fun toggleLike(token: String? = null, postId: String): Pair<Boolean, Int> {
        // The mutation returns the toggled post's like state nested under post.
        val query = """
            mutation ToggleLike(${'$'}postId: ID!) {
              toggleLike(postId: ${'$'}postId) {
                id
                post { id likesCount viewerHasLiked }
              }
            }
        """.trimIndent()
        // The token parameter comes first and has a default, so callers must pass postId by name
        // or give both arguments.
        val vars = JSONObject().put("postId", postId)
        // Same token choice as getFeed: explicit token to GQL_URL, otherwise the current session.
        val data = if (token != null) {
            SimpleGraphQl.call(GQL_URL, query, vars, token)
        } else {
            SimpleGraphQl.callAuthed(query, vars)
        }
        // isNull is true for both a missing key and JSON null, so either case takes this fallback.
        if (data.isNull("toggleLike")) {
            // Мутация не вернула результат — отдаём текущее число лайков поста.
            return runCatching { getPost(postId) }.getOrNull().let {
                val count = it?.likesCount ?: 0
                // Always reports not liked, with the post's current count or 0 when the refetch
                // failed.
                false to count
            }
        }
        // Reached only when toggleLike is present.
        val toggleLike = data.getJSONObject("toggleLike")
        val postObj = toggleLike.optJSONObject("post")
        // If post or its viewerHasLiked is missing, the toggle is assumed to have produced a like.
        val liked = postObj?.optBoolean("viewerHasLiked", true) ?: true
        // A missing count gives 0.
        val count = postObj?.optInt("likesCount", 0) ?: 0
        return liked to count
    }

    /** Список новостей портала (публичные). */
    fun getNews(limit: Int = 20, offset: Int = 0): List<NewsItem> {
        // The PUBLIC visibility is fixed inside the query text, so callers cannot request other
        // news here.
        val query = """
            query NewsList(${'$'}limit: Int, ${'$'}offset: Int) {
              newsList(limit: ${'$'}limit, offset: ${'$'}offset, visibility: "PUBLIC") {
                id title lead imageUrl publishDate authorName slug
              }
            }
        """.trimIndent()
        // Sent with a null token, so the list loads without a session.
        val data = SimpleGraphQl.call(
            GQL_URL,
            query,
            JSONObject().put("limit", limit).put("offset", offset),
            null
        )
        // getJSONArray throws when newsList is missing or null.
        val arr = data.getJSONArray("newsList")
        return buildList {
            for (i in 0 until arr.length()) {
                // Each entry must be an object; body stays null in list items and is filled only
                // by getNewsById.
                val o = arr.getJSONObject(i)
                add(NewsItem(
                    id = o.optString("id"),
                    title = o.optString("title"),
                    lead = jsonString(o, "lead"),
                    body = null,
                    imageUrl = resolveUrl(jsonString(o, "imageUrl")),
                    publishDate = jsonString(o, "publishDate"),
                    authorName = jsonString(o, "authorName"),
                    slug = jsonString(o, "slug")
                ))
            }
        }
    }

    /** Полностью новость (по id) для детального просмотра. */
    fun getNewsById(id: String): NewsItem {
        // The news id is declared String!, not ID!.
        val query = """
            query News(${'$'}id: String!) {
              news(id: ${'$'}id) {
                id title lead body imageUrl publishDate authorName slug
              }
            }
        """.trimIndent()
        // Also sent with a null token, like getNews.
        val data = SimpleGraphQl.call(
            GQL_URL,
            query,
            JSONObject().put("id", id),
            null
        )
        // A null news result throws here.
        val o = data.getJSONObject("news")
        return NewsItem(
            id = o.optString("id"),
            title = o.optString("title"),
            lead = jsonString(o, "lead"),
            body = jsonString(o, "body"),
            imageUrl = resolveUrl(jsonString(o, "imageUrl")),
            publishDate = jsonString(o, "publishDate"),
            authorName = jsonString(o, "authorName"),
            slug = jsonString(o, "slug")
        )
    }

    /** Уведомления текущего пользователя. */
    fun getNotifications(limit: Int = 30, offset: Int = 0): List<AppNotification> {
        // Reads notifications with sender name parts and group title.
        val query = """
            query Notifications(${'$'}limit: Int, ${'$'}offset: Int) {
              notifications(limit: ${'$'}limit, offset: ${'$'}offset) {
                id title message type isRead createdAt
                fromUser { firstName lastName }
                group { title }
              }
            }
        """.trimIndent()
        // limit and offset page the list; defaults 30 and 0.
        val data = SimpleGraphQl.callAuthed(query, JSONObject().put("limit", limit).put("offset", offset))
        // A missing array yields an empty list.
        val arr = data.optJSONArray("notifications") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                // getJSONObject throws on a non-object entry.
                val o = arr.getJSONObject(i)
                val from = o.optJSONObject("fromUser")
                // Joins first and last name with a space and trims; "A" plus "" gives "A", and two
                // empty names give null.
                val fromName = from?.let { (it.optString("firstName") + " " + it.optString("lastName")).trim().ifBlank { null } }
                add(AppNotification(
                    id = o.optString("id"),
                    title = jsonString(o, "title"),
                    message = jsonString(o, "message"),
                    type = jsonString(o, "type"),
                    isRead = o.optBoolean("isRead", false),
                    createdAt = jsonString(o, "createdAt"),
                    fromUserName = fromName,
                    groupTitle = o.optJSONObject("group")?.optString("title")?.takeIf { it.isNotBlank() }
                ))
            }
        }
    }

    /**
     * Anonymous query; a missing or null count gives 0.
     */
    fun unreadNotificationsCount(): Int {
        val data = SimpleGraphQl.callAuthed("query { unreadNotificationsCount }")
        return data.optInt("unreadNotificationsCount", 0)
    }

    /**
     * Maps each unread key to its count, keeping server order; keys with no unread items are left
     * out.
     */
    fun unreadCountsForUser(userId: String): Map<String, Int> {
        val query = """
            query UnreadCounts(${'$'}userId: ID!) {
              unreadCountsForUser(userId: ${'$'}userId) {
                key
                unreadCount
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(query, JSONObject().put("userId", userId))
        val arr = data.optJSONArray("unreadCountsForUser") ?: return emptyMap()
        // LinkedHashMap keeps the order in which the server listed the keys.
        val out = LinkedHashMap<String, Int>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries that are not objects or have a blank key are skipped.
            val key = o.optString("key").takeIf { it.isNotBlank() } ?: continue
            val count = o.optInt("unreadCount", 0)
            // Zero and negative counts are dropped, so a missing key means nothing unread.
            if (count > 0) out[key] = count
        }
        return out
    }

    /**
     * Returns the server's boolean; a missing result counts as false.
     */
    fun markNotificationAsRead(id: String): Boolean {
        val data = SimpleGraphQl.callAuthed(
            "mutation(${'$'}id: ID!) { markNotificationAsRead(id: ${'$'}id) }",
            JSONObject().put("id", id)
        )
        // An absent or null result gives false.
        return data.optBoolean("markNotificationAsRead", false)
    }

    /**
     * Marks every notification read; false when the result is missing.
     */
    fun markAllNotificationsAsRead(): Boolean {
        val data = SimpleGraphQl.callAuthed("mutation { markAllNotificationsAsRead }")
        return data.optBoolean("markAllNotificationsAsRead", false)
    }

    /**
     * Heartbeat-мутация `ping`. Возвращает true, если бэк ответил успехом,
     * иначе false.
     */
    fun ping(): Boolean {
        // Anonymous heartbeat mutation.
        val data = SimpleGraphQl.callAuthed("mutation { ping { success message } }")
        // A missing ping object counts as failure.
        val obj = data.optJSONObject("ping") ?: return false
        return obj.optBoolean("success", false)
    }

    /**
     * Публичные поля профиля для presence-индикатора: фото и lastSeen.
     */
    fun getUserPresence(userId: String): UserPresence? {
        // A blank id returns null without any request.
        if (userId.isBlank()) return null
        val query = """
            query UserPresence(${'$'}id: ID!) {
              user(id: ${'$'}id) { id firstName lastName profilePhoto lastSeen }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(query, JSONObject().put("id", userId))
        // A missing or null user gives null instead of throwing.
        val o = data.optJSONObject("user") ?: return null
        return UserPresence(
            id = o.optString("id"),
            firstName = o.optString("firstName"),
            lastName = o.optString("lastName"),
            profilePhoto = resolveUrl(jsonString(o, "profilePhoto")),
            lastSeen = jsonString(o, "lastSeen")
        )
    }

    /**
     * Returns ids of online users; blank entries are skipped and duplicates collapse in the set.
     */
    fun getOnlineUsersList(): Set<String> {
        val data = SimpleGraphQl.callAuthed("""query { onlineUsersList }""")
        // A missing list gives an empty set.
        val arr = data.optJSONArray("onlineUsersList") ?: return emptySet()
        val out = mutableSetOf<String>()
        for (i in 0 until arr.length()) {
            val id = arr.optString(i).orEmpty()
            if (id.isNotBlank()) out.add(id)
        }
        return out
    }

    /**
     * Friend parser; a missing region or blank region name leaves regionName null.
     */
    private fun parseFriendUser(obj: JSONObject?): FriendUser? {
        if (obj == null) return null
        return FriendUser(
            id = obj.optString("id").orEmpty(),
            firstName = obj.optString("firstName").orEmpty(),
            lastName = obj.optString("lastName").orEmpty(),
            profilePhoto = resolveUrl(jsonString(obj, "profilePhoto")),
            profileType = jsonString(obj, "profileType"),
            lastSeen = jsonString(obj, "lastSeen"),
            regionName = obj.optJSONObject("region")
                ?.optString("name")
                ?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * Incoming requests read fromUser and outgoing ones read toUser; a request without that user
     * object is dropped.
     */
    private fun parseFriendRequest(obj: JSONObject, fromIncoming: Boolean): FriendRequestItem? {
        val user = parseFriendUser(obj.optJSONObject(if (fromIncoming) "fromUser" else "toUser")) ?: return null
        return FriendRequestItem(
            id = obj.optString("id").orEmpty(),
            status = obj.optString("status").takeIf { it.isNotBlank() },
            createdAt = obj.optString("createdAt").takeIf { it.isNotBlank() },
            user = user
        )
    }

    /**
     * Loads friends, incoming and outgoing requests and online ids in one request with four root
     * fields.
     */
    fun getContactsBundle(): ContactsBundle {
        val data = SimpleGraphQl.callAuthed("""
            query ContactsPage {
              myFriends {
                id firstName lastName profilePhoto profileType lastSeen
                region { id name }
              }
              incomingFriendRequests {
                id createdAt status
                fromUser { id firstName lastName profilePhoto profileType lastSeen region { name } }
              }
              outgoingFriendRequests {
                id createdAt status
                toUser { id firstName lastName profilePhoto profileType lastSeen region { name } }
              }
              onlineUsersList
            }
        """.trimIndent())

        // Each missing root list becomes an empty JSONArray so the parsing below needs no null
        // checks.
        val friendsArr = data.optJSONArray("myFriends") ?: JSONArray()
        val incomingArr = data.optJSONArray("incomingFriendRequests") ?: JSONArray()
        val outgoingArr = data.optJSONArray("outgoingFriendRequests") ?: JSONArray()
        val onlineArr = data.optJSONArray("onlineUsersList") ?: JSONArray()

        // Friend entries that are not objects are dropped.
        val friends = (0 until friendsArr.length()).mapNotNull { i ->
            parseFriendUser(friendsArr.optJSONObject(i))
        }

        // Request entries are read with getJSONObject, so a non-object entry throws instead of
        // being skipped.
        val incoming = (0 until incomingArr.length()).mapNotNull { i ->
            parseFriendRequest(incomingArr.getJSONObject(i), fromIncoming = true)
        }

        val outgoing = (0 until outgoingArr.length()).mapNotNull { i ->
            parseFriendRequest(outgoingArr.getJSONObject(i), fromIncoming = false)
        }

        // Same blank filtering and deduplication as getOnlineUsersList.
        val online = mutableSetOf<String>()
        for (i in 0 until onlineArr.length()) {
            val id = onlineArr.optString(i).orEmpty()
            if (id.isNotBlank()) online.add(id)
        }

        return ContactsBundle(friends, incoming, outgoing, online)
    }

    /**
     * Cheaper variant that only collects ids: friends, senders of incoming requests, and targets
     * of outgoing requests.
     */
    fun getFriendRelationIds(): FriendRelationIds {
        val data = SimpleGraphQl.callAuthed("""
            query MyFriendsSimple {
              myFriends { id }
              incomingFriendRequests { id fromUser { id } }
              outgoingFriendRequests { id toUser { id } }
            }
        """.trimIndent())
        val friends = data.optJSONArray("myFriends") ?: JSONArray()
        val incoming = data.optJSONArray("incomingFriendRequests") ?: JSONArray()
        val outgoing = data.optJSONArray("outgoingFriendRequests") ?: JSONArray()

        // Entries without an object or with a blank id are skipped at every step of the chain.
        val friendIds = (0 until friends.length()).mapNotNull { i ->
            friends.optJSONObject(i)?.optString("id")?.takeIf { it.isNotBlank() }
        }.toSet()

        val incomingIds = (0 until incoming.length()).mapNotNull { i ->
            incoming.optJSONObject(i)?.optJSONObject("fromUser")?.optString("id")?.takeIf { it.isNotBlank() }
        }.toSet()

        val outgoingIds = (0 until outgoing.length()).mapNotNull { i ->
            outgoing.optJSONObject(i)?.optJSONObject("toUser")?.optString("id")?.takeIf { it.isNotBlank() }
        }.toSet()

        // Sets remove duplicate ids from repeated requests.
        return FriendRelationIds(friendIds, incomingIds, outgoingIds)
    }

    /**
     * Searches users by splitting the query into name parts.
     */
    fun searchUsers(query: String, limit: Int = 30): List<SearchUserItem> {
        val q = query.trim()
        // A blank query returns an empty list without a request.
        if (q.isBlank()) return emptyList()

        // Words map in order to firstName, lastName and patronymic; "A B C D" gives A, B and C,
        // and D is ignored.
        val parts = q.split(Regex("\\s+")).filter { it.isNotBlank() }
        val fullName = JSONObject().apply {
            // Missing parts are sent as empty strings instead of being left out.
            put("firstName", parts.getOrNull(0).orEmpty())
            put("lastName", parts.getOrNull(1).orEmpty())
            put("patronymic", parts.getOrNull(2).orEmpty())
        }

        val filter = JSONObject().apply {
            put("fullName", fullName)
            put("limit", limit)
        }

        val data = SimpleGraphQl.callAuthed("""
            query SearchUsers(${'$'}filter: UserFilterInput!) {
              searchUsers(filter: ${'$'}filter) {
                id firstName lastName patronymic profilePhoto
                profileType lastSeen messagePrivacy
                region { id name }
              }
            }
        """.trimIndent(), JSONObject().put("filter", filter))

        // A missing array yields an empty list; non-object entries are skipped.
        val arr = data.optJSONArray("searchUsers") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val obj = arr.optJSONObject(i) ?: return@mapNotNull null
            SearchUserItem(
                id = obj.optString("id").orEmpty(),
                firstName = obj.optString("firstName").orEmpty(),
                lastName = obj.optString("lastName").orEmpty(),
                patronymic = jsonString(obj, "patronymic"),
                profilePhoto = resolveUrl(jsonString(obj, "profilePhoto")),
                profileType = jsonString(obj, "profileType"),
                lastSeen = jsonString(obj, "lastSeen"),
                messagePrivacy = jsonString(obj, "messagePrivacy"),
                regionName = obj.optJSONObject("region")?.optString("name")?.takeIf { it.isNotBlank() }
            )
        }
    }

    /**
     * Success means the reply holds a request object; a null result returns false.
     */
    fun sendFriendRequest(toUserId: String): Boolean {
        val data = SimpleGraphQl.callAuthed("""
            mutation SendFriendRequest(${'$'}toUserId: ID!) {
              sendFriendRequest(toUserId: ${'$'}toUserId) { id status }
            }
        """.trimIndent(), JSONObject().put("toUserId", toUserId))
        return data.optJSONObject("sendFriendRequest") != null
    }

    /**
     * True when the accepted request object comes back.
     */
    fun acceptFriendRequest(requestId: String): Boolean {
        val data = SimpleGraphQl.callAuthed("""
            mutation AcceptFriendRequest(${'$'}requestId: ID!) {
              acceptFriendRequest(requestId: ${'$'}requestId) { id status }
            }
        """.trimIndent(), JSONObject().put("requestId", requestId))
        return data.optJSONObject("acceptFriendRequest") != null
    }

    /**
     * True when the rejected request object comes back.
     */
    fun rejectFriendRequest(requestId: String): Boolean {
        val data = SimpleGraphQl.callAuthed("""
            mutation RejectFriendRequest(${'$'}requestId: ID!) {
              rejectFriendRequest(requestId: ${'$'}requestId) { id status }
            }
        """.trimIndent(), JSONObject().put("requestId", requestId))
        return data.optJSONObject("rejectFriendRequest") != null
    }

    /**
     * Declares JSONException for Java callers; Kotlin itself does not check it.
     */
    @Throws(JSONException::class)
    fun markConversationAsRead(conversationId: String): Boolean {
        // A blank id returns false without a request.
        if (conversationId.isBlank()) return false
        val data = SimpleGraphQl.callAuthed("""
            mutation(${'$'}conversationId: ID!) { markConversationAsRead(conversationId: ${'$'}conversationId) }
        """.trimIndent(), JSONObject().put("conversationId", conversationId))
        // Missing result gives false.
        return data.optBoolean("markConversationAsRead", false)
    }

    /**
     * Sends a typing signal; the reply is not read.
     */
    fun sendTyping(conversationId: String, toUserId: String?, isTyping: Boolean) {
        val vars = JSONObject()
            .put("conversationId", conversationId)
            .put("isTyping", isTyping)
        // A blank recipient is left out, so only the conversation id identifies the target.
        if (!toUserId.isNullOrBlank()) vars.put("toUserId", toUserId)
        SimpleGraphQl.callAuthed(
            """
            mutation SendTyping(${"$"}conversationId: ID, ${"$"}toUserId: ID, ${"$"}isTyping: Boolean!) {
              sendTyping(conversationId: ${"$"}conversationId, toUserId: ${"$"}toUserId, isTyping: ${"$"}isTyping)
            }
            """.trimIndent(),
            vars
        )
    }

    /**
     * Group-chat typing signal; chatId is a String! here, not an ID.
     */
    fun sendChatTyping(chatId: String, isTyping: Boolean) {
        SimpleGraphQl.callAuthed(
            """
            mutation SendChatTyping(${"$"}chatId: String!, ${"$"}isTyping: Boolean!) {
              sendChatTyping(chatId: ${"$"}chatId, isTyping: ${"$"}isTyping)
            }
            """.trimIndent(),
            JSONObject().put("chatId", chatId).put("isTyping", isTyping)
        )
    }

    // ── Read receipts ──
    fun markMessagesAsRead(messageIds: List<String>): Boolean {
        // An empty list is treated as already done and no request is sent.
        if (messageIds.isEmpty()) return true
        // Ids go out in list order as a JSON array for the [ID!]! variable.
        val arr = JSONArray().apply { messageIds.forEach { put(it) } }
        val data = SimpleGraphQl.callAuthed("""mutation(${"$"}messageIds: [ID!]!) { markMessagesAsRead(messageIds: ${"$"}messageIds) }""",
            JSONObject().put("messageIds", arr))
        // Missing result gives false.
        return data.optBoolean("markMessagesAsRead", false)
    }

    // ── Device tokens ──
    fun registerDeviceToken(platform: String, token: String): Boolean {
        // platform and token are passed through as given.
        val vars = JSONObject().put("platform", platform).put("token", token)
        val data = SimpleGraphQl.callAuthed(
            """
            mutation RegisterDevice(${"$"}platform: String!, ${"$"}token: String!) {
              registerDeviceToken(platform: ${"$"}platform, token: ${"$"}token)
            }
            """.trimIndent(), vars)
        // Missing result gives false.
        return data.optBoolean("registerDeviceToken", false)
    }

    /**
     * Removes a stored device token; false when the result is missing.
     */
    fun unregisterDeviceToken(token: String): Boolean {
        val data = SimpleGraphQl.callAuthed(
            """mutation(${"$"}token: String!) { unregisterDeviceToken(token: ${"$"}token) }""",
            JSONObject().put("token", token))
        return data.optBoolean("unregisterDeviceToken", false)
    }

    // ── Calls ──
    fun rejectCall(toUserId: String): Boolean {
        // Rejects an incoming call from the given user.
        val data = SimpleGraphQl.callAuthed(
            """
            mutation RejectCall(${"$"}toUserId: ID!) {
              rejectCall(toUserId: ${"$"}toUserId)
            }
            """.trimIndent(),
            JSONObject().put("toUserId", toUserId))
        // Missing result gives false.
        return data.optBoolean("rejectCall", false)
    }

    /**
     * Ends a call with the given user; false when the result is missing.
     */
    fun endCall(toUserId: String): Boolean {
        val data = SimpleGraphQl.callAuthed(
            """
            mutation EndCall(${"$"}toUserId: ID!) {
              endCall(toUserId: ${"$"}toUserId)
            }
            """.trimIndent(),
            JSONObject().put("toUserId", toUserId))
        return data.optBoolean("endCall", false)
    }

    /** Список диалогов (ЛС) с последним сообщением. */
    fun getDialogs(userId: String, limit: Int = 50): List<ChatListItem> {
        // userId is the account whose dialogs are listed.
        val vars = JSONObject().put("userId", userId).put("limit", limit)
        // A missing array yields an empty list.
        val arr = SimpleGraphQl.callAuthed(
            """
            query Dialogs(${"$"}userId: ID!, ${"$"}limit: Int) {
              getDialogsWithLastMessages(userId: ${"$"}userId, limit: ${"$"}limit) {
                friendId
                friend { id firstName lastName profilePhoto lastSeen }
                lastMessage { id content iv authTag messageType createdAt senderId }
              }
            }
            """.trimIndent(),
            vars
        ).optJSONArray("getDialogsWithLastMessages") ?: return emptyList()

        // getJSONObject throws on a non-object entry.
        return (0 until arr.length()).map { i ->
            val d = arr.getJSONObject(i)
            val friend = d.optJSONObject("friend")
            val lm = d.optJSONObject("lastMessage")
            // A missing friend object gives a fixed title; a friend with empty names is replaced
            // by the same title further down.
            val name = when {
                friend != null -> (friend.optString("firstName") + " " + friend.optString("lastName")).trim()
                else -> "Диалог"
            }
            // A null lastMessage makes every equals test false, so such a dialog reaches the else
            // branch with null content.
            val preview: String? = when {
                lm?.optString("messageType").equals("voice", true) -> "🎤 Голосовое"
                lm?.optString("messageType").equals("sticker", true) -> "Стикер"
                // Call content is decoded with empty iv and authTag, so it takes the no-crypto
                // path; blank content falls back to a fixed label.
                lm?.optString("messageType").equals("call", true) -> "📞 " + (decodeMessageContent(lm?.optString("content"), "", "").first ?: "Звонок")
                else -> {
                    // Ordinary messages use their crypto fields; an undecryptable message shows
                    // the fixed failure text from decodeMessageContent.
                    val decoded = decodeMessageContent(lm?.optString("content"), lm?.optString("iv"), lm?.optString("authTag")).first
                    // Decoded text that StickerContent.extractUrl recognises is shown as a sticker
                    // label instead of raw text.
                    if (StickerContent.extractUrl(decoded) != null) "Стикер" else decoded
                }
            }
            // Direct dialog ids are "dm:" plus the friend id; unreadCount is always 0 here.
            ChatListItem(
                id = "dm:" + d.optString("friendId"),
                title = name.ifBlank { "Диалог" },
                subtitle = preview,
                avatarUrl = resolveUrl(friend?.let { jsonString(it, "profilePhoto") }),
                lastMessageAt = lm?.optString("createdAt")?.takeIf { it.isNotBlank() },
                unreadCount = 0,
                kind = ChatKind.DIRECT,
                peerUserId = d.optString("friendId"),
                lastSeen = friend?.let { jsonString(it, "lastSeen") },
            )
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Message search
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Поиск сообщений по подстроке. Содержимое сообщений расшифровывается
     * на клиенте и дополнительно фильтруется локально, чтобы поле
     * `transcription` голосовых тоже матчилось.
     */
    fun searchMessages(query: String, myUserId: String, limit: Int = 40, offset: Int = 0): List<MessageSearchHit> {
        // The trimmed query is used both as the server filter and for the local match below.
        val q = query.trim()
        // An empty query returns an empty list without a request.
        if (q.isEmpty()) return emptyList()
        // limit and offset page through server results.
        val vars = JSONObject().put("query", q).put("limit", limit).put("offset", offset)
        // A missing searchMessages object yields an empty list.
        val page = SimpleGraphQl.callAuthed(
            """
            query SearchMessages(${"$"}query: String!, ${"$"}limit: Int, ${"$"}offset: Int) {
              searchMessages(query: ${"$"}query, limit: ${"$"}limit, offset: ${"$"}offset) {
                messages {
                  id content iv authTag transcription messageType createdAt
                  senderId receiverId chatId
                  sender { id firstName lastName profilePhoto }
                  receiver { id firstName lastName profilePhoto }
                }
              }
            }
            """.trimIndent(),
            vars
        ).optJSONObject("searchMessages") ?: return emptyList()
        // A missing messages array yields an empty list.
        val arr = page.optJSONArray("messages") ?: return emptyList()
        // Sized for the largest case; hits can only be removed below.
        val out = ArrayList<MessageSearchHit>(arr.length())
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped.
            val m = arr.optJSONObject(i) ?: continue
            // A non-null chatId marks a group message; otherwise the hit is placed in a direct
            // dialog.
            val chatId = jsonString(m, "chatId")
            val senderId = m.optString("senderId").takeIf { it.isNotBlank() }
            val receiverId = m.optString("receiverId").takeIf { it.isNotBlank() }
            val sender = m.optJSONObject("sender")
            val receiver = m.optJSONObject("receiver")

            val listId: String
            val kind: ChatKind
            val peerUserId: String?
            val title: String
            val avatarUrl: String?
            if (chatId != null) {
                // A group hit uses the chat id as its list id.
                listId = chatId
                kind = ChatKind.GROUP
                peerUserId = null
                // Group hits get a fixed title and no avatar, since the query does not select chat
                // details.
                title = "Группа"
                avatarUrl = null
            } else {
                // Собеседник — тот, кто не я.
                val peerSide = if (senderId != null && senderId != myUserId) sender
                               else if (receiverId != null && receiverId != myUserId) receiver
                               else sender ?: receiver
                // The peer is the side that is not myUserId; with senderId me and receiverId X,
                // the receiver object is used. A message to oneself takes sender, then receiver.
                val pid = peerSide?.optString("id")?.takeIf { it.isNotBlank() }
                    ?: listOfNotNull(senderId, receiverId).firstOrNull { it != myUserId }
                // A missing peer object gives a fixed title; empty names are replaced by it below.
                val name = peerSide?.let { (it.optString("firstName") + " " + it.optString("lastName")).trim() } ?: "Диалог"
                // Without any peer id the list id becomes "dm:unknown".
                listId = "dm:" + (pid ?: "unknown")
                kind = ChatKind.DIRECT
                peerUserId = pid
                title = name.ifBlank { "Диалог" }
                // A blank photo becomes null before resolveUrl.
                avatarUrl = resolveUrl(peerSide?.optString("profilePhoto")?.takeIf { it.isNotBlank() })
            }

            // Соберём «что искать/показать»: расшифровываем content и берём transcription.
            val mt = m.optString("messageType")
            // Blank transcription is treated as none.
            val transcription = m.optString("transcription").takeIf { it.isNotBlank() }
            // Content is decoded with its own iv and authTag, as in the dialog list.
            val (decoded, encrypted) = decodeMessageContent(m.optString("content"), m.optString("iv"), m.optString("authTag"))
            // Undecryptable messages are skipped instead of shown as failure text.
            if (encrypted) continue // не смогли расшифровать — пропустим
            // Branch order sets priority: a transcription that contains the query wins, then any
            // voice transcription, then call text, then decoded text.
            val snippet: String = when {
                // совпадение в транскрипции — показываем её
                !transcription.isNullOrBlank() && transcription.contains(q, true) -> "🎤 $transcription"
                // голос с транскрипцией
                mt.equals("voice", true) && !transcription.isNullOrBlank() -> "🎤 $transcription"
                // звонок: состояние
                mt.equals("call", true) -> "📞 " + (decoded ?: "Звонок")
                // continue inside when skips this message when nothing readable remains.
                decoded.isNullOrBlank() -> continue
                else -> decoded
            }
            // Joins snippet, transcription and decoded text so the query may match any of them.
            val haystack = listOfNotNull(snippet, transcription, decoded).joinToString(" ")
            // Local, case-insensitive filter; a server hit whose readable text does not contain
            // the query is dropped.
            if (!haystack.contains(q, ignoreCase = true)) continue
            // snippet.take(160) below caps the preview at 160 characters.
            out.add(
                MessageSearchHit(
                    messageId = m.optString("id"),
                    chatListId = listId,
                    kind = kind,
                    peerUserId = peerUserId,
                    chatId = chatId,
                    title = title,
                    avatarUrl = avatarUrl,
                    snippet = snippet.take(160),
                    createdAt = m.optString("createdAt").takeIf { it.isNotBlank() }
                )
            )
        }
        return out
    }

    /** Список чатов (группы). */
    fun getMyChats(limit: Int = 50): List<ChatListItem> {
        // limit caps how many group chats come back.
        val vars = JSONObject().put("limit", limit)
        // A missing array yields an empty list.
        val arr = SimpleGraphQl.callAuthed(
            """
            query MyChats(${"$"}limit: Int) {
              myChats(limit: ${"$"}limit) {
                id title description avatarUrl type lastMessageAt memberCount createdBy
                lastMessage { id content iv authTag messageType createdAt }
                settings {
                  allowSendMessages allowSendMedia allowAddMembers
                  allowEditMessages allowDeleteMessages
                }
              }
            }
            """.trimIndent(),
            vars
        ).optJSONArray("myChats") ?: return emptyList()

        // Each entry must be an object; getJSONObject throws otherwise.
        return (0 until arr.length()).map { i ->
            val c = arr.getJSONObject(i)
            val lm = c.optJSONObject("lastMessage")
            // Same preview rules as getDialogs plus a system case.
            val preview: String? = when {
                lm?.optString("messageType").equals("voice", true) -> "🎤 Голосовое"
                lm?.optString("messageType").equals("sticker", true) -> "Стикер"
                // System text is decoded without crypto; blank content falls back to a fixed
                // label.
                lm?.optString("messageType").equals("system", true) -> decodeMessageContent(lm?.optString("content"), "", "").first ?: "Системное"
                lm?.optString("messageType").equals("call", true) -> "📞 " + (decodeMessageContent(lm?.optString("content"), "", "").first ?: "Звонок")
                else -> {
                    val decoded = decodeMessageContent(lm?.optString("content"), lm?.optString("iv"), lm?.optString("authTag")).first
                    if (StickerContent.extractUrl(decoded) != null) "Стикер" else decoded
                }
            }
            // Group ids are used as they come, with no prefix; unreadCount is always 0.
            ChatListItem(
                id = c.optString("id"),
                title = c.optString("title").ifBlank { "Чат" },
                subtitle = preview,
                avatarUrl = resolveUrl(c.optString("avatarUrl").takeIf { it.isNotBlank() }),
                lastMessageAt = c.optString("lastMessageAt").takeIf { it.isNotBlank() }
                    ?: lm?.optString("createdAt")?.takeIf { it.isNotBlank() },
                unreadCount = 0,
                kind = ChatKind.GROUP,
                memberCount = c.optInt("memberCount", 0),
                createdBy = c.optString("createdBy").takeIf { it.isNotBlank() },
                description = c.optString("description").takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * Every flag defaults to true except allowDeleteMessages and silentMode, which default to
     * false.
     */
    private fun parseChatSettings(obj: JSONObject?): ChatSettingsInfo {
        if (obj == null) {
            // A missing settings object gives the ChatSettingsInfo constructor defaults.
            return ChatSettingsInfo()
        }
        return ChatSettingsInfo(
            allowSendMessages = obj.optBoolean("allowSendMessages", true),
            allowSendMedia = obj.optBoolean("allowSendMedia", true),
            allowSendPolls = obj.optBoolean("allowSendPolls", true),
            allowAddMembers = obj.optBoolean("allowAddMembers", true),
            allowEditMessages = obj.optBoolean("allowEditMessages", true),
            allowDeleteMessages = obj.optBoolean("allowDeleteMessages", false),
            silentMode = obj.optBoolean("silentMode", false),
            historyVisible = obj.optBoolean("historyVisible", true),
        )
    }

    /**
     * Member parser that accepts a userId field or only a nested user object.
     */
    private fun parseChatMember(obj: JSONObject?): ChatMemberInfo? {
        obj ?: return null
        val user = obj.optJSONObject("user")
        // userId может прийти только во вложенном объекте user
        val userId = obj.optString("userId").takeIf { it.isNotBlank() } ?: user?.optString("id").orEmpty()
        // A member without any user id is dropped.
        if (userId.isBlank()) return null
        // A blank member id falls back to the user id so every member still has an id.
        return ChatMemberInfo(
            id = obj.optString("id").ifBlank { userId },
            userId = userId,
            role = normalizeRole(obj.optString("role")),
            status = obj.optString("status").takeIf { it.isNotBlank() },
            firstName = user?.optString("firstName").orEmpty(),
            lastName = user?.optString("lastName").orEmpty(),
            profilePhoto = resolveUrl(user?.optString("profilePhoto")?.takeIf { it.isNotBlank() }),
        )
    }

    /**
     * Trims and uppercases, so " admin " gives ADMIN; null or any unknown role gives MEMBER.
     */
    private fun normalizeRole(raw: String?): ChatMemberRole =
        when (raw?.trim()?.uppercase()) {
            "ADMIN" -> ChatMemberRole.ADMIN
            "OWNER" -> ChatMemberRole.OWNER
            "MODERATOR" -> ChatMemberRole.MODERATOR
            else -> ChatMemberRole.MEMBER
        }

    /**
     * Loads one group chat with its settings; chat id is a String! here.
     */
    fun getGroupChat(chatId: String): GroupChatInfo {
        val q =
            """
            query Chat(${'$'}id: String!) {
              chat(id: ${'$'}id) {
                id title description avatarUrl createdBy memberCount
                settings {
                  allowSendMessages allowSendMedia allowSendPolls
                  allowAddMembers allowEditMessages allowDeleteMessages
                  silentMode historyVisible
                }
              }
            }
            """.trimIndent()
        // The chat id goes in as the id variable.
        val data = SimpleGraphQl.callAuthed(q, JSONObject().put("id", chatId))
        // A null chat throws here.
        val c = data.getJSONObject("chat")
        return GroupChatInfo(
            id = c.optString("id"),
            title = c.optString("title").ifBlank { "\u0427\u0430\u0442" },
            description = jsonString(c, "description"),
            avatarUrl = resolveUrl(c.optString("avatarUrl").takeIf { it.isNotBlank() }),
            createdBy = c.optString("createdBy").takeIf { it.isNotBlank() },
            memberCount = c.optInt("memberCount", 0),
            settings = parseChatSettings(c.optJSONObject("settings")),
        )
    }

    /**
     * Lists active members; the status filter is fixed in the query text.
     */
    fun getChatMembers(chatId: String, limit: Int = 100): List<ChatMemberInfo> {
        val q =
            """
            query ChatMembers(${'$'}chatId: String!, ${'$'}limit: Int) {
              chatMembers(chatId: ${'$'}chatId, limit: ${'$'}limit, status: "active") {
                id userId role status
                user { id firstName lastName profilePhoto }
              }
            }
            """.trimIndent()
        // limit defaults to 100.
        val data = SimpleGraphQl.callAuthed(q, JSONObject().put("chatId", chatId).put("limit", limit))
        val arr = data.optJSONArray("chatMembers") ?: return emptyList()
        // Members without a user id are dropped by parseChatMember.
        return (0 until arr.length()).mapNotNull { parseChatMember(arr.optJSONObject(it)) }
    }

    /**
     * Creates a group chat and returns it as a chat-list item.
     */
    fun createChat(title: String, memberIds: List<String>, description: String? = null): ChatListItem {
        val mutation =
            """
            mutation CreateChat(${'$'}input: CreateChatInput!) {
              createChat(input: ${'$'}input) {
                id title description avatarUrl memberCount createdBy
              }
            }
            """.trimIndent()
        // Title is trimmed and the type is fixed to "group"; memberIds go as a JSON array in their
        // given order.
        val input =
            JSONObject()
                .put("title", title.trim())
                .put("type", "group")
                .put("memberIds", JSONArray(memberIds))
        // A blank description is left out.
        if (!description.isNullOrBlank()) input.put("description", description.trim())
        val data = SimpleGraphQl.callAuthed(mutation, JSONObject().put("input", input))
        // A null createChat result throws here.
        val c = data.getJSONObject("createChat")
        // A blank returned title falls back to the title argument; the subtitle is a fixed text.
        return ChatListItem(
            id = c.optString("id"),
            title = c.optString("title").ifBlank { title },
            subtitle = "\u0413\u0440\u0443\u043f\u043f\u043e\u0432\u043e\u0439 \u0447\u0430\u0442",
            avatarUrl = resolveUrl(c.optString("avatarUrl").takeIf { it.isNotBlank() }),
            lastMessageAt = null,
            unreadCount = 0,
            kind = ChatKind.GROUP,
            memberCount = c.optInt("memberCount", memberIds.size + 1),
            createdBy = c.optString("createdBy").takeIf { it.isNotBlank() },
            description = c.optString("description").takeIf { it.isNotBlank() } ?: description,
        )
    }

    /**
     * Updates title and description; only non-null arguments are sent.
     */
    fun updateChat(chatId: String, title: String? = null, description: String? = null): GroupChatInfo {
        val mutation =
            """
            mutation UpdateChat(${'$'}chatId: String!, ${'$'}input: UpdateChatInput!) {
              updateChat(chatId: ${'$'}chatId, input: ${'$'}input) {
                id title description avatarUrl createdBy memberCount
                settings {
                  allowSendMessages allowSendMedia allowSendPolls
                  allowAddMembers allowEditMessages allowDeleteMessages
                  silentMode historyVisible
                }
              }
            }
            """.trimIndent()
        // Null leaves a field out of the input, while an empty string is sent as it is.
        val input =
            JSONObject().apply {
                if (title != null) put("title", title)
                if (description != null) put("description", description)
            }
        // The whole chat with settings comes back and is parsed like getGroupChat.
        val data = SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId).put("input", input))
        val c = data.getJSONObject("updateChat")
        // Unlike getGroupChat, a blank title is returned as it is, with no fallback.
        return GroupChatInfo(
            id = c.optString("id"),
            title = c.optString("title"),
            description = jsonString(c, "description"),
            avatarUrl = resolveUrl(c.optString("avatarUrl").takeIf { it.isNotBlank() }),
            createdBy = c.optString("createdBy").takeIf { it.isNotBlank() },
            memberCount = c.optInt("memberCount", 0),
            settings = parseChatSettings(c.optJSONObject("settings")),
        )
    }

    /**
     * Changes up to four chat flags; each null argument is left out of the settings input.
     */
    fun updateChatSettings(
        chatId: String,
        allowSendMessages: Boolean? = null,
        allowSendMedia: Boolean? = null,
        allowAddMembers: Boolean? = null,
        allowEditMessages: Boolean? = null,
    ): ChatSettingsInfo {
        val mutation =
            """
            mutation UpdateChatSettings(${'$'}chatId: String!, ${'$'}settings: ChatSettingsInput!) {
              updateChatSettings(chatId: ${'$'}chatId, settings: ${'$'}settings) {
                id
                settings {
                  allowSendMessages allowSendMedia allowSendPolls
                  allowAddMembers allowEditMessages allowDeleteMessages
                  silentMode historyVisible
                }
              }
            }
            """.trimIndent()
        // Only the four flags this method accepts can be set; the others keep their server values.
        val input =
            JSONObject().apply {
                if (allowSendMessages != null) put("allowSendMessages", allowSendMessages)
                if (allowSendMedia != null) put("allowSendMedia", allowSendMedia)
                if (allowAddMembers != null) put("allowAddMembers", allowAddMembers)
                if (allowEditMessages != null) put("allowEditMessages", allowEditMessages)
            }
        // Sends the partial settings object as the settings variable.
        val data = SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId).put("settings", input))
        // A missing result or settings object gives the parseChatSettings defaults.
        return parseChatSettings(data.optJSONObject("updateChatSettings")?.optJSONObject("settings"))
    }

    /**
     * Adds users and returns the member records the server creates.
     */
    fun addChatMembers(chatId: String, userIds: List<String>): List<ChatMemberInfo> {
        val mutation =
            """
            mutation AddChatMembers(${'$'}chatId: String!, ${'$'}userIds: [ID!]!) {
              addChatMembers(chatId: ${'$'}chatId, userIds: ${'$'}userIds) {
                id userId role status
                user { id firstName lastName profilePhoto }
              }
            }
            """.trimIndent()
        // User ids go as a JSON array.
        val data = SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId).put("userIds", JSONArray(userIds)))
        // A missing array yields an empty list.
        val arr = data.optJSONArray("addChatMembers") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { parseChatMember(arr.optJSONObject(it)) }
    }

    /**
     * Removes one member; false when the result is missing.
     */
    fun removeChatMember(chatId: String, userId: String): Boolean {
        val mutation =
            """
            mutation RemoveChatMember(${'$'}chatId: String!, ${'$'}userId: ID!) {
              removeChatMember(chatId: ${'$'}chatId, userId: ${'$'}userId)
            }
            """.trimIndent()
        val data = SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId).put("userId", userId))
        return data.optBoolean("removeChatMember", false)
    }

    /**
     * The current user leaves the chat; false when the result is missing.
     */
    fun leaveChat(chatId: String): Boolean {
        val mutation =
            """
            mutation LeaveChat(${'$'}chatId: String!) {
              leaveChat(chatId: ${'$'}chatId)
            }
            """.trimIndent()
        val data = SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId))
        return data.optBoolean("leaveChat", false)
    }

    /**
     * Promotes a member to admin; the reply is not read.
     */
    fun promoteChatAdmin(chatId: String, userId: String) {
        val mutation =
            """
            mutation PromoteChatAdmin(${'$'}chatId: String!, ${'$'}userId: String!) {
              promoteChatAdmin(chatId: ${'$'}chatId, userId: ${'$'}userId) { id userId }
            }
            """.trimIndent()
        SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId).put("userId", userId))
    }

    /**
     * Demotes an admin; the reply is not read.
     */
    fun demoteChatAdmin(chatId: String, userId: String) {
        val mutation =
            """
            mutation DemoteChatAdmin(${'$'}chatId: String!, ${'$'}userId: String!) {
              demoteChatAdmin(chatId: ${'$'}chatId, userId: ${'$'}userId) { id role }
            }
            """.trimIndent()
        SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId).put("userId", userId))
    }

    /**
     * Deletes the chat; false when the result is missing.
     */
    fun deleteChat(chatId: String): Boolean {
        val mutation =
            """
            mutation DeleteChat(${'$'}chatId: String!) {
              deleteChat(chatId: ${'$'}chatId)
            }
            """.trimIndent()
        val data = SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId))
        return data.optBoolean("deleteChat", false)
    }

    /** Часто используемые реакции-эмодзи. */
    fun getCommonReactionEmojis(): List<String> = commonReactionEmojis

    /**
     * История переписки между двумя пользователями (пагинация по [before]).
     */
    fun getMessagesBetweenUsers(
        userId1: String,
        userId2: String,
        limit: Int = 40,
        before: String? = null,
    ): Pair<List<ChatMessage>, String?> {
        // Fetches one page of a direct conversation plus the cursor for the next page.
        val query =
            """
            query Msgs(${"$"}userId1: ID!, ${"$"}userId2: ID!, ${"$"}limit: Int, ${"$"}before: String) {
              getMessagesBetweenUsers(userId1: ${"$"}userId1, userId2: ${"$"}userId2, limit: ${"$"}limit, before: ${"$"}before) {
                messages {
                  $chatMessageFields
                }
                nextCursor
              }
            }
            """.trimIndent()
        // Both user ids and the limit are always sent.
        val vars =
            JSONObject()
                .put("userId1", userId1)
                .put("userId2", userId2)
                .put("limit", limit)
        // A blank cursor is left out, which asks for the first page.
        if (!before.isNullOrBlank()) vars.put("before", before)
        val data = SimpleGraphQl.callAuthed(query, vars)
        // A null result throws here.
        val page = data.getJSONObject("getMessagesBetweenUsers")
        // A missing messages array gives an empty page.
        val arr = page.optJSONArray("messages") ?: JSONArray()
        // userId1 is passed as meId, so isFromMe is true only for messages sent by userId1;
        // callers pass their own id first.
        val list = (0 until arr.length()).map { parseChatMessage(arr.getJSONObject(it), userId1) }
        // A blank cursor becomes null.
        val next = page.optString("nextCursor").takeIf { it.isNotBlank() }
        return Pair(list, next)
    }

    // Chat message queries and mutations of the Api object, and the parsers that
    // turn raw JSON into chat messages, reply previews, reactions, reads and
    // attachment URLs.

    fun getChatMessages(chatId: String, limit: Int = 40, before: String? = null): List<ChatMessage> {
        // Fetches one page of a group chat's messages.
        val query = """
            query ChatMsgs(${'$'}chatId: String!, ${'$'}limit: Int, ${'$'}before: String) {
              chatMessages(chatId: ${'$'}chatId, limit: ${'$'}limit, before: ${'$'}before) {
                $chatMessageFields
              }
            }
            """.trimIndent()
        // A blank cursor is left out.
        val vars = JSONObject().put("chatId", chatId).put("limit", limit)
            .apply { if (!before.isNullOrBlank()) put("before", before) }
        val data = SimpleGraphQl.callAuthed(query, vars)
        // A missing array yields an empty list.
        val array = data.optJSONArray("chatMessages") ?: return emptyList()
        // meId is null here, so every message has isFromMe false; callers decide ownership from
        // senderId.
        return (0 until array.length()).map { parseChatMessage(array.getJSONObject(it), null) }
    }

    /**
     * Rewrites only a leading prefix: "/media/messages/a.jpg" becomes
     * "/uploads/media/messages/a.jpg", and other paths pass unchanged.
     */
    private fun normalizeMessageMediaPath(path: String): String =
        if (path.startsWith("/media/messages/"))
            /**
             * replaceFirst changes only the first occurrence, which the startsWith check has put
             * at the start.
             */
            path.replaceFirst("/media/messages/", "/uploads/media/messages/", ignoreCase = false)
        else path

    /**
     * Collects attachment URLs from any of the shapes the server may send, resolves each one, and
     * drops duplicates.
     */
    private fun extractAttachmentUrls(attachmentsRaw: Any?): List<String> {
        val out = mutableListOf<String>()

        // Blank values are ignored; every URL is trimmed, prefix-rewritten and passed through
        // resolveUrl, and null results are dropped.
        fun addResolved(s: String?) {
            if (s.isNullOrBlank()) return
            resolveUrl(normalizeMessageMediaPath(s.trim()))?.let(out::add)
        }

        // Only the url key of an attachment object is read.
        fun addFromObj(o: JSONObject?) {
            if (o == null) return
            addResolved(o.optString("url").takeIf { it.isNotBlank() })
        }

        // Array elements may be objects, plain URL strings, or strings holding a JSON object.
        fun addFromAny(v: Any?) {
            when (v) {
                is JSONObject -> addFromObj(v)
                is String -> when {
                    // A string element starting with "{" is parsed as an object; runCatching drops
                    // it silently when parsing fails.
                    v.trim().startsWith("{") -> runCatching { addFromObj(JSONObject(v.trim())) }
                    else -> addResolved(v.trim())
                }
            }
        }

        // The top level may be an array, an object, or text holding one of them.
        when (attachmentsRaw) {
            is JSONArray -> for (i in 0 until attachmentsRaw.length()) addFromAny(attachmentsRaw.opt(i))
            is JSONObject -> addFromObj(attachmentsRaw)
            is String -> {
                // A bare URL string at the top level is ignored; plain strings count only inside
                // an array.
                val s = attachmentsRaw.trim()
                when {
                    // Malformed JSON text gives no URLs instead of an exception.
                    s.startsWith("[") -> runCatching {
                        val arr = JSONArray(s)
                        for (i in 0 until arr.length()) addFromAny(arr.opt(i))
                    }
                    s.startsWith("{") -> runCatching { addFromObj(JSONObject(s)) }
                }
            }
        }
        // distinct keeps the first occurrence and the original order.
        return out.distinct()
    }

    /**
     * Builds the quoted-message preview shown above a reply.
     */
    private fun parseReplyPreview(raw: JSONObject?): ReplyPreview? {
        if (raw == null) return null
        // A missing or placeholder id yields no preview.
        val id = jsonString(raw, "id") ?: return null
        // Ids shorter than eight characters also yield no preview.
        if (!isValidMessageId(id)) return null
        val messageType = jsonString(raw, "messageType")
        var content = jsonString(raw, "content").orEmpty()
        // Attachments are parsed only to decide hasAttachments.
        val attachmentUrls = extractAttachmentUrls(raw.opt("attachments"))
        // Blank content gives null; voice and video circle content is kept raw; readable text is
        // kept; anything else gets a base64 attempt.
        val decoded = when {
            content.isBlank() -> null
            // Voice-like content is never decoded, so base64-looking transcripts are shown
            // unchanged.
            messageType.equals("voice", true) || messageType.equals("video_circle", true) -> content
            looksLikePlaintext(content) -> content
            else -> decodeBase64Utf8(content) ?: content
        }
        // When decoding gives null, the raw content is kept.
        content = decoded ?: content
        // hasAttachments ignores URLs containing "/voice/", so a voice note alone does not count
        // as an attachment.
        return ReplyPreview(
            id = id,
            senderId = jsonString(raw, "senderId"),
            content = content.ifBlank { null },
            messageType = messageType,
            voiceDuration = raw.optInt("voiceDuration", 0),
            hasAttachments = attachmentUrls.any { !it.contains("/voice/") },
        )
    }

    /**
     * Turns an array, or text holding an array, into trimmed strings. A JSON null element becomes
     * the text "null" and is dropped, so ["u1", null] gives ["u1"].
     */
    private fun parseStringList(raw: Any?): List<String> = when (raw) {
        is JSONArray -> (0 until raw.length()).mapNotNull { raw.opt(it)?.toString()?.trim().takeIf { s -> !s.isNullOrEmpty() && s != "null" } }
        is String -> {
            // Text not starting with "[" gives an empty list, as does malformed JSON.
            val s = raw.trim()
            if (s.startsWith("[")) runCatching {
                val arr = JSONArray(s)
                (0 until arr.length()).mapNotNull { arr.opt(it)?.toString()?.trim().takeIf { v -> !v.isNullOrEmpty() && v != "null" } }
            }.getOrElse { emptyList() } else emptyList()
        }
        else -> emptyList()
    }

    /**
     * Builds emoji to user-id lists from an object or its JSON text; emojis with no users are
     * dropped.
     */
    private fun parseReactions(raw: Any?): Map<String, List<String>> {
        val obj = when (raw) {
            is JSONObject -> raw
            is String -> raw.trim().takeIf { it.startsWith("{") }?.let { runCatching { JSONObject(it) }.getOrNull() }
            else -> null
        } ?: return emptyMap()
        // LinkedHashMap keeps emojis in the order keys() returns them.
        val out = LinkedHashMap<String, List<String>>()
        obj.keys().forEach { emoji ->
            val users = parseStringList(obj.opt(emoji))
            // Each value goes through parseStringList, so both arrays and array text work.
            if (users.isNotEmpty()) out[emoji] = users
        }
        return out
    }

    /**
     * Only a real JSON array is read; text or any other value gives an empty list.
     */
    private fun parseReads(raw: Any?): List<MessageReadInfo> {
        val array = raw as? JSONArray ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val obj = array.optJSONObject(i) ?: return@mapNotNull null
            // Entries without a userId are dropped.
            val userId = jsonString(obj, "userId") ?: return@mapNotNull null
            MessageReadInfo(userId = userId, readAt = jsonString(obj, "readAt"))
        }
    }

    /**
     * Public parser shared by all message calls; meId decides isFromMe, and a null meId makes it
     * false.
     */
    fun parseChatMessage(m: JSONObject, meId: String?): ChatMessage {
        val senderId = jsonString(m, "senderId")
        // Attachments are read from any of the shapes extractAttachmentUrls accepts.
        val attachmentUrls = extractAttachmentUrls(m.opt("attachments"))
        val messageType = jsonString(m, "messageType")
        val callObj = m.optJSONObject("callData")
        // Call, system and group invite messages are decoded without crypto fields even when iv
        // and authTag are present.
        val isCallLike = messageType.equals("call", true) || messageType.equals("system", true) || messageType.equals("group_invite", true)
        // The second value is the decode-failure flag from decodeMessageContent.
        val (text, isEncrypted) = if (isCallLike) {
            decodeMessageContent(jsonString(m, "content"), "", "")
        } else decodeMessageContent(
            jsonString(m, "content"),
            jsonString(m, "iv"),
            jsonString(m, "authTag"),
        )
        // voiceDuration defaults to 0 and also serves as the call duration fallback.
        val voiceDuration = m.optInt("voiceDuration", 0)
        // With callData missing there is no CallData; with durationSec missing the voice duration
        // is used.
        val callData = callObj?.let {
            CallData(
                callKind = jsonString(it, "callKind"),
                status = jsonString(it, "status"),
                durationSec = it.optInt("durationSec", voiceDuration),
            )
        }
        // A reply id shorter than eight characters or a placeholder becomes null.
        val replyToId = jsonString(m, "replyToId")?.takeIf { isValidMessageId(it) }
        // The preview is parsed separately and may be null even when replyToId is set.
        val replyTo = parseReplyPreview(m.optJSONObject("replyTo"))
        val readBy = parseStringList(m.opt("readBy"))
        val reads = parseReads(m.opt("reads"))
        val reactions = parseReactions(m.opt("reactions"))
        // A null from jsonString falls back to the raw optString id, which may be empty.
        return ChatMessage(
            id = jsonString(m, "id") ?: m.optString("id"),
            senderId = senderId,
            receiverId = jsonString(m, "receiverId"),
            content = text,
            createdAt = jsonString(m, "createdAt"),
            messageType = messageType,
            isFromMe = (meId != null && senderId == meId),
            attachmentUrls = attachmentUrls,
            voiceDuration = voiceDuration,
            transcription = jsonString(m, "transcription"),
            isEncryptedUnreadable = isEncrypted && !messageType.equals("voice", true) && !isCallLike,
            callData = callData,
            replyToId = replyToId,
            replyTo = replyTo,
            readBy = readBy,
            reads = reads,
            editedAt = jsonString(m, "editedAt"),
            reactions = reactions,
            reactionCount = m.optInt("reactionCount", reactions.values.sumOf { users -> users.size }),
            originalMessageId = jsonString(m, "originalMessageId")?.takeIf { isValidMessageId(it) },
            forwardCount = m.optInt("forwardCount", 0),
        )
    }

    /**
     * Forwards to a user or a group chat and returns the new message.
     */
    fun forwardMessage(messageId: String, receiverId: String? = null, chatId: String? = null): ChatMessage {
        // A non-blank chatId selects group forwarding; receiverId is still sent when also given.
        val useGroup = !chatId.isNullOrBlank()
        // Throws before any request when neither a recipient nor a chat is given.
        if (!useGroup && receiverId.isNullOrBlank()) {
            throw IllegalArgumentException("Нужен получатель или чат")
        }
        val mutation = """
            mutation Forward(${'$'}messageId: ID!, ${'$'}receiverId: ID, ${'$'}chatId: ID) {
              forwardMessage(messageId: ${'$'}messageId, receiverId: ${'$'}receiverId, chatId: ${'$'}chatId) {
                $chatMessageFields
              }
            }
            """.trimIndent()
        // Only non-blank targets are added, so absent ones reach the server as missing variables.
        val vars = JSONObject().put("messageId", messageId).apply {
            if (!receiverId.isNullOrBlank()) put("receiverId", receiverId)
            if (useGroup) put("chatId", chatId)
        }
        val data = SimpleGraphQl.callAuthed(mutation, vars)
        // meId is null, so the result has isFromMe false.
        return parseChatMessage(data.getJSONObject("forwardMessage"), null)
    }

    /**
     * Replaces a message's text; by default it is stored in the same base64 form as new direct
     * messages.
     */
    fun editMessage(messageId: String, text: String, encodeAsBase64: Boolean = true): ChatMessage {
        val mutation = """
            mutation EditMsg(${'$'}messageId: ID!, ${'$'}content: String!, ${'$'}iv: String, ${'$'}authTag: String) {
              editMessage(messageId: ${'$'}messageId, content: ${'$'}content, iv: ${'$'}iv, authTag: ${'$'}authTag) {
                $chatMessageFields
              }
            }
            """.trimIndent()
        // The message id is always sent.
        val vars = JSONObject().put("messageId", messageId)
        // Base64 mode also sends empty iv and authTag, which decodeMessageContent reads as no
        // crypto.
        if (encodeAsBase64) {
            val encoded = encodePlainMessage(text)
            vars.put("content", encoded.first)
                .put("iv", encoded.second)
                .put("authTag", encoded.third)
        } else {
            // Raw mode leaves iv and authTag out and sends the text unchanged.
            vars.put("content", text)
        }
        // The edited message comes back in the chatMessageFields shape.
        val data = SimpleGraphQl.callAuthed(mutation, vars)
        // The returned message shows the caller's own plain text and is marked as mine, whatever
        // the server's copy decodes to. Parsing with a null meId alone would always leave isFromMe
        // false.
        return parseChatMessage(data.getJSONObject("editMessage"), null).copy(content = text, isFromMe = true)
    }

    /**
     * Adds an emoji reaction and returns the message with its updated reactions.
     */
    fun addMessageReaction(messageId: String, emoji: String): ChatMessage {
        val mutation = """
            mutation React(${'$'}messageId: ID!, ${'$'}emoji: String!) {
              addMessageReaction(messageId: ${'$'}messageId, emoji: ${'$'}emoji) {
                $chatMessageFields
              }
            }
            """.trimIndent()
        // The emoji is sent as given; getCommonReactionEmojis supplies the usual set.
        val vars = JSONObject().put("messageId", messageId).put("emoji", emoji)
        val data = SimpleGraphQl.callAuthed(mutation, vars)
        // meId is null, so the result always has isFromMe false.
        return parseChatMessage(data.getJSONObject("addMessageReaction"), null)
    }

    /**
     * Sends a direct text message, always base64-encoded with empty iv and authTag and with type
     * TEXT.
     */
    fun sendDirectMessage(receiverId: String, text: String, attachmentsJson: String? = null, replyToId: String? = null): ChatMessage {
        // Destructuring follows encodePlainMessage's order: content, iv, authTag.
        val (content, iv, authTag) = encodePlainMessage(text)
        val vars = JSONObject()
            .put("receiverId", receiverId)
            .put("content", content)
            .put("iv", iv)
            .put("authTag", authTag)
            .put("messageType", "TEXT")
        // attachmentsJson is sent as one string variable, not as a JSON array.
        if (!attachmentsJson.isNullOrBlank()) vars.put("attachments", attachmentsJson)
        // A blank reply id is left out.
        if (!replyToId.isNullOrBlank()) vars.put("replyToId", replyToId)

        val data = SimpleGraphQl.callAuthed(
            """
            mutation Send(${'$'}receiverId: ID, ${'$'}content: String!, ${'$'}iv: String!, ${'$'}authTag: String!, ${'$'}attachments: String, ${'$'}messageType: MessageTypeInput, ${'$'}replyToId: ID) {
              sendMessage(receiverId: ${'$'}receiverId, content: ${'$'}content, iv: ${'$'}iv, authTag: ${'$'}authTag, attachments: ${'$'}attachments, messageType: ${'$'}messageType, replyToId: ${'$'}replyToId) {
                $chatMessageFields
              }
            }
            """.trimIndent(),
            vars
        )
        // getJSONObject throws when sendMessage is null.
        val m = data.getJSONObject("sendMessage")
        // Server returns the stored message; mark as mine locally.
        return parseChatMessage(m, meId = null).copy(isFromMe = true)
    }

    /**
     * Sends a group-chat message; unlike sendDirectMessage, the text goes unencoded and the type
     * is lowercase "text".
     */
    fun sendChatMessage(chatId: String, text: String, attachments: JSONArray? = null, replyToId: String? = null): ChatMessage {
        // Attachments are sent as an array of strings.
        val attachmentsArr: JSONArray? = attachments?.let { src ->
            val out = JSONArray()
            // Each element becomes a string: strings stay as they are, and objects become their
            // JSON text, so {"url":"/a"} is sent as the string {"url":"/a"}.
            for (i in 0 until src.length()) {
                val item = src.opt(i)
                // Non-string items, objects included, are turned into text through toString.
                out.put(if (item is String) item else item.toString())
            }
            out
        }
        // All message fields travel inside one input object.
        val input = JSONObject()
            .put("chatId", chatId)
            .put("content", text)
            .put("messageType", "text")
            .apply { if (attachmentsArr != null) put("attachments", attachmentsArr) }
            .apply { if (!replyToId.isNullOrBlank()) put("replyToId", replyToId) }
        val data = SimpleGraphQl.callAuthed(
            """
            mutation SendChat(${'$'}input: SendMessageInput!) {
              sendChatMessage(input: ${'$'}input) {
                $chatMessageFields
              }
            }
            """.trimIndent(),
            JSONObject().put("input", input)
        )
        // getJSONObject throws when sendChatMessage is null.
        val m = data.getJSONObject("sendChatMessage")
        // isFromMe is forced to true, as for the other send methods.
        return parseChatMessage(m, meId = null).copy(isFromMe = true)
    }

    /**
     * Uploads files and returns whatever array the server gives back, or an empty array when the
     * result is not an array.
     */
    fun uploadMessageAttachments(files: List<Pair<String, File>>): JSONArray {
        // The files fill the [Upload!]! variable named files; no other variables are sent.
        val res = SimpleGraphQl.uploadFiles(
            mutation = "mutation(\$files: [Upload!]!) {\n  uploadMessageAttachments(files: \$files)\n}",
            fileField = "files",
            files = files,
            extraVariables = JSONObject(),
            bearerToken = null,
        )
        // A null, object or text result all become an empty array.
        return when (val a = res.opt("uploadMessageAttachments")) {
            is JSONArray -> a
            else -> JSONArray()
        }
    }

    /**
     * Uploads a voice note as a direct message and returns it marked as mine.
     */
    fun sendVoiceMessage(
        receiverId: String,
        file: File,
        mime: String,
        durationSec: Int,
        replyToId: String? = null,
    ): ChatMessage {
        // Duration is clamped to 1..300 seconds: 0 becomes 1 and 450 becomes 300.
        val dur = durationSec.coerceIn(1, 300)
        val vars = JSONObject()
            .put("receiverId", receiverId)
            .put("duration", dur)
            .apply { if (!replyToId.isNullOrBlank()) put("replyToId", replyToId) }
        // The recording fills the voiceFile Upload variable; the other values travel as ordinary
        // variables.
        val data = SimpleGraphQl.uploadSingle(
            """
                mutation SendVoice(${"$"}receiverId: ID, ${"$"}voiceFile: Upload!, ${"$"}duration: Int!, ${"$"}replyToId: ID) {
                  sendVoiceMessage(receiverId: ${"$"}receiverId, voiceFile: ${"$"}voiceFile, duration: ${"$"}duration, replyToId: ${"$"}replyToId) {
                    $chatMessageFields
                  }
                }
            """.trimIndent(),
            fileField = "voiceFile",
            mime = mime,
            file = file,
            extraVariables = vars,
            bearerToken = null,
        )
        // getJSONObject throws when the result is null.
        val m = data.getJSONObject("sendVoiceMessage")
        return parseChatMessage(m, meId = null).copy(isFromMe = true)
    }

    /**
     * Uploads a round video message; same flow as sendVoiceMessage with a video field.
     */
    fun sendVideoCircle(
        receiverId: String,
        file: File,
        mime: String,
        durationSec: Int,
        replyToId: String? = null,
    ): ChatMessage {
        // Duration is clamped to 1..60 seconds: 90 becomes 60.
        val dur = durationSec.coerceIn(1, 60)
        val vars = JSONObject()
            .put("receiverId", receiverId)
            .put("duration", dur)
            .apply { if (!replyToId.isNullOrBlank()) put("replyToId", replyToId) }
        // The video fills the videoFile Upload variable.
        val data = SimpleGraphQl.uploadSingle(
            """
                mutation SendCircle(${"$"}receiverId: ID, ${"$"}videoFile: Upload!, ${"$"}duration: Int!, ${"$"}replyToId: ID) {
                  sendVideoCircle(receiverId: ${"$"}receiverId, videoFile: ${"$"}videoFile, duration: ${"$"}duration, replyToId: ${"$"}replyToId) {
                    $chatMessageFields
                  }
                }
            """.trimIndent(),
            fileField = "videoFile",
            mime = mime,
            file = file,
            extraVariables = vars,
            bearerToken = null,
        )
        // Parsed with a null meId, then marked as mine.
        val m = data.getJSONObject("sendVideoCircle")
        return parseChatMessage(m, meId = null).copy(isFromMe = true)
    }

    /**
     * Reads module switches from an object or its JSON text; anything else, or text that fails to
     * parse, gives the GroupModules defaults.
     */
    private fun parseModules(raw: Any?): GroupModules {
        val obj = when (raw) {
            is JSONObject -> raw
            is String -> runCatching { JSONObject(raw) }.getOrNull()
            else -> null
        } ?: return GroupModules()
        return GroupModules(
            posts = obj.parseModulesFlag("posts", default = true),
            events = obj.parseModulesFlag("events", default = true),
            files = obj.parseModulesFlag("files", default = true),
            announcements = obj.parseModulesFlag("announcements", default = true),
            todos = obj.parseModulesFlag("todos", default = false),
            journals = obj.parseModulesFlag("journals", default = false),
            website = obj.parseModulesFlag("website", default = false),
        )
    }

    /**
     * Absent or null keys give the default; present values go through optBoolean, which also
     * accepts the texts "true" and "false".
     */
    private fun JSONObject.parseModulesFlag(key: String, default: Boolean): Boolean =
        if (!has(key) || isNull(key)) default else optBoolean(key, default)

    private fun parseBusinessPhones(raw: Any?): List<BusinessPhone> {
        // Accepts either a JSON array or its string form; entries may be objects or plain strings.
        val arr = when (raw) {
            is JSONArray -> raw
            is String -> runCatching { JSONArray(raw) }.getOrNull()
            else -> null
        } ?: return emptyList()
        // Object entries need a non-blank phone and may carry a label; string entries are trimmed
        // and used as the phone alone.
        return (0 until arr.length()).mapNotNull { i ->
            when (val item = arr.opt(i)) {
                // Null entries are dropped.
                null -> null
                is JSONObject -> {
                    // An object without a phone is dropped.
                    val phone = item.optString("phone").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    BusinessPhone(phone = phone, label = item.optString("label").takeIf { it.isNotBlank() })
                }
                is String -> item.trim().takeIf { it.isNotEmpty() }?.let { BusinessPhone(phone = it) }
                else -> null
            }
        }
    }

    /**
     * Reads day to hours from an object or its JSON text; the result is null whenever no usable
     * day remains.
     */
    private fun parseBusinessWorkingHours(raw: Any?): Map<String, BusinessDayHours>? {
        val obj = when (raw) {
            is JSONObject -> raw
            is String -> runCatching { JSONObject(raw) }.getOrNull()
            else -> null
        } ?: return null
        // An empty object gives null, not an empty map.
        if (obj.length() == 0) return null
        // mutableMapOf keeps days in the order the keys come.
        val out = mutableMapOf<String, BusinessDayHours>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val day = keys.next()
            // Days whose value is not an object are skipped.
            val dayObj = obj.optJSONObject(day) ?: continue
            // Blank open and close times become null, and isOpen defaults to false.
            out[day] = BusinessDayHours(
                open = dayObj.optString("open").takeIf { it.isNotBlank() },
                close = dayObj.optString("close").takeIf { it.isNotBlank() },
                isOpen = dayObj.optBoolean("isOpen", false),
            )
        }
        // When every day was skipped, the result is null.
        return out.takeIf { it.isNotEmpty() }
    }

    /**
     * Builds a GroupItem; description, myRole and conversationId also drop the literal text "null"
     * in any case.
     */
    private fun parseGroup(g: JSONObject): GroupItem = GroupItem(
        id = g.optString("id"),
        title = g.optString("title"),
        description = g.optString("description").takeIf { it.isNotBlank() && !it.equals("null", true) },
        slug = g.optString("slug").takeIf { it.isNotBlank() },
        coverUrl = resolveUrl(g.optString("coverUrl").takeIf { it.isNotBlank() }),
        membersCount = g.optInt("membersCount", 0),
        postsCount = g.optInt("postsCount", 0),
        isMember = g.optBoolean("isMember", false),
        myRole = g.optString("myRole").takeIf { it.isNotBlank() && !it.equals("null", true) },
        visibility = g.optString("visibility").takeIf { it.isNotBlank() },
        type = g.optString("type").takeIf { it.isNotBlank() },
        isVerified = g.optBoolean("isVerified", false),
        requireApprovalToJoin = g.optBoolean("requireApprovalToJoin", false),
        modules = parseModules(if (g.has("enabledModules") && !g.isNull("enabledModules")) g.get("enabledModules") else null),
        businessPhones = parseBusinessPhones(
            if (g.has("businessPhones") && !g.isNull("businessPhones")) g.get("businessPhones") else null,
        ),
        businessWebsite = g.optString("businessWebsite").takeIf { it.isNotBlank() },
        businessAddress = g.optString("businessAddress").takeIf { it.isNotBlank() },
        businessAddressLat = if (g.isNull("businessAddressLat")) null else g.optDouble("businessAddressLat", Double.NaN).takeIf { !it.isNaN() },
        businessAddressLon = if (g.isNull("businessAddressLon")) null else g.optDouble("businessAddressLon", Double.NaN).takeIf { !it.isNaN() },
        businessWorkingHours = parseBusinessWorkingHours(
            if (g.has("businessWorkingHours") && !g.isNull("businessWorkingHours")) g.get("businessWorkingHours") else null,
        ),
        conversationId = g.optString("conversationId").takeIf { it.isNotBlank() && !it.equals("null", true) },
    )

    /**
     * A null array gives an empty list; elements must be objects.
     */
    private fun parseGroups(arr: JSONArray?): List<GroupItem> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { parseGroup(arr.getJSONObject(it)) }
    }

    /**
     * Group posts carry a flat media list with several possible path keys and have no sharedFrom
     * or per-media counters.
     */
    private fun parseGroupPost(p: JSONObject): Post {
        // Only the flat media array is read, not postMedia.
        val mediaArr = p.optJSONArray("media")
        val media = if (mediaArr == null) emptyList() else {
            (0 until mediaArr.length()).mapNotNull { j ->
                mediaArr.optJSONObject(j)?.let { m ->
                    val raw = m.optString("url").takeIf { it.isNotBlank() }
                        ?: m.optString("filePath").takeIf { it.isNotBlank() }
                        ?: m.optString("publicUrl").takeIf { it.isNotBlank() }
                    // The first non-blank of url, filePath and publicUrl is used; a null
                    // resolveUrl result drops the item.
                    val resolved = resolveUrl(raw) ?: return@mapNotNull null
                    PostMedia(url = resolved, type = m.optString("type").takeIf { it.isNotBlank() })
                }
            }
        }
        // Unlike parsePost, content and createdAt use takeIf, and sharedFrom is never set.
        return Post(
            id = p.optString("id"),
            content = p.optString("content").takeIf { it.isNotBlank() },
            createdAt = p.optString("createdAt").takeIf { it.isNotBlank() },
            likesCount = p.optInt("likesCount", 0),
            commentsCount = p.optInt("commentsCount", 0),
            viewerHasLiked = p.optBoolean("viewerHasLiked", false),
            author = parseAuthor(p.optJSONObject("author")),
            media = media,
        )
    }

    /**
     * viewerGoing defaults to false when the key is absent.
     */
    private fun parseGroupEvent(e: JSONObject) = GroupEvent(
        id = e.optString("id"),
        title = e.optString("title"),
        description = jsonString(e, "description"),
        startTime = e.optString("startTime").takeIf { it.isNotBlank() },
        endTime = e.optString("endTime").takeIf { it.isNotBlank() },
        location = jsonString(e, "location"),
        attendeesCount = e.optInt("attendeesCount", 0),
        viewerGoing = e.optBoolean("viewerGoing", false),
    )

    /**
     * Blank role and joinedAt become null.
     */
    private fun parseGroupMember(m: JSONObject) = GroupMember(
        id = m.optString("id"),
        role = m.optString("role").takeIf { it.isNotBlank() },
        joinedAt = m.optString("joinedAt").takeIf { it.isNotBlank() },
        user = parseAuthor(m.optJSONObject("user")),
    )

    /**
     * Lists the current user's groups, one page at a time.
     */
    fun getMyGroups(page: Int = 1, limit: Int = 20): List<GroupItem> {
        val vars = JSONObject().put("page", page).put("limit", limit)
        val data = SimpleGraphQl.callAuthed(
            """
            query MyGroups(${'$'}page: Int, ${'$'}limit: Int) {
              myGroups(page: ${'$'}page, limit: ${'$'}limit) { $groupFields }
            }
            """.trimIndent(),
            vars,
        )
        // A missing array yields an empty list.
        return parseGroups(data.optJSONArray("myGroups"))
    }

    /** Лента `groups` с поиском и фильтром по [type]. */
    fun getGroups(
        page: Int = 1,
        limit: Int = 20,
        search: String? = null,
        type: String? = null,
    ): List<GroupItem> {
        // The search text is trimmed and sent as q; blank values are left out.
        val filter = JSONObject().apply {
            if (!search.isNullOrBlank()) put("q", search.trim())
            if (!type.isNullOrBlank()) put("type", type)
        }
        // An empty filter is sent as explicit JSON null instead of an empty object.
        val vars = JSONObject()
            .put("page", page)
            .put("limit", limit)
            .put("filter", if (filter.length() > 0) filter else JSONObject.NULL)
        val data = SimpleGraphQl.callAuthed(
            """
            query Groups(${'$'}page: Int, ${'$'}limit: Int, ${'$'}filter: GroupsFilterInput) {
              groups(page: ${'$'}page, limit: ${'$'}limit, filter: ${'$'}filter) { $groupFields }
            }
            """.trimIndent(),
            vars,
        )
        // A missing array yields an empty list.
        return parseGroups(data.optJSONArray("groups"))
    }

    /**
     * Blank content, priority and createdAt become null.
     */
    private fun parseAnnouncement(a: JSONObject) = GroupAnnouncement(
        id = a.optString("id"),
        title = a.optString("title"),
        content = a.optString("content").takeIf { it.isNotBlank() },
        priority = a.optString("priority").takeIf { it.isNotBlank() },
        createdAt = a.optString("createdAt").takeIf { it.isNotBlank() },
        author = parseAuthor(a.optJSONObject("author")),
    )

    /**
     * Blank status and createdAt become null.
     */
    private fun parseJoinRequest(r: JSONObject) = GroupJoinRequest(
        id = r.optString("id"),
        status = r.optString("status").takeIf { it.isNotBlank() },
        createdAt = r.optString("createdAt").takeIf { it.isNotBlank() },
        user = parseAuthor(r.optJSONObject("user")),
    )

    /** Если запрос с объявлениями и заявками на вступление не удался, повторяем его без них. */
    fun getGroup(id: String, page: Int = 1): GroupDetail {
        // The page variable selects posts; the limit is fixed at 20.
        val vars = JSONObject().put("id", id).put("page", page).put("limit", 20)
        // Any failure of the full query triggers a second query without announcements and join
        // requests; a failure of the second call propagates.
        val data = runCatching { getGroupQuery(vars, true) }
            .getOrElse { getGroupQuery(vars, false) }
        // A null group throws here.
        val g = data.getJSONObject("group")

        val postsArr = g.optJSONArray("posts") ?: JSONArray()
        // Posts use parseGroupPost, not parsePost.
        val posts = (0 until postsArr.length()).map { parseGroupPost(postsArr.getJSONObject(it)) }

        val evArr = g.optJSONArray("upcomingEvents") ?: JSONArray()
        val events = (0 until evArr.length()).map { parseGroupEvent(evArr.getJSONObject(it)) }

        val memArr = g.optJSONArray("members") ?: JSONArray()
        val members = (0 until memArr.length()).map { parseGroupMember(memArr.getJSONObject(it)) }

        // On the fallback path these arrays are absent, so both lists come out empty.
        val annArr = g.optJSONArray("announcements") ?: JSONArray()
        val announcements = (0 until annArr.length()).map { parseAnnouncement(annArr.getJSONObject(it)) }

        val jrArr = g.optJSONArray("joinRequests") ?: JSONArray()
        val joinRequests = (0 until jrArr.length()).map { parseJoinRequest(jrArr.getJSONObject(it)) }

        return GroupDetail(
            group = parseGroup(g),
            posts = posts,
            upcomingEvents = events,
            members = members,
            announcements = announcements,
            joinRequests = joinRequests,
        )
    }

    /**
     * Builds the group query with or without announcements and join requests; other nested lists
     * use fixed sizes: 30 events and 50 members.
     */
    private fun getGroupQuery(vars: JSONObject, includeExtras: Boolean): JSONObject {
        // The extra selection is spliced in as text, with page 1 and limit 20 for both lists.
        val extraFields = if (includeExtras) """
                announcements(page: 1, limit: 20) {
                  id title content priority createdAt
                  author { id firstName lastName profilePhoto }
                }
                joinRequests(page: 1, limit: 20, status: PENDING) {
                  id status createdAt
                  user { id firstName lastName profilePhoto }
                }
                """ else ""
        return SimpleGraphQl.callAuthed(
            """
            query Group(${'$'}id: ID!, ${'$'}page: Int, ${'$'}limit: Int) {
              group(id: ${'$'}id) {
                $groupFields
                posts(page: ${'$'}page, limit: ${'$'}limit) {
                  id content createdAt likesCount commentsCount viewerHasLiked
                  author { id firstName lastName profilePhoto }
                  media { url filePath publicUrl type mime filename width height duration }
                }
                upcomingEvents(limit: 30) {
                  id title description startTime endTime location attendeesCount
                }
                members(page: 1, limit: 50) {
                  id role joinedAt
                  user { id firstName lastName profilePhoto }
                }
                $extraFields
              }
            }
            """.trimIndent(),
            vars,
        )
    }

    /** Пост группы с комментариями: ищется среди первых 50 постов группы. */
    fun getGroupPost(groupId: String, postId: String): Pair<Post, List<CommentItem>> {
        // limit 50 caps comments per post; the posts page and limit are fixed in the query text.
        val vars = JSONObject().put("id", groupId).put("limit", 50)
        val data = SimpleGraphQl.callAuthed(
            """
            query GroupPosts(${'$'}id: ID!, ${'$'}limit: Int) {
              group(id: ${'$'}id) {
                posts(page: 1, limit: 50) {
                  id content createdAt likesCount commentsCount viewerHasLiked
                  author { id firstName lastName profilePhoto }
                  media { url filePath publicUrl type mime filename width height duration }
                  comments(limit: ${'$'}limit) {
                    id content createdAt
                    author { id firstName lastName profilePhoto }
                  }
                }
              }
            }
            """.trimIndent(),
            vars,
        )
        val postsArr = data.getJSONObject("group").optJSONArray("posts") ?: JSONArray()
        // Linear search over the first page only; a post beyond the first 50 is not found.
        for (i in 0 until postsArr.length()) {
            val p = postsArr.getJSONObject(i)
            // Ids are compared as exact strings.
            if (p.optString("id") == postId) {
                val commentsArr = p.optJSONArray("comments") ?: JSONArray()
                val comments = (0 until commentsArr.length()).map { j ->
                    val c = commentsArr.getJSONObject(j)
                    CommentItem(
                        id = c.optString("id"),
                        content = c.optString("content"),
                        createdAt = c.optString("createdAt").takeIf { it.isNotBlank() },
                        author = parseAuthor(c.optJSONObject("author")),
                    )
                }
                // Comments have no parentId or like data here.
                return parseGroupPost(p) to comments
            }
        }
        // error throws IllegalStateException when the post is not in that page.
        error("Пост не найден")
    }

    /**
     * Creates a group and returns it in the groupFields shape.
     */
    fun createGroup(
        title: String,
        description: String?,
        type: String = "COMMUNITY",
        visibility: String = "PUBLIC",
        requireApproval: Boolean = false,
    ): GroupItem {
        val input = JSONObject()
            .put("title", title.trim())
            .put("type", type)
            .put("visibility", visibility)
            .put("requireApprovalToJoin", requireApproval)
        // A blank description is left out; a given one is trimmed.
        if (!description.isNullOrBlank()) input.put("description", description.trim())

        val data = SimpleGraphQl.callAuthed(
            """
            mutation CreateGroup(${'$'}input: CreateGroupInput!) {
              createGroup(input: ${'$'}input) { $groupFields }
            }
            """.trimIndent(),
            JSONObject().put("input", input),
        )
        // A null result throws here.
        return parseGroup(data.getJSONObject("createGroup"))
    }

    /**
     * Creates a plain text post in a group; postType is fixed to POST and content is trimmed.
     */
    fun createGroupPost(groupId: String, content: String): Post {
        val input = JSONObject()
            .put("groupId", groupId)
            .put("content", content.trim())
            .put("postType", "POST")
        val data = SimpleGraphQl.callAuthed(
            """
            mutation CreateGroupPost(${'$'}input: CreateGroupPostInput!) {
              createGroupPost(input: ${'$'}input) {
                id content createdAt likesCount commentsCount viewerHasLiked
                author { id firstName lastName profilePhoto }
                media { url filePath publicUrl type mime filename width height duration }
              }
            }
            """.trimIndent(),
            JSONObject().put("input", input),
        )
        // Parsed like other group posts.
        return parseGroupPost(data.getJSONObject("createGroupPost"))
    }

    /**
     * Creates an announcement that is always active; title and content are trimmed.
     */
    fun createGroupAnnouncement(
        groupId: String,
        title: String,
        content: String,
        priority: String = "NORMAL",
    ): GroupAnnouncement {
        val input = JSONObject()
            .put("groupId", groupId)
            .put("title", title.trim())
            .put("content", content.trim())
            .put("priority", priority)
            .put("isActive", true)
        val data = SimpleGraphQl.callAuthed(
            """
            mutation CreateAnnouncement(${'$'}input: CreateGroupAnnouncementInput!) {
              createGroupAnnouncement(input: ${'$'}input) {
                id title content priority createdAt
                author { id firstName lastName profilePhoto }
              }
            }
            """.trimIndent(),
            JSONObject().put("input", input),
        )
        // A null result throws here.
        return parseAnnouncement(data.getJSONObject("createGroupAnnouncement"))
    }

    /**
     * Deletes an announcement; false when the result is missing.
     */
    fun deleteGroupAnnouncement(id: String): Boolean {
        val data = SimpleGraphQl.callAuthed(
            "mutation DeleteGroupAnnouncement(\$id: ID!) {\n  deleteGroupAnnouncement(id: \$id)\n}",
            JSONObject().put("id", id),
        )
        return data.optBoolean("deleteGroupAnnouncement", false)
    }

    /**
     * Approves a join request; the reply is not read.
     */
    fun approveJoinRequest(requestId: String) {
        SimpleGraphQl.callAuthed(
            """
            mutation(${'$'}requestId: ID!) {
              approveJoinRequest(requestId: ${'$'}requestId) { id }
            }
            """.trimIndent(),
            JSONObject().put("requestId", requestId),
        )
    }

    // ---------- join-requests ----------
    fun rejectJoinRequest(requestId: String, reason: String? = null) {
        // requestId is always sent.
        val vars = JSONObject().put("requestId", requestId)
        // A blank reason is left out.
        if (!reason.isNullOrBlank()) vars.put("reason", reason)
        // The reply is not read.
        SimpleGraphQl.callAuthed("mutation(\$requestId: ID!, \$reason: String) {\n  rejectJoinRequest(requestId: \$requestId, reason: \$reason)\n}", vars)
    }

    // ────────────────────────── News / Новости группы ──────────────────────────

    private const val NEWS_FIELDS = "id title lead body imageUrl publishDate authorName slug"

    /** Список новостей группы (по groupId). Ответ приходит в `newsList`. */
    fun getGroupNews(groupId: String, limit: Int = 20, offset: Int = 0): List<NewsItem> {
        // groupId, limit and offset are all sent; defaults are 20 and 0.
        val vars = JSONObject().put("groupId", groupId).put("limit", limit).put("offset", offset)
        // Uses the same newsList root as getNews but filters by group and lists every field, body
        // included.
        val query = """
            query GroupNews(${'$'}groupId: String!, ${'$'}limit: Int, ${'$'}offset: Int) {
              newsList(groupId: ${'$'}groupId, limit: ${'$'}limit, offset: ${'$'}offset) {
                $NEWS_FIELDS
              }
            }
        """.trimIndent()
        // Sent with the current session, unlike the public getNews.
        val data = SimpleGraphQl.callAuthed(query, vars)
        val arr = data.optJSONArray("newsList") ?: return emptyList()
        // Elements must be objects.
        return (0 until arr.length()).map { parseNewsItem(arr.getJSONObject(it)) }
    }

    /**
     * Unlike the news readers above, this uses takeIf, so a literal "null" text survives as a
     * value.
     */
    private fun parseNewsItem(n: JSONObject): NewsItem = NewsItem(
        id = n.optString("id"),
        title = n.optString("title"),
        lead = n.optString("lead").takeIf { it.isNotBlank() },
        body = n.optString("body").takeIf { it.isNotBlank() },
        imageUrl = resolveUrl(n.optString("imageUrl").takeIf { it.isNotBlank() }),
        publishDate = n.optString("publishDate").takeIf { it.isNotBlank() },
        authorName = n.optString("authorName").takeIf { it.isNotBlank() },
        slug = n.optString("slug").takeIf { it.isNotBlank() },
    )

    /**
     * Создаёт новость группы через `addNews` с явным `groupId`.
     * `posted: false`; по умолчанию `postedByGroup: true`, `visibility: GROUP_ONLY`.
     *
     * Если заданы файл картинки и его MIME — multipart-загрузка (поле `image`),
     * иначе обычный запрос без картинки.
     */
    fun createGroupNews(
        groupId: String,
        title: String,
        category: String,
        lead: String? = null,
        body: String? = null,
        imageFile: File? = null,
        imageMime: String? = null,
        /** true → пишем от группы (postedByGroup=true); false → как личный аккаунт. */
        postedByGroup: Boolean = true,
        visibility: String = "GROUP_ONLY",
        publishDate: String? = null,
        publishStatus: String = "PUBLISHED",
        imageUrl: String? = null,
    ): NewsItem {
        // The input object doubles as the variables map, so each key must match a variable name in
        // both mutation texts; posted is always false.
        val input = JSONObject()
            .put("title", title.trim())
            .put("category", category.trim())
            .put("groupId", groupId)
            .put("postedByGroup", postedByGroup)
            .put("posted", false)
            .put("publishStatus", publishStatus)
            .put("visibility", visibility)
        // Optional fields are sent only when non-blank, and trimmed.
        if (!lead.isNullOrBlank()) input.put("lead", lead.trim())
        if (!body.isNullOrBlank()) input.put("body", body.trim())
        // publishDate is sent as given, untrimmed.
        if (!publishDate.isNullOrBlank()) input.put("publishDate", publishDate)
        if (!imageUrl.isNullOrBlank()) input.put("imageUrl", imageUrl.trim())

        // Declares the extra $image Upload variable used only on the multipart path.
        val mutationWithImage = """
            mutation AddGroupNews(
              ${'$'}title: String!,
              ${'$'}category: String,
              ${'$'}lead: String,
              ${'$'}body: String,
              ${'$'}groupId: String,
              ${'$'}postedByGroup: Boolean,
              ${'$'}posted: Boolean,
              ${'$'}publishStatus: String,
              ${'$'}visibility: String,
              ${'$'}publishDate: String,
              ${'$'}imageUrl: String,
              ${'$'}image: Upload
            ) {
              addNews(
                title: ${'$'}title,
                category: ${'$'}category,
                lead: ${'$'}lead,
                body: ${'$'}body,
                groupId: ${'$'}groupId,
                postedByGroup: ${'$'}postedByGroup,
                posted: ${'$'}posted,
                publishStatus: ${'$'}publishStatus,
                visibility: ${'$'}visibility,
                publishDate: ${'$'}publishDate,
                imageUrl: ${'$'}imageUrl,
                image: ${'$'}image
              ) {
                $NEWS_FIELDS
              }
            }
        """.trimIndent()

        // Same fields without $image, for requests with no file.
        val mutationNoImage = """
            mutation AddGroupNews(
              ${'$'}title: String!,
              ${'$'}category: String,
              ${'$'}lead: String,
              ${'$'}body: String,
              ${'$'}groupId: String,
              ${'$'}postedByGroup: Boolean,
              ${'$'}posted: Boolean,
              ${'$'}publishStatus: String,
              ${'$'}visibility: String,
              ${'$'}publishDate: String,
              ${'$'}imageUrl: String
            ) {
              addNews(
                title: ${'$'}title,
                category: ${'$'}category,
                lead: ${'$'}lead,
                body: ${'$'}body,
                groupId: ${'$'}groupId,
                postedByGroup: ${'$'}postedByGroup,
                posted: ${'$'}posted,
                publishStatus: ${'$'}publishStatus,
                visibility: ${'$'}visibility,
                publishDate: ${'$'}publishDate,
                imageUrl: ${'$'}imageUrl
              ) {
                $NEWS_FIELDS
              }
            }
        """.trimIndent()

        // Both a file and a non-blank MIME are needed; with either missing, the file is ignored
        // and imageUrl alone may set the picture.
        val data = if (imageFile != null && !imageMime.isNullOrBlank()) {
            // The picture fills the image Upload variable; input supplies every other variable.
            SimpleGraphQl.uploadSingle(mutationWithImage, "image", imageMime, imageFile, input, null)
        } else {
            SimpleGraphQl.callAuthed(mutationNoImage, input)
        }
        // A null addNews throws here.
        return parseNewsItem(data.getJSONObject("addNews"))
    }

    // ────────────────────────── Todos ──────────────────────────

    private fun parseTodo(t: JSONObject): GroupTodo = GroupTodo(
        id = t.optString("id"),
        title = t.optString("title"),
        description = t.optString("description").takeIf { it.isNotBlank() },
        status = t.optString("status").takeIf { it.isNotBlank() },
        priority = t.optString("priority").takeIf { it.isNotBlank() },
        dueDate = t.optString("dueDate").takeIf { it.isNotBlank() },
        assignee = parseAuthor(t.optJSONObject("assignee")),
        creator = parseAuthor(t.optJSONObject("creator")),
        createdAt = t.optString("createdAt").takeIf { it.isNotBlank() },
    )

    fun getGroupTodos(groupId: String): List<GroupTodo> {
        val vars = JSONObject().put("groupId", groupId).put("pagination", JSONObject().put("page", 1).put("limit", 50))
        val query = """
            query GroupTodos(${'$'}groupId: ID!, ${'$'}pagination: GroupTodoPaginationInput) {
              groupTodos(groupId: ${'$'}groupId, pagination: ${'$'}pagination) {
                id title description status priority dueDate createdAt
                creator { id firstName lastName profilePhoto }
                assignee { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(query, vars)
        // A missing array yields an empty list.
        val arr = data.optJSONArray("groupTodos") ?: return emptyList()
        return (0 until arr.length()).map { parseTodo(arr.getJSONObject(it)) }
    }

    fun createGroupTodo(groupId: String, title: String, description: String? = null, priority: String = "MEDIUM"): GroupTodo {
        val input = JSONObject().put("groupId", groupId).put("title", title.trim()).put("priority", priority)
        if (!description.isNullOrBlank()) input.put("description", description.trim())
        val m = """
            mutation CreateTodo(${'$'}input: CreateGroupTodoInput!) {
              createGroupTodo(input: ${'$'}input) {
                id title description status priority dueDate createdAt
                creator { id firstName lastName profilePhoto }
                assignee { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        // A null result throws here.
        val data = SimpleGraphQl.callAuthed(m, JSONObject().put("input", input))
        return parseTodo(data.getJSONObject("createGroupTodo"))
    }

    fun updateGroupTodoStatus(todoId: String, status: String): GroupTodo {
        val input = JSONObject().put("status", status)
        val m = """
            mutation UpdateTodo(${'$'}id: ID!, ${'$'}input: UpdateGroupTodoInput!) {
              updateGroupTodo(id: ${'$'}id, input: ${'$'}input) {
                id title description status priority dueDate createdAt
                creator { id firstName lastName profilePhoto }
                assignee { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(m, JSONObject().put("id", todoId).put("input", input))
        return parseTodo(data.getJSONObject("updateGroupTodo"))
    }

    // ────────────────────────── Websites ──────────────────────────

    private fun parseWebsite(w: JSONObject): GroupWebsite {
        // Pages are only counted; their details are not kept.
        val pages = w.optJSONArray("pages")
        return GroupWebsite(
            id = w.optString("id"),
            groupId = w.optString("groupId").takeIf { it.isNotBlank() },
            subdomain = w.optString("subdomain").takeIf { it.isNotBlank() },
            title = w.optString("title").takeIf { it.isNotBlank() },
            description = w.optString("description").takeIf { it.isNotBlank() },
            isActive = w.optBoolean("isActive", false),
            pagesCount = pages?.length() ?: 0,
        )
    }

    /**
     * Сайт группы (subdomain, title, число страниц). Null если у группы
     * нет сайта.
     */
    fun getGroupWebsite(groupId: String): GroupWebsite? {
        // Requests the site with its pages so pagesCount can be filled.
        val query = """
            query GroupWebsite(${'$'}groupId: ID!) {
              groupWebsite(groupId: ${'$'}groupId) {
                id groupId subdomain title description isActive
                pages { id slug title isPublished isHomePage }
              }
            }
        """.trimIndent()
        // groupId is the only variable.
        val data = SimpleGraphQl.callAuthed(query, JSONObject().put("groupId", groupId))
        // A null result means no site.
        val w = data.optJSONObject("groupWebsite") ?: return null
        // An object with a blank id is also treated as no site.
        if (w.optString("id").isBlank()) return null
        return parseWebsite(w)
    }

    /** Создать сайт группе. */
    fun createGroupWebsite(groupId: String, subdomain: String): GroupWebsite {
        // Creates a site under a subdomain.
        val m = """
            mutation CreateWebsite(${'$'}groupId: ID!, ${'$'}subdomain: String!) {
              createGroupWebsite(groupId: ${'$'}groupId, subdomain: ${'$'}subdomain) {
                id groupId subdomain title description isActive
                pages { id slug title isPublished isHomePage }
              }
            }
        """.trimIndent()
        // The subdomain is trimmed and lowercased: " MyClub " becomes "myclub".
        val data = SimpleGraphQl.callAuthed(m, JSONObject().put("groupId", groupId).put("subdomain", subdomain.trim().lowercase()))
        return parseWebsite(data.getJSONObject("createGroupWebsite"))
    }

    // ────────────────────────── Group post reactions & comments ──────────────────────────

    /** Поставить/снять лайк на пост группы. reactionType="LIKE", remove=true → отозвать. */
    fun reactGroupPost(postId: String, liked: Boolean): Pair<Boolean, Int> {
        // liked is the current state: true sends remove=true to unlike, false sends remove=false
        // to like.
        val vars = JSONObject()
            .put("postId", postId)
            .put("reactionType", "LIKE")
            .put("remove", liked) // если уже лайкнул — снимаем
        // The reactionType is always LIKE.
        val m = """
            mutation ReactGroupPost(${'$'}postId: ID!, ${'$'}reactionType: String, ${'$'}remove: Boolean) {
              reactGroupPost(postId: ${'$'}postId, reactionType: ${'$'}reactionType, remove: ${'$'}remove) {
                success likesCount viewerHasLiked
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(m, vars)
        val r = data.getJSONObject("reactGroupPost")
        // A missing viewerHasLiked falls back to the flipped state; a missing count gives 0.
        return r.optBoolean("viewerHasLiked", !liked) to r.optInt("likesCount", 0)
    }

    /** Добавить комментарий к посту группы. */
    fun addCommentToGroupPost(postId: String, content: String): CommentItem {
        // Content is trimmed before sending.
        val vars = JSONObject().put("postId", postId).put("content", content.trim())
        val m = """
            mutation AddGroupComment(${'$'}postId: ID!, ${'$'}content: String!) {
              addCommentToGroupPost(postId: ${'$'}postId, content: ${'$'}content) {
                id content createdAt
                author { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        // A null result throws at the getJSONObject below.
        val data = SimpleGraphQl.callAuthed(m, vars)
        val c = data.getJSONObject("addCommentToGroupPost")
        return CommentItem(
            id = c.optString("id"),
            content = c.optString("content"),
            createdAt = c.optString("createdAt").takeIf { it.isNotBlank() },
            author = parseAuthor(c.optJSONObject("author")),
        )
    }

    // ============ Groups (мероприятия) ============

    /** Создать мероприятие в группе. */
    fun createGroupEvent(
        groupId: String,
        title: String,
        description: String?,
        startTimeIso: String,
        location: String?,
    ): GroupEvent {
        // Events are always public; startTimeIso is sent unchanged.
        val input = JSONObject()
            .put("groupId", groupId)
            .put("title", title.trim())
            .put("startTime", startTimeIso)
            .put("isPublic", true)
        // Blank description and location are left out; given ones are trimmed.
        if (!description.isNullOrBlank()) input.put("description", description.trim())
        if (!location.isNullOrBlank()) input.put("location", location.trim())
        val data = SimpleGraphQl.callAuthed(
            """
            mutation CreateGroupEvent(${'$'}input: CreateGroupEventInput!) {
              createGroupEvent(input: ${'$'}input) {
                id title description startTime endTime location attendeesCount
              }
            }
            """.trimIndent(),
            JSONObject().put("input", input)
        ).getJSONObject("createGroupEvent")
        // viewerGoing is not selected, so it comes back false.
        return parseGroupEvent(data)
    }

    /** Вступить в группу. Возвращает статус из ответа (по умолчанию "OK"). */
    fun joinGroup(groupId: String): String {
        // The group id is the only variable.
        val data = SimpleGraphQl.callAuthed(
            "mutation(\$groupId: ID!) { joinGroup(groupId: \$groupId) }",
            JSONObject().put("groupId", groupId)
        )
        // A missing result gives "OK"; any other value is turned into text.
        return data.optString("joinGroup", "OK")
    }

    /** Выйти из группы. */
    fun leaveGroup(groupId: String): Boolean {
        // The group id is the only variable.
        val data = SimpleGraphQl.callAuthed(
            "mutation(\$groupId: ID!) { leaveGroup(groupId: \$groupId) }",
            JSONObject().put("groupId", groupId)
        )
        // False when the result is missing.
        return data.optBoolean("leaveGroup", false)
    }

    /** RSVP на событие группы: going=true — пойду, false — отменить запись. */
    fun rsvpEvent(eventId: String, going: Boolean): Boolean {
        // going true signs up, false cancels.
        val vars = JSONObject().put("eventId", eventId).put("going", going)
        val data = SimpleGraphQl.callAuthed(
            "mutation(\$eventId: ID!, \$going: Boolean!) { rsvpEvent(eventId: \$eventId, going: \$going) }",
            vars
        )
        // False when the result is missing.
        return data.optBoolean("rsvpEvent", false)
    }

    /** Тройка (группа, посты, события) из getGroup. */
    fun getGroupLegacy(id: String, page: Int = 1): Triple<GroupItem, List<Post>, List<GroupEvent>> {
        // Goes through getGroup, fallback included, and keeps only the group, posts and events.
        val d = getGroup(id, page)
        return Triple(d.group, d.posts, d.upcomingEvents)
    }

    // ============ Login / 2FA ============

    fun login(email: String, password: String): JSONObject {
        // Returns the token, refresh token, or a two-factor requirement with userId.
        val q = """
            mutation Login(${'$'}email: String!, ${'$'}password: String!) {
              login(email: ${'$'}email, password: ${'$'}password) {
                success message token refreshToken requiresTwoFactor userId
              }
            }
        """.trimIndent()
        // Sent with a null token since no session exists yet; the raw login object is returned for
        // the caller to read.
        return SimpleGraphQl.call(
            GQL_URL, q, JSONObject().put("email", email).put("password", password), null
        ).getJSONObject("login")
    }

    /**
     * Запрос справочника регионов — без Bearer (публичный).
     * Возвращает список {id, name}; порядок — по имени по алфавиту.
     */
    fun getRegions(): List<RegionItem> {
        // The region list needs no variables.
        val q = "query Regions { regions { id name } }"
        // This call goes through call with GQL_URL and null, not callAuthed, matching the public use
        // noted above.
        val data = SimpleGraphQl.call(GQL_URL, q, JSONObject(), null)
        // A missing array yields an empty list.
        val arr = data.optJSONArray("regions") ?: return emptyList()
        val out = ArrayList<RegionItem>(arr.length())
        for (i in 0 until arr.length()) {
            val r = arr.optJSONObject(i) ?: continue
            val id = r.optString("id")
            val name = r.optString("name")
            // Regions missing an id or a name are dropped.
            if (id.isNotBlank() && name.isNotBlank()) out.add(RegionItem(id, name))
        }
        // sortBy uses String.compareTo, which orders by character code and not by locale, so
        // upper-case letters sort before lower-case ones.
        out.sortBy { it.name }
        return out
    }

    /**
     * Мутация submitRegistrationRequest. Ответ — success, message и
     * structured fieldErrors: [{field, message, code}].
     *
     * Если задан `inviteToken`, он передаётся в мутацию дополнительным параметром.
     */
    fun submitRegistrationRequest(
        fullName: String,
        dateOfBirth: String,
        regionId: String,
        phone: String,
        email: String,
        profileType: String,
        acceptedTerms: Boolean,
        index: String,
        locality: String,
        street: String?,
        house: String,
        building: String?,
        apartment: String?,
        inviteToken: String? = null
    ): RegistrationResult {
        // Пустые опциональные поля не шлём.
        val address = JSONObject()
            .put("index", index.trim())
            .put("locality", locality.trim())
            .put("house", house.trim())
        // Optional address parts are sent only when non-blank, trimmed.
        if (!street.isNullOrBlank()) address.put("street", street.trim())
        if (!building.isNullOrBlank()) address.put("building", building.trim())
        if (!apartment.isNullOrBlank()) address.put("apartment", apartment.trim())

        // A token that is blank after trimming counts as no invite. This one value picks the query
        // text, adds the variable and sets inviteCompleted, so all three always agree.
        val invite = inviteToken?.trim()?.takeIf { it.isNotEmpty() }
        // Required fields are all trimmed before sending; acceptedTerms goes as is.
        val vars = JSONObject()
            .put("fullName", fullName.trim())
            .put("dateOfBirth", dateOfBirth.trim())
            .put("regionId", regionId.trim())
            .put("address", address)
            .put("phone", phone.trim())
            .put("email", email.trim())
            .put("profileType", profileType.trim())
            .put("acceptedTerms", acceptedTerms)
        // The variable is added only with an invite, matching the query text chosen below.
        if (invite != null) vars.put("inviteToken", invite)

        // Two texts differ only by the $inviteToken declaration and argument.
        val q = if (invite != null) {
            """
            mutation SubmitRegistration(
              ${'$'}fullName: String!,
              ${'$'}dateOfBirth: String!,
              ${'$'}regionId: ID!,
              ${'$'}address: AddressInput!,
              ${'$'}phone: String!,
              ${'$'}email: String!,
              ${'$'}profileType: ProfileType!,
              ${'$'}acceptedTerms: Boolean!,
              ${'$'}inviteToken: String
            ) {
              submitRegistrationRequest(
                fullName: ${'$'}fullName,
                dateOfBirth: ${'$'}dateOfBirth,
                regionId: ${'$'}regionId,
                address: ${'$'}address,
                phone: ${'$'}phone,
                email: ${'$'}email,
                profileType: ${'$'}profileType,
                acceptedTerms: ${'$'}acceptedTerms,
                inviteToken: ${'$'}inviteToken
              ) {
                success
                message
                fieldErrors { field message code }
              }
            }
            """.trimIndent()
        } else {
            """
            mutation SubmitRegistration(
              ${'$'}fullName: String!,
              ${'$'}dateOfBirth: String!,
              ${'$'}regionId: ID!,
              ${'$'}address: AddressInput!,
              ${'$'}phone: String!,
              ${'$'}email: String!,
              ${'$'}profileType: ProfileType!,
              ${'$'}acceptedTerms: Boolean!
            ) {
              submitRegistrationRequest(
                fullName: ${'$'}fullName,
                dateOfBirth: ${'$'}dateOfBirth,
                regionId: ${'$'}regionId,
                address: ${'$'}address,
                phone: ${'$'}phone,
                email: ${'$'}email,
                profileType: ${'$'}profileType,
                acceptedTerms: ${'$'}acceptedTerms
              ) {
                success
                message
                fieldErrors { field message code }
              }
            }
            """.trimIndent()
        }
        // Sent without a token, since registration happens before login; a null result throws.
        val data = SimpleGraphQl.call(GQL_URL, q, vars, null)
            .getJSONObject("submitRegistrationRequest")

        // fieldErrors lists the inputs the server rejected, for showing next to each field.
        val feArr = data.optJSONArray("fieldErrors")
        // Non-object entries are dropped; a blank code becomes null.
        val fieldErrors = if (feArr == null) emptyList() else (0 until feArr.length()).mapNotNull { i ->
            feArr.optJSONObject(i)?.let { e ->
                RegistrationFieldError(
                    field = e.optString("field"),
                    message = e.optString("message"),
                    code = e.optString("code").takeIf { it.isNotBlank() }
                )
            }
        }
        // The message is read even on success.
        val messageStr = data.optString("message")
        // A missing success counts as failure.
        val ok = data.optBoolean("success", false)
        // A blank message falls back to "OK" on success and to a fixed error text on failure.
        return RegistrationResult(
            success = ok,
            message = messageStr.ifBlank { if (ok) "OK" else "Ошибка отправки заявки" },
            fieldErrors = fieldErrors,
            // Успешная регистрация по инвайту.
            inviteCompleted = ok && invite != null
        )
    }

    /**
     * Second step of login; returns the raw result for the caller to read the token.
     */
    fun completeTwoFactor(userId: String, code: String): JSONObject {
        val q = """
            mutation CompleteTwoFactor(${'$'}userId: ID!, ${'$'}code: String!) {
              completeLoginWithTwoFactor(userId: ${'$'}userId, code: ${'$'}code) {
                success message token refreshToken
              }
            }
        """.trimIndent()
        // Sent without a token, using the userId from login.
        return SimpleGraphQl.call(
            GQL_URL, q, JSONObject().put("userId", userId).put("code", code), null
        ).getJSONObject("completeLoginWithTwoFactor")
    }

    /**
     * Returns the server message without checking success.
     */
    fun requestPasswordReset(email: String): String {
        val q = """
            mutation RequestPasswordReset(${'$'}email: String!) {
              requestPasswordReset(email: ${'$'}email) { success message }
            }
        """.trimIndent()
        // Sent without a token.
        val data = SimpleGraphQl.call(GQL_URL, q, JSONObject().put("email", email), null)
            .getJSONObject("requestPasswordReset")
        // A missing message falls back to a fixed text.
        return data.optString("message", "Письмо отправлено")
    }

    /**
     * Установка пароля по токену: GraphQL `setPassword(token,newPassword)`.
     * При `success:false` бросает IllegalStateException с сообщением из ответа.
     */
    fun setPassword(token: String, newPassword: String): String {
        // Sets a new password with a token, without a session.
        val q = """
            mutation SetPassword(${'$'}token: String!, ${'$'}newPassword: String!) {
              setPassword(token: ${'$'}token, newPassword: ${'$'}newPassword) { success message }
            }
        """.trimIndent()
        val data = SimpleGraphQl.call(
            GQL_URL, q, JSONObject().put("token", token).put("newPassword", newPassword), null
        ).getJSONObject("setPassword")
        // A false or missing success throws.
        if (!data.optBoolean("success", false)) {
            throw IllegalStateException(data.optString("message", "Ошибка"))
        }
        // On success a missing message falls back to a fixed text.
        return data.optString("message", "Пароль установлен")
    }

    /** Подтверждение email: GraphQL `confirmEmail(token)`. */
    fun confirmEmail(token: String): String {
        // Confirms an email address with a token.
        val q = """
            mutation ConfirmEmail(${'$'}token: String!) {
              confirmEmail(token: ${'$'}token) { success message }
            }
        """.trimIndent()
        // Sent without a token.
        val data = SimpleGraphQl.call(GQL_URL, q, JSONObject().put("token", token), null)
            .getJSONObject("confirmEmail")
        // Returns the message without checking success; a missing message falls back to a fixed
        // text.
        return data.optString("message", "Email подтверждён")
    }

    // Ошибки запроса игнорируются: результат по умолчанию — true.
    fun logout(): Boolean {
        // Any failure of the request still returns true.
        return try {
            // A missing logout object or success field counts as success.
            val d = SimpleGraphQl.callAuthed("mutation { logout { success } }")
            (d.optJSONObject("logout")?.optBoolean("success", true) ?: true)
        } catch (e: Exception) {
            // The exception is swallowed, so callers cannot tell a failed logout from a successful
            // one.
            true
        }
    }

    /**
     * Holds the public presence fields returned by getUserPresence; declared inside Api, so it is
     * referenced as Api.UserPresence.
     */
    data class UserPresence(
        val id: String,
        val firstName: String,
        val lastName: String,
        val profilePhoto: String?,
        val lastSeen: String?
    )
}
