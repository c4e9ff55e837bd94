// Stand-in for the portal's public TOS resolvers (need a bearer): the catalog with search and paging,
// one TOS by slug, and its public news, documents, votings and events page by page.
package ru.welberen.standin

import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment

class TosOps(private val store: Store) : Resolvers {
    override val queries: Map<String, DataFetcher<*>> = mapOf(
        "tosList" to DataFetcher { env ->
            env.caller()
            val search = env.getArgument<Map<String, Any?>>("filter")?.get("search")?.toString()?.trim().orEmpty()
            val found = store.tos.filter { t ->
                search.isEmpty() || listOf("name", "description", "region", "supplierName")
                    .any { (t[it] as? String)?.contains(search, ignoreCase = true) == true }
            }
            val page = env.getArgument<Int>("page") ?: 1
            val limit = env.getArgument<Int>("limit") ?: 20
            mapOf(
                "items" to found.drop((page - 1) * limit).take(limit), "total" to found.size, "page" to page,
                "limit" to limit, "totalPages" to maxOf(1, (found.size + limit - 1) / limit),
            )
        },
        "tosBySlug" to DataFetcher { env ->
            env.caller()
            store.tos.find { it["slug"] == env.arg<String>("slug") } ?: throw GqlError("ТОС не найден", "NOT_FOUND")
        },
        "tosPublicNews" to DataFetcher { publicPage(it, "news") },
        "tosPublicDocuments" to DataFetcher { publicPage(it, "documents") },
        "tosPublicVotings" to DataFetcher { publicPage(it, "votings") },
        "tosPublicEvents" to DataFetcher { publicPage(it, "events") },
    )

    override val mutations: Map<String, DataFetcher<*>> = emptyMap()

    // An event's kind is kept once, as "type"; eventType reads the same value.
    override val types: Map<String, Map<String, DataFetcher<*>>> = mapOf(
        "TOSEvent" to mapOf("eventType" to DataFetcher { env -> env.getSource<Map<String, Any?>>()!!["type"] }),
    )

    /** One page of a TOS's public [list] ("news", "documents", …). */
    private fun publicPage(env: DataFetchingEnvironment, list: String): Map<String, Any?> {
        env.caller()
        val tos = store.tos.find { it["id"] == env.arg<String>("tosId") } ?: throw GqlError("ТОС не найден", "NOT_FOUND")
        @Suppress("UNCHECKED_CAST")
        val all = tos[list] as? List<Map<String, Any?>> ?: emptyList()
        val page = env.getArgument<Int>("page") ?: 1
        val limit = env.getArgument<Int>("limit") ?: 20
        return mapOf(
            "items" to all.drop((page - 1) * limit).take(limit), "total" to all.size, "page" to page,
            "hasMore" to (page * limit < all.size),
        )
    }
}
