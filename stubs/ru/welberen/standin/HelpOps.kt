// Stand-in for the portal's help-desk resolvers (all need a bearer): the knowledge base by slug, the
// caller's tickets, a new ticket and a reply in a ticket's thread.
package ru.welberen.standin

import graphql.schema.DataFetcher
import java.time.Instant
import java.util.UUID

class HelpOps(private val store: Store) : Resolvers {
    override val queries: Map<String, DataFetcher<*>> = mapOf(
        "helpContent" to DataFetcher { env ->
            env.caller()
            store.helpArticles.find { it["slug"] == env.arg<String>("slug") }
        },
        "myTickets" to DataFetcher { env ->
            val me = env.caller()
            val status = env.getArgument<String>("status")
            store.tickets.filter { it.userId == me.id && (status == null || it.status == status) }
                .sortedByDescending { it.lastActivityAt }
        },
    )

    override val mutations: Map<String, DataFetcher<*>> = mapOf(
        "createTicket" to DataFetcher { env ->
            val me = env.caller()
            val input = env.arg<Map<String, Any?>>("input")
            val subject = (input["subject"] as String).trim()
            val message = (input["message"] as String).trim()
            if (subject.isEmpty() || message.isEmpty()) throw GqlError("Укажите тему и текст обращения")
            val now = Instant.now()
            val ticket = Ticket(UUID.randomUUID().toString(), me.id, subject, "OPEN", input["priority"] as String? ?: "MEDIUM", now)
            ticket.messages += TicketMessage(UUID.randomUUID().toString(), ticket.id, me.id, message, now)
            store.tickets += ticket
            ticket
        },
        "addTicketMessage" to DataFetcher { env ->
            val me = env.caller()
            val input = env.arg<Map<String, Any?>>("input")
            val ticket = store.tickets.find { it.id == input["ticketId"] && it.userId == me.id }
                ?: throw GqlError("Обращение не найдено", "NOT_FOUND")
            if (ticket.status == "CLOSED") throw GqlError("Обращение закрыто")
            val text = (input["message"] as String).trim()
            if (text.isEmpty()) throw GqlError("Пустое сообщение")
            val message = TicketMessage(UUID.randomUUID().toString(), ticket.id, me.id, text, Instant.now())
            ticket.messages += message
            ticket.lastActivityAt = message.createdAt
            message
        },
    )
}
