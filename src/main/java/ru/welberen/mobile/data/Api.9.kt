package ru.welberen.mobile.data

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

import ru.welberen.mobile.SimpleGraphQl

object Api {
    fun sendDirectMessage(receiverId: String, text: String, attachmentsJson: String? = null, replyToId: String? = null): ChatMessage {
        // The mutation declares content, iv and authTag as non-null strings, so even plain text
        // goes through encodePlainMessage to produce all three.
        val (content, iv, authTag) = encodePlainMessage(text)
        val vars = JSONObject()
            .put("receiverId", receiverId)
            .put("content", content)
            .put("iv", iv)
            .put("authTag", authTag)
            .put("messageType", "TEXT")
        // Here attachments go as a single string variable, unlike sendChatMessage, which sends an
        // array. A null or blank value leaves the key out, so the server receives null.
        if (!attachmentsJson.isNullOrBlank()) vars.put("attachments", attachmentsJson)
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
        val m = data.getJSONObject("sendMessage")
        val base = parseChatMessage(m, meId = null)
        // Server returns the stored message; mark as mine locally.
        return base.copy(isMine = true)
    }

    fun sendChatMessage(chatId: String, text: String, attachments: JSONArray? = null, replyToId: String? = null): ChatMessage {
        // Attachments are sent as an array of strings.
        val attachmentsArr: JSONArray? = attachments?.let { src ->
            val out = JSONArray()
            // Non-string entries are stringified, so a JSONObject becomes its JSON text and a null
            // entry becomes the text "null".
            for (i in 0 until src.length()) {
                val it = src.opt(i)
                out.put(if (it is String) it else it.toString())
            }
            out
        }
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
        val m = data.getJSONObject("sendChatMessage")
        // The sender id is not passed to the parser, so ownership is set explicitly on the
        // returned copy.
        return parseChatMessage(m, meId = null).copy(isMine = true)
    }

    fun uploadMessageAttachments(files: List<Pair<String, File>>): JSONArray {
        val res = SimpleGraphQl.uploadFiles(
            query = "mutation(\$files: [Upload!]!) {\n  uploadMessageAttachments(files: \$files)\n}",
            varName = "files",
            files = files,
            extraVars = null,
        )
        // A missing or non-array result yields an empty array rather than an exception.
        return when (val a = res.opt("uploadMessageAttachments")) {
            is JSONArray -> a
            else -> JSONArray()
        }
    }

    fun sendVoiceMessage(
        receiverId: String,
        file: File,
        mime: String,
        durationSec: Int,
        replyToId: String? = null,
    ): ChatMessage {
        // Clamp to 1..300 seconds, e.g. 0 becomes 1 and 450 becomes 300.
        val dur = durationSec.coerceIn(1, 300)
        val vars = JSONObject()
            .put("receiverId", receiverId)
            .put("duration", dur)
            .apply { if (!replyToId.isNullOrBlank()) put("replyToId", replyToId) }
        val data = SimpleGraphQl.uploadSingle(
            """
                mutation SendVoice(${"$"}receiverId: ID, ${"$"}voiceFile: Upload!, ${"$"}duration: Int!, ${"$"}replyToId: ID) {
                  sendVoiceMessage(receiverId: ${"$"}receiverId, voiceFile: ${"$"}voiceFile, duration: ${"$"}duration, replyToId: ${"$"}replyToId) {
                    $chatMessageFields
                  }
                }
            """.trimIndent(),
            fileVar = "voiceFile",
            mime = mime,
            file = file,
            vars = vars,
            null,
        )
        val m = data.getJSONObject("sendVoiceMessage")
        return parseChatMessage(m, meId = null).copy(isMine = true)
    }

