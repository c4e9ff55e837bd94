/*
 * Sends an RSVP of true for the event's id, returning Api.rsvpEvent's Boolean.
 */
package ru.welberen.mobile.ui.groups

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.GroupEvent

internal suspend fun rsvpToEvent(event: GroupEvent): Boolean = Api.rsvpEvent(event.id, true)
