/*
 * Fetches the help article and the user's support tickets, and creates tickets and replies,
 * through SimpleGraphQl.callAuthed. Each public method builds a GraphQL string, puts its variables
 * in a JSONObject, reads one top-level field from the returned object and maps it to HelpContent,
 * SupportTicket or SupportTicketMessage. Both ticket queries request the same field set, so
 * parseTicket can map either result. Blank optional strings become null, and a blank priority
 * becomes MEDIUM. Reads fall back on missing lists, while the two mutations use getJSONObject and
 * throw JSONException when their result field is absent.
 */
package ru.welberen.mobile.data

import org.json.JSONArray
import org.json.JSONObject
import ru.welberen.mobile.SimpleGraphQl

object HelpApi {

    /**
     * Defaults to the main slug. A missing helpContent object throws IllegalStateException instead
     * of returning an empty article, and a blank title falls back to a generic help label.
     */
    fun getHelpContent(slug: String = "main"): HelpContent {
        val q = """
            query HelpContent(${'$'}slug: String!) {
              helpContent(slug: ${'$'}slug) {
                id title slug content updatedAt
              }
            }
        """.trimIndent()
        val vars = JSONObject().put("slug", slug)
        val node = SimpleGraphQl.callAuthed(q, vars).optJSONObject("helpContent")
            ?: throw IllegalStateException("База знаний не найдена")
        return HelpContent(
            id = node.optString("id"),
            title = node.optString("title").ifBlank { "Помощь" },
            slug = node.optString("slug"),
            contentHtml = node.optString("content"),
            updatedAt = node.optString("updatedAt").takeIf { it.isNotBlank() },
        )
    }

    fun myTickets(status: String? = null): List<SupportTicket> {
        val q = """
            query MyTickets(${'$'}status: String) {
              myTickets(status: ${'$'}status) {
                id subject status priority lastActivityAt
                messages { id senderId message createdAt }
              }
            }
        """.trimIndent()
        // A null or blank status is left out entirely, so the nullable $status variable is unset
        // rather than an empty string.
        val vars = JSONObject().apply { if (!status.isNullOrBlank()) put("status", status) }
        val arr = SimpleGraphQl.callAuthed(q, vars).optJSONArray("myTickets") ?: JSONArray()
        // Entries that are not objects are skipped by mapNotNull, so the list can be shorter than
        // the array. A missing myTickets field yields an empty list.
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::parseTicket) }
    }

    fun createTicket(subject: String, message: String, priority: String = "MEDIUM"): SupportTicket {
        val mutation = """
            mutation CreateTicket(${'$'}input: CreateTicketInput!) {
              createTicket(input: ${'$'}input) {
                id subject status priority lastActivityAt
                messages { id senderId message createdAt }
              }
            }
        """.trimIndent()
        // The default MEDIUM matches the fallback parseTicket uses when the server returns a blank
        // priority.
        val input = JSONObject().put("subject", subject).put("message", message).put("priority", priority)
        val data = SimpleGraphQl.callAuthed(mutation, JSONObject().put("input", input))
        // getJSONObject throws JSONException if createTicket is missing or is not an object.
        return parseTicket(data.getJSONObject("createTicket"))
    }

    fun addTicketMessage(ticketId: String, message: String): SupportTicketMessage {
        val mutation = """
            mutation AddTicketMessage(${'$'}input: AddTicketMessageInput!) {
              addTicketMessage(input: ${'$'}input) {
                id ticketId senderId message createdAt
              }
            }
        """.trimIndent()
        val input = JSONObject().put("ticketId", ticketId).put("message", message)
        // Unlike the read queries, this fails with JSONException when addTicketMessage is absent.
        val node = SimpleGraphQl.callAuthed(mutation, JSONObject().put("input", input))
            .getJSONObject("addTicketMessage")
        // Maps id, senderId, message and createdAt the same way parseTicket maps each nested
        // message, turning blank strings into null.
        return SupportTicketMessage(
            id = node.optString("id"),
            senderId = node.optString("senderId").takeIf { it.isNotBlank() },
            message = node.optString("message"),
            createdAt = node.optString("createdAt").takeIf { it.isNotBlank() },
        )
    }

    private fun parseTicket(o: JSONObject): SupportTicket {
        // A missing messages field gives a ticket with an empty message list instead of failing.
        val msgs = o.optJSONArray("messages") ?: JSONArray()
        return SupportTicket(
            id = o.optString("id"),
            subject = o.optString("subject"),
            status = o.optString("status"),
            priority = o.optString("priority").ifBlank { "MEDIUM" },
            lastActivityAt = o.optString("lastActivityAt").takeIf { it.isNotBlank() },
            messages = (0 until msgs.length()).mapNotNull { i ->
                msgs.optJSONObject(i)?.let { m ->
                    SupportTicketMessage(
                        id = m.optString("id"),
                        senderId = m.optString("senderId").takeIf { it.isNotBlank() },
                        message = m.optString("message"),
                        createdAt = m.optString("createdAt").takeIf { it.isNotBlank() },
                    )
                }
            },
        )
    }
}
