package ru.welberen.mobile.data

data class ChatListItem(
    val id: String,
    val title: String,
    val subtitle: String?,
    val avatarUrl: String?,
    val lastMessageAt: String?,
    val unreadCount: Int,
    val kind: ChatKind,
    /** Для DM: id собеседника. */
    val peerUserId: String? = null,
    /** Для DM: время последней активности собеседника. */
    val lastSeen: String? = null,
    /** Для GROUP. */
    val memberCount: Int = 0,
    /** Для GROUP: id создателя. */
    val createdBy: String? = null,
    /** Для GROUP: описание. */
    val description: String? = null,
    /**
     * Системный DM с самим собой (избранное / сохранённые сообщения).
     */
    val isSavedMessages: Boolean = false,
) {
    /** Ключ разговора: DM_uuid1_uuid2 для DM, id для групп. */
    fun conversationKey(myUserId: String): String? = when (kind) {
        ChatKind.DIRECT -> {
            // Without peerUserId, the peer is taken from an id prefixed "dm:" or "dm_". An id with
            // neither prefix gives null.
            val peer = peerUserId
                ?: id.removePrefix("dm:").removePrefix("dm_").takeIf { it.isNotBlank() && it != id }
            // Sorting gives both sides the same key, e.g. user "b" with peer "a" gives "DM_a_b". A
            // blank id on either side yields null.
            if (peer.isNullOrBlank() || myUserId.isBlank()) null
            else "DM_" + listOf(myUserId, peer).sorted().joinToString("_")
        }
        // A blank group id yields null instead of an empty key.
        ChatKind.GROUP -> id.takeIf { it.isNotBlank() }
    }

    /**
     * savedMessages sets the peer to the user, so its key is "DM_<me>_<me>".
     */
    companion object {
        /** Id системного чата с самим собой. */
        const val SAVED_MESSAGES_ID = "dm:saved"

        /** Чат «Избранное» (сохранённые сообщения). */
        fun savedMessages(
            myUserId: String,
            lastMessageAt: String? = null,
            unreadCount: Int = 0,
            subtitle: String? = null,
        ) = ChatListItem(
            id = SAVED_MESSAGES_ID,
            title = "Избранное",
            subtitle = subtitle ?: "Сохранённые сообщения",
            avatarUrl = null,
            lastMessageAt = lastMessageAt,
            unreadCount = unreadCount,
            kind = ChatKind.DIRECT,
            peerUserId = myUserId,
            isSavedMessages = true,
        )
    }
}
