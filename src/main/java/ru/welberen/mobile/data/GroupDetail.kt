package ru.welberen.mobile.data

/**
 * A group page as one query returns it: the group and its first page of each tab.
 */
data class GroupDetail(
    val group: GroupItem,
    val posts: List<Post>,
    val upcomingEvents: List<GroupEvent>,
    val members: List<GroupMember>,
    val announcements: List<GroupAnnouncement>,
    val joinRequests: List<GroupJoinRequest>,
)
