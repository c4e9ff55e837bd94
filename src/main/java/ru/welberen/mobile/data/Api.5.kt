package ru.welberen.mobile.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.welberen.mobile.SimpleGraphQl

object Api {

    fun getOnlineUsersList(): Set<String> {
        val data = SimpleGraphQl.callAuthed("""query { onlineUsersList }""")
        // An absent list gives an empty set. Blank ids are skipped, and the set removes
        // duplicates.
        val arr = data.optJSONArray("onlineUsersList") ?: return emptySet()
        val out = mutableSetOf<String>()
        for (i in 0 until arr.length()) {
            val id = arr.optString(i).orEmpty()
            if (id.isNotBlank()) out.add(id)
        }
        return out
    }

    /**
     * A null object returns null, so callers using mapNotNull drop that entry. Blank optional
     * fields become null rather than empty strings.
     */
    private fun parseFriendUser(obj: org.json.JSONObject?): FriendUser? {
        if (obj == null) return null
        return FriendUser(
            id = obj.optString("id").orEmpty(),
            firstName = obj.optString("firstName").orEmpty(),
            lastName = obj.optString("lastName").orEmpty(),
            profilePhotoUrl = resolveUrl(obj.optString("profilePhoto").takeIf { it.isNotBlank() }),
            profileType = obj.optString("profileType").takeIf { it.isNotBlank() },
            lastSeen = obj.optString("lastSeen").takeIf { it.isNotBlank() },
            regionName = obj.optJSONObject("region")
                ?.optString("name")
                ?.takeIf { it.isNotBlank() }
        )
    }

    private fun parseFriendRequest(obj: org.json.JSONObject, fromIncoming: Boolean): FriendRequestItem? {
        // fromIncoming chooses which side of the request is shown. Incoming requests read
        // "fromUser" and outgoing ones read "toUser".
        val user = parseFriendUser(obj.optJSONObject(if (fromIncoming) "fromUser" else "toUser")) ?: return null
        return FriendRequestItem(
            id = obj.optString("id").orEmpty(),
            status = obj.optString("status").takeIf { it.isNotBlank() },
            createdAt = obj.optString("createdAt").takeIf { it.isNotBlank() },
            user = user
        )
    }