    fun sendVideoCircle(
        receiverId: String,
        file: File,
        mime: String,
        durationSec: Int,
        replyToId: String? = null,
    ): ChatMessage {
        // Video circles are clamped more tightly, to 1..60 seconds, e.g. 90 becomes 60.
        val dur = durationSec.coerceIn(1, 60)
        val vars = JSONObject()
            .put("receiverId", receiverId)
            .put("duration", dur)
            .apply { if (!replyToId.isNullOrBlank()) put("replyToId", replyToId) }
        val data = SimpleGraphQl.uploadSingle(
            """
                mutation SendCircle(${"$"}receiverId: ID, ${"$"}videoFile: Upload!, ${"$"}duration: Int!, ${"$"}replyToId: ID) {
                  sendVideoCircle(receiverId: ${"$"}receiverId, videoFile: ${"$"}videoFile, duration: ${"$"}duration, replyToId: ${"$"}replyToId) {
                    $chatMessageFields
                  }
                }
            """.trimIndent(),
            fileVar = "videoFile",
            mime = mime,
            file = file,
            vars = vars,
            null,
        )
        val m = data.getJSONObject("sendVideoCircle")
        return parseChatMessage(m, meId = null).copy(isMine = true)
    }

    private fun parseModules(raw: Any?): GroupModules {
        // Unparsable or unexpected input falls back to GroupModules() with no error.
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
     * A missing key or explicit JSON null gives the default. optBoolean also gives the default for
     * values it cannot read as a boolean.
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
        return (0 until arr.length()).mapNotNull { i ->
            when (val item = arr.opt(i)) {
                null -> null
                is JSONObject -> {
                    // Object entries without a non-blank phone are dropped. A blank label becomes
                    // null.
                    val phone = item.optString("phone").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    BusinessPhone(phone = phone, label = item.optString("label").takeIf { it.isNotBlank() })
                }
                is String -> item.trim().takeIf { it.isNotEmpty() }?.let { BusinessPhone(phone = it) }
                else -> null
            }
        }
    }

    private fun parseBusinessWorkingHours(raw: Any?): Map<String, BusinessDayHours>? {
        val obj = when (raw) {
            is JSONObject -> raw
            is String -> runCatching { JSONObject(raw) }.getOrNull()
            else -> null
        } ?: return null
        // An empty object means "no hours" (null), not an empty map.
        if (obj.length() == 0) return null
        val out = mutableMapOf<String, BusinessDayHours>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val day = keys.next()
            // Days whose value is not an object are skipped. Day keys are kept exactly as the
            // server sends them.
            val dayObj = obj.optJSONObject(day) ?: continue
            out[day] = BusinessDayHours(
                open = dayObj.optString("open").takeIf { it.isNotBlank() },
                close = dayObj.optString("close").takeIf { it.isNotBlank() },
                isOpen = dayObj.optBoolean("isOpen", false),
            )
        }
        // If every day was skipped, the result is null as well.
        return out.takeIf { it.isNotEmpty() }
    }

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
        enabledModules = parseModules(if (g.has("enabledModules") && !g.isNull("enabledModules")) g.get("enabledModules") else null),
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
    )

    /**
     * A null array gives an empty list. getJSONObject throws on any non-object element, which
     * fails the whole list.
     */
    private fun parseGroups(arr: JSONArray?): List<GroupItem> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { parseGroup(arr.getJSONObject(it)) }
    }

    private fun parseGroupPost(p: JSONObject): Post {
        val mediaArr = p.optJSONArray("media")
        val media = if (mediaArr == null) emptyList() else {
            (0 until mediaArr.length()).mapNotNull { j ->
                mediaArr.optJSONObject(j)?.let { m ->
                    val raw = m.optString("url").takeIf { it.isNotBlank() }
                        ?: m.optString("filePath").takeIf { it.isNotBlank() }
                        ?: m.optString("publicUrl").takeIf { it.isNotBlank() }
                    // Media whose URL does not resolve is left out rather than shown broken.
                    val resolved = resolveUrl(raw) ?: return@mapNotNull null
                    PostMedia(url = resolved, type = m.optString("type").takeIf { it.isNotBlank() })
                }
            }
        }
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
}
