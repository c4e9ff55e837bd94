package ru.welberen.mobile.data

import java.io.File

import org.json.JSONObject

import ru.welberen.mobile.SimpleGraphQl

object Api {

    fun updateProfile(userId: String, profileType: String, profilePayload: JSONObject): User {
        // A blank type falls back to "USER". An unknown type is still sent as profileType, but its
        // payload goes under userProfile/UserProfileInput.
        val type = profileType.trim().ifBlank { "USER" }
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
        // The variable name and input type are spliced into the query text, so the declared
        // variable always matches the key put into vars below. ${'$'} emits a literal dollar sign
        // inside the raw string.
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
        val vars = JSONObject()
            .put("userId", userId)
            .put("profileType", type)
            .put(profileKey, profilePayload)
        // getJSONObject throws if the mutation returned no updateProfile object.
        val me = SimpleGraphQl.callAuthed(q, vars).getJSONObject("updateProfile")
        return parseUser(me)
    }

    fun updateUser(userId: String, firstName: String, lastName: String, phone: String?): User {
        val q = "mutation UpdateUser(\$userId: ID!, \$firstName: String, \$lastName: String, \$phone: String) {\n" +
            "  updateUser(userId: \$userId, firstName: \$firstName, lastName: \$lastName, phone: \$phone) {\n" +
            "    id firstName lastName email phone profileType profilePhoto\n" +
            "  }\n}"
        val vars = JSONObject().put("userId", userId).put("firstName", firstName).put("lastName", lastName)
            .put("phone", phone ?: JSONObject.NULL)
        val me = SimpleGraphQl.callAuthed(q, vars).getJSONObject("updateUser")
        return parseUser(me)
    }

    fun updateProfilePhoto(userId: String, mime: String, file: File): User {
        val q = "mutation UpdateProfilePhoto(\$userId: ID!, \$profilePhoto: Upload) {\n" +
            "  updateUser(userId: \$userId, profilePhoto: \$profilePhoto) {\n" +
            "    id firstName lastName email phone profileType profilePhoto\n" +
            "  }\n}"
        // Only userId goes in the variables. The file is attached under "profilePhoto", which must
        // match the Upload variable name in the query.
        val me = SimpleGraphQl.uploadSingle(
            q, "profilePhoto", mime, file,
            JSONObject().put("userId", userId), null
        ).getJSONObject("updateUser")
        return parseUser(me)
    }

    fun changePassword(userId: String, oldPassword: String, newPassword: String): Boolean {
        val q = "mutation ChangePassword(\$userId: ID!, \$oldPassword: String!, \$newPassword: String!) {\n" +
            "  changePassword(userId: \$userId, oldPassword: \$oldPassword, newPassword: \$newPassword)\n}"
        val vars = JSONObject().put("userId", userId).put("oldPassword", oldPassword).put("newPassword", newPassword)
        // A missing or non-boolean result is reported as false.
        return SimpleGraphQl.callAuthed(q, vars).optBoolean("changePassword", false)
    }

    private val storyFields: String

    private fun parseStory(o: JSONObject): StoryItem {
        // Media with a blank id is treated as no media at all. Blank paths become null.
        val media = o.optJSONObject("media")?.let {
            val mid = it.optString("id")
            if (mid.isBlank()) null
            else StoryMedia(
                id = mid,
                filePath = it.optString("filePath").takeIf { p -> p.isNotBlank() },
                thumbnailPath = it.optString("thumbnailPath").takeIf { p -> p.isNotBlank() }
            )
        }
        // No reaction, or a blank type, gives null.
        val myReaction = o.optJSONObject("currentUserReaction")?.optString("type")
            ?.takeIf { it.isNotBlank() }
        return StoryItem(
            id = o.optString("id"),
            type = o.optString("type").takeIf { it.isNotBlank() },
            caption = o.optString("caption").takeIf { it.isNotBlank() },
            media = media,
            viewCount = o.optInt("viewCount", 0),
            reactionCount = o.optInt("reactionCount", 0),
            createdAt = o.optString("createdAt").takeIf { it.isNotBlank() },
            expiresAt = o.optString("expiresAt").takeIf { it.isNotBlank() },
            isViewedByCurrentUser = o.optBoolean("isViewedByCurrentUser", false),
            author = parseAuthor(o.optJSONObject("author")),
            visibility = o.optString("visibility").takeIf { it.isNotBlank() },
            allowReactions = o.optBoolean("allowReactions", true),
            currentUserReactionType = myReaction,
            isLive = o.optBoolean("isLive", false) || o.optString("type").equals("LIVE", ignoreCase = true),
            sfuRoomId = o.optString("sfuRoomId").takeIf { it.isNotBlank() }
        )
    }

    fun getStoryFeed(limit: Int = 30): List<StoryItem> {
        val q = """
            query GetStoryFeed(${'$'}filters: String) {
              getStoryFeed(filters: ${'$'}filters) {
                $storyFields
              }
            }
            """.trimIndent()
        // filters is a JSON string nested inside the variables, not an object. For example, limit
        // 30 sends "{\"limit\":30}".
        val filters = JSONObject().put("limit", limit).toString()
        val vars = JSONObject().put("filters", filters)
        // A missing or null array yields an empty list. A non-object element makes getJSONObject
        // throw.
        val arr = SimpleGraphQl.callAuthed(q, vars).optJSONArray("getStoryFeed") ?: return emptyList()
        return (0 until arr.length()).map { parseStory(arr.getJSONObject(it)) }
    }