    /**
     * A single query loads friends, both request directions and online ids. Any list absent from
     * the response is treated as empty.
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

        val friendsArr = data.optJSONArray("myFriends") ?: JSONArray()
        val incomingArr = data.optJSONArray("incomingFriendRequests") ?: JSONArray()
        val outgoingArr = data.optJSONArray("outgoingFriendRequests") ?: JSONArray()
        val onlineArr = data.optJSONArray("onlineUsersList") ?: JSONArray()

        val friends = (0 until friendsArr.length()).mapNotNull { i ->
            parseFriendUser(friendsArr.optJSONObject(i))
        }

        // Unlike the friends list, getJSONObject throws JSONException when an element is not an
        // object. A request whose user object is absent is skipped.
        val incoming = (0 until incomingArr.length()).mapNotNull { i ->
            parseFriendRequest(incomingArr.getJSONObject(i), fromIncoming = true)
        }

        val outgoing = (0 until outgoingArr.length()).mapNotNull { i ->
            parseFriendRequest(outgoingArr.getJSONObject(i), fromIncoming = false)
        }

        val online = mutableSetOf<String>()
        for (i in 0 until onlineArr.length()) {
            val id = onlineArr.optString(i).orEmpty()
            if (id.isNotBlank()) online.add(id)
        }

        return ContactsBundle(friends, incoming, outgoing, online)
    }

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

        // Only ids are collected. Blank or missing ids are dropped, and toSet removes duplicates.
        val friendIds = (0 until friends.length()).mapNotNull { i ->
            friends.optJSONObject(i)?.optString("id")?.takeIf { it.isNotBlank() }
        }.toSet()

        val incomingIds = (0 until incoming.length()).mapNotNull { i ->
            incoming.optJSONObject(i)?.optJSONObject("fromUser")?.optString("id")?.takeIf { it.isNotBlank() }
        }.toSet()

        val outgoingIds = (0 until outgoing.length()).mapNotNull { i ->
            outgoing.optJSONObject(i)?.optJSONObject("toUser")?.optString("id")?.takeIf { it.isNotBlank() }
        }.toSet()

        return FriendRelationIds(friendIds, incomingIds, outgoingIds)
    }

    fun searchUsers(query: String, limit: Int = 30): List<SearchUserItem> {
        val q = query.trim()
        // A blank query returns an empty list without any network call.
        if (q.isBlank()) return emptyList()

        // Any run of whitespace separates tokens, so "a  b c d" gives firstName "a", lastName "b"
        // and patronymic "c". Tokens after the third are dropped, and missing ones are sent as
        // empty strings.
        val parts = q.split(Regex("\\s+")).filter { it.isNotBlank() }
        val fullName = JSONObject().apply {
            put("firstName", parts.getOrNull(0).orEmpty())
            put("lastName", parts.getOrNull(1).orEmpty())
            put("patronymic", parts.getOrNull(2).orEmpty())
        }

        val filter = JSONObject().apply {
            put("fullName", fullName)
            put("limit", limit)
        }

        // Inside a raw string, ${'$'} is how a literal dollar sign is written for the GraphQL
        // variable, since raw strings have no escape sequences.
        val data = SimpleGraphQl.callAuthed("""
            query SearchUsers(${'$'}filter: UserFilterInput!) {
              searchUsers(filter: ${'$'}filter) {
                id firstName lastName patronymic profilePhoto
                profileType lastSeen messagePrivacy
                region { id name }
              }
            }
        """.trimIndent(), JSONObject().put("filter", filter))

        val arr = data.optJSONArray("searchUsers") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val obj = arr.optJSONObject(i) ?: return@mapNotNull null
            SearchUserItem(
                id = obj.optString("id").orEmpty(),
                firstName = obj.optString("firstName").orEmpty(),
                lastName = obj.optString("lastName").orEmpty(),
                patronymic = obj.optString("patronymic").takeIf { it.isNotBlank() },
                profilePhotoUrl = resolveUrl(obj.optString("profilePhoto").takeIf { it.isNotBlank() }),
                profileType = obj.optString("profileType").takeIf { it.isNotBlank() },
                lastSeen = obj.optString("lastSeen").takeIf { it.isNotBlank() },
                messagePrivacy = obj.optString("messagePrivacy").takeIf { it.isNotBlank() },
                regionName = obj.optJSONObject("region")?.optString("name")?.takeIf { it.isNotBlank() }
            )
        }
    }

    fun sendFriendRequest(toUserId: String): Boolean {
        val data = SimpleGraphQl.callAuthed("""
            mutation SendFriendRequest(${'$'}toUserId: ID!) {
              sendFriendRequest(toUserId: ${'$'}toUserId) { id status }
            }
        """.trimIndent(), JSONObject().put("toUserId", toUserId))
        // Success here only means the server returned a result object. The returned status is not
        // checked.
        return data.optJSONObject("sendFriendRequest") != null
    }

    fun acceptFriendRequest(requestId: String): Boolean {
        val data = SimpleGraphQl.callAuthed("""
            mutation AcceptFriendRequest(${'$'}requestId: ID!) {
              acceptFriendRequest(requestId: ${'$'}requestId) { id status }
            }
        """.trimIndent(), JSONObject().put("requestId", requestId))
        return data.optJSONObject("acceptFriendRequest") != null
    }

    fun rejectFriendRequest(requestId: String): Boolean {
        val data = SimpleGraphQl.callAuthed("""
            mutation RejectFriendRequest(${'$'}requestId: ID!) {
              rejectFriendRequest(requestId: ${'$'}requestId) { id status }
            }
        """.trimIndent(), JSONObject().put("requestId", requestId))
        return data.optJSONObject("rejectFriendRequest") != null
    }

    @Throws(JSONException::class)
    fun markConversationAsRead(conversationId: String): Boolean {
        // A blank id returns false without sending the mutation.
        if (conversationId.isBlank()) return false
        val data = SimpleGraphQl.callAuthed("""
            mutation(${'$'}conversationId: ID!) { markConversationAsRead(conversationId: ${'$'}conversationId) }
        """.trimIndent(), JSONObject().put("conversationId", conversationId))
        // If the field is absent or not a boolean, the result is false.
        return data.optBoolean("markConversationAsRead", false)
    }

}