    fun markStoryAsViewed(storyId: String) {
        val q = "mutation MarkStoryViewed(\$storyId: ID!) {\n" +
            "  markStoryAsViewed(storyId: \$storyId) { success }\n}"
        // The response is not inspected, so a success of false is silently ignored.
        SimpleGraphQl.callAuthed(q, JSONObject().put("storyId", storyId))
    }

    fun createStory(file: File, mime: String, caption: String? = null, visibility: String = "PUBLIC"): StoryItem {
        val q = """
                mutation CreateStory(${'$'}input: CreateStoryInput!, ${'$'}mediaFile: Upload!) {
                  createStory(input: ${'$'}input, mediaFile: ${'$'}mediaFile) {
                    success message
                    story { $storyFields }
                  }
                }
            """.trimIndent()
        // Only MIME types starting with "video" become VIDEO. Everything else, such as
        // "image/jpeg" or an upper-case "VIDEO/mp4", is sent as PHOTO.
        val type = if (mime.startsWith("video")) "VIDEO" else "PHOTO"
        // Matching ignores case. "FRIENDS" is accepted as an alias, and any unrecognised value
        // becomes PUBLIC.
        val vis = when (visibility.uppercase()) {
            "PRIVATE" -> "PRIVATE"
            "FRIENDS_ONLY", "FRIENDS" -> "FRIENDS_ONLY"
            else -> "PUBLIC"
        }
        val input = JSONObject()
            .put("type", type)
            .put("visibility", vis)
            .put("allowReactions", true)
            .put("allowScreenshots", true)
        // The caption key is omitted entirely when the caption is null or blank.
        if (!caption.isNullOrBlank()) input.put("caption", caption)
        val vars = JSONObject().put("input", input)
        val resp = SimpleGraphQl.uploadSingle(q, "mediaFile", mime, file, vars, null).getJSONObject("createStory")
        // A failed creation throws, using the server message when it is non-blank and a fixed text
        // otherwise.
        if (!resp.optBoolean("success", false)) {
            throw RuntimeException(resp.optString("message").ifBlank { "Не удалось создать историю" })
        }
        return parseStory(resp.getJSONObject("story"))
    }

    fun addStoryReaction(storyId: String, type: String): Boolean {
        val q = "mutation AddStoryReaction(\$storyId: ID!, \$type: StoryReactionType!) {\n" +
            "  addStoryReaction(storyId: \$storyId, type: \$type) { success message }\n}"
        val vars = JSONObject().put("storyId", storyId).put("type", type)
        // getJSONObject throws if the payload is absent. A false success throws rather than
        // returning false.
        val r = SimpleGraphQl.callAuthed(q, vars).getJSONObject("addStoryReaction")
        if (!r.optBoolean("success", false)) {
            throw RuntimeException(r.optString("message").ifBlank { "Не удалось поставить реакцию" })
        }
        // Always true here, because every failure path throws.
        return true
    }

    fun removeStoryReaction(storyId: String): Boolean {
        val q = "mutation RemoveStoryReaction(\$storyId: ID!) {\n" +
            "  removeStoryReaction(storyId: \$storyId) { success message }\n}"
        val vars = JSONObject().put("storyId", storyId)
        // Unlike add and delete, a failed removal returns false instead of throwing.
        return SimpleGraphQl.callAuthed(q, vars).getJSONObject("removeStoryReaction")
            .optBoolean("success", false)
    }

    fun deleteStory(storyId: String): Boolean {
        val q = "mutation DeleteStory(\$storyId: ID!) {\n" +
            "  deleteStory(storyId: \$storyId) { success message }\n}"
        val r = SimpleGraphQl.callAuthed(q, JSONObject().put("storyId", storyId)).getJSONObject("deleteStory")
        if (!r.optBoolean("success", false)) {
            throw RuntimeException(r.optString("message").ifBlank { "Не удалось удалить" })
        }
        return true
    }

    fun getStoryViews(storyId: String, limit: Int = 50): List<StoryViewerInfo> {
        val q = "query GetStoryViews(\$storyId: ID!, \$limit: Int) {\n" +
            "  getStoryViews(storyId: \$storyId, limit: \$limit) {\n" +
            "    id createdAt\n" +
            "    viewer { id firstName lastName profilePhoto }\n  }\n}"
        val vars = JSONObject().put("storyId", storyId).put("limit", limit)
        val arr = SimpleGraphQl.callAuthed(q, vars).optJSONArray("getStoryViews") ?: return emptyList()
        // Entries that are not objects are skipped rather than failing the whole list.
        return (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            StoryViewerInfo(
                id = o.optString("id"),
                viewer = parseAuthor(o.optJSONObject("viewer")),
                createdAt = o.optString("createdAt").takeIf { s -> s.isNotBlank() }
            )
        }
    }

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

}
