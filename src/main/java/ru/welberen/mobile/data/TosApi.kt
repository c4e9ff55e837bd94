/*
 * Builds GraphQL queries for the ТОС module, sends each one through SimpleGraphQl.callAuthed and
 * maps the JSON that comes back into the app's data classes. Every method follows the same path.
 * It puts the variables into a JSONObject, takes the named result field with getJSONObject, which
 * throws if that field is absent, and then reads each value with opt accessors and defaults. The
 * list methods skip array entries that are not objects. When the response leaves paging fields
 * out, they fall back to the requested page and limit or to the number of parsed items. The object
 * keeps no state of its own, so its methods can be called in any order.
 */
package ru.welberen.mobile.data

import org.json.JSONArray
import org.json.JSONObject
import ru.welberen.mobile.SimpleGraphQl

/**
 * GraphQL-клиент для модуля ТОС.
 */
object TosApi {

    /**
     * Fetches one page of the ТОС list. The filter object is always sent, even when it is empty,
     * and it gets a search key only when the search text has non-blank content.
     */
    fun tosList(page: Int = 1, limit: Int = 20, search: String? = null): TosPage {
        val filter = JSONObject()
        // Surrounding spaces are removed before sending: "  park  " goes out as "park". A null or
        // blank search leaves the filter as {}.
        if (!search.isNullOrBlank()) filter.put("search", search.trim())
        val vars = JSONObject().put("page", page).put("limit", limit).put("filter", filter)
        // The query text writes ${'$'} so that Kotlin emits a literal dollar sign for the GraphQL
        // variables instead of starting a string template.
        val d = SimpleGraphQl.callAuthed(
            """
            query GetTOSList(${'$'}page: Int, ${'$'}limit: Int, ${'$'}filter: TOSFilter) {
              tosList(page: ${'$'}page, limit: ${'$'}limit, filter: ${'$'}filter) {
                items {
                  id name slug description region population isActive groupsCount supplierName
                  municipality { id name }
                }
                total page limit totalPages
              }
            }
            """.trimIndent(), vars
        ).getJSONObject("tosList")
        // A missing items field, or one that is not an array, gives an empty list instead of an
        // exception.
        val arr = d.optJSONArray("items") ?: JSONArray()
        // mapNotNull drops array entries that are not JSON objects, so the result can be shorter
        // than the array. For example, three entries with one null among them give two items.
        val items = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // population becomes null when the key is absent or set to JSON null, which keeps
            // "unknown" apart from 0. isActive defaults to true and groupsCount to 0.
            TosListItem(
                id = o.optString("id"),
                name = o.optString("name"),
                slug = o.optString("slug"),
                description = o.optStringOrNull("description"),
                region = o.optStringOrNull("region"),
                population = if (o.has("population") && !o.isNull("population")) o.optInt("population") else null,
                isActive = o.optBoolean("isActive", true),
                municipalityName = o.optJSONObject("municipality")?.optStringOrNull("name"),
                groupsCount = o.optInt("groupsCount", 0),
                supplierName = o.optStringOrNull("supplierName"),
            )
        }
        // Each paging field falls back to a local value. total falls back to the number of parsed
        // items, page and limit to the arguments, and totalPages to 1. For example, a reply
        // without total that holds 7 items reports total 7.
        return TosPage(
            items,
            d.optInt("total", items.size),
            d.optInt("page", page),
            d.optInt("limit", limit),
            d.optInt("totalPages", 1),
        )
    }

    /**
     * Loads the full card of one ТОС by its slug. The tosBySlug field must be in the response,
     * because getJSONObject throws when it is absent.
     */
    fun tosBySlug(slug: String): TosDetail {
        val t = SimpleGraphQl.callAuthed(
            """
            query GetTOSBySlug(${'$'}slug: String!) {
              tosBySlug(slug: ${'$'}slug) {
                id name slug description publicDescription region district population
                isVerified logo coverImage contactInfo groupsCount
                managementTypeName managementType form status owner createdAt
                roomsCount participantsCount debtorsCount participantActivity inn ogrn
                municipality { id name }
                stats { activeProjects totalBudget participationRate }
              }
            }
            """.trimIndent(), JSONObject().put("slug", slug)
        ).getJSONObject("tosBySlug")
        // stats is optional. When it is absent or not an object, TosStats stays null rather than
        // being filled with zeros.
        val s = t.optJSONObject("stats")
        // logo and coverImage pass through resolveUrl. participantActivity, like population, keeps
        // null apart from 0.0, while plain counters such as roomsCount, participantsCount and
        // debtorsCount default to 0.
        return TosDetail(
            id = t.optString("id"),
            name = t.optString("name"),
            slug = t.optString("slug"),
            description = t.optStringOrNull("description"),
            publicDescription = t.optStringOrNull("publicDescription"),
            region = t.optStringOrNull("region"),
            district = t.optStringOrNull("district"),
            population = if (t.has("population") && !t.isNull("population")) t.optInt("population") else null,
            isVerified = t.optBoolean("isVerified", false),
            logo = resolveUrl(t.optStringOrNull("logo")),
            coverImage = resolveUrl(t.optStringOrNull("coverImage")),
            contactInfo = t.optStringOrNull("contactInfo"),
            municipalityName = t.optJSONObject("municipality")?.optStringOrNull("name"),
            groupsCount = t.optInt("groupsCount", 0),
            stats = s?.let {
                // Inside a stats object that is present, missing counters default to 0 and missing
                // amounts or rates to 0.0.
                TosStats(
                    activeProjects = it.optInt("activeProjects", 0),
                    totalBudget = it.optDouble("totalBudget", 0.0),
                    participationRate = it.optDouble("participationRate", 0.0),
                )
            },
            managementTypeName = t.optStringOrNull("managementTypeName"),
            managementType = t.optStringOrNull("managementType"),
            form = t.optStringOrNull("form"),
            status = t.optStringOrNull("status"),
            owner = t.optStringOrNull("owner"),
            createdAt = t.optStringOrNull("createdAt"),
            roomsCount = t.optInt("roomsCount", 0),
            participantsCount = t.optInt("participantsCount", 0),
            debtorsCount = t.optInt("debtorsCount", 0),
            participantActivity = if (t.has("participantActivity") && !t.isNull("participantActivity")) t.optDouble("participantActivity") else null,
            inn = t.optStringOrNull("inn"),
            ogrn = t.optStringOrNull("ogrn"),
        )
    }

    /**
     * Public news page for one ТОС. Like the other public* methods, it sends tosId, page and
     * limit, and it reports paging through hasMore rather than totalPages.
     */
    fun publicNews(tosId: String, page: Int = 1, limit: Int = 20): PagedList<TosNewsItem> {
        val d = SimpleGraphQl.callAuthed(
            """
            query GetTOSPublicNews(${'$'}tosId: ID!, ${'$'}page: Int, ${'$'}limit: Int) {
              tosPublicNews(tosId: ${'$'}tosId, page: ${'$'}page, limit: ${'$'}limit) {
                items {
                  id title lead body imageUrl publishDate totalViews
                }
                total page hasMore
              }
            }
            """.trimIndent(), JSONObject().put("tosId", tosId).put("page", page).put("limit", limit)
        ).getJSONObject("tosPublicNews")
        // An absent items array yields an empty page, the same as in tosList.
        val arr = d.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Only imageUrl passes through resolveUrl. totalViews defaults to 0, and lead and body
            // stay null when they are missing.
            TosNewsItem(
                id = o.optString("id"),
                title = o.optString("title"),
                lead = o.optStringOrNull("lead"),
                body = o.optStringOrNull("body"),
                imageUrl = resolveUrl(o.optStringOrNull("imageUrl")),
                publishDate = o.optStringOrNull("publishDate"),
                totalViews = o.optInt("totalViews", 0),
            )
        }
        // hasMore defaults to false, so a reply without it reads as having no next page. total
        // falls back to the item count and page to the argument.
        return PagedList(items, d.optInt("total", items.size), d.optInt("page", page), d.optBoolean("hasMore", false))
    }

    /**
     * Public documents page, with the same request variables and paging fallbacks as publicNews.
     */
    fun publicDocuments(tosId: String, page: Int = 1, limit: Int = 20): PagedList<TosDocumentItem> {
        val d = SimpleGraphQl.callAuthed(
            """
            query GetTOSPublicDocuments(${'$'}tosId: ID!, ${'$'}page: Int, ${'$'}limit: Int) {
              tosPublicDocuments(tosId: ${'$'}tosId, page: ${'$'}page, limit: ${'$'}limit) {
                items {
                  id title description category filePath fileName fileSize mimeType downloadCount
                }
                total page hasMore
              }
            }
            """.trimIndent(), JSONObject().put("tosId", tosId).put("page", page).put("limit", limit)
        ).getJSONObject("tosPublicDocuments")
        val arr = d.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // fileSize is read as a Long that defaults to 0, and filePath passes through
            // resolveUrl before it is stored.
            TosDocumentItem(
                id = o.optString("id"),
                title = o.optString("title"),
                description = o.optStringOrNull("description"),
                category = o.optStringOrNull("category"),
                filePath = resolveUrl(o.optStringOrNull("filePath")),
                fileName = o.optStringOrNull("fileName"),
                fileSize = o.optLong("fileSize", 0),
                mimeType = o.optStringOrNull("mimeType"),
                downloadCount = o.optInt("downloadCount", 0),
            )
        }
        return PagedList(items, d.optInt("total", items.size), d.optInt("page", page), d.optBoolean("hasMore", false))
    }

    /**
     * Public votings page. Each voting carries its own nested list of options, which is parsed
     * with the same skip-non-objects rule as the outer items.
     */
    fun publicVotings(tosId: String, page: Int = 1, limit: Int = 20): PagedList<TosVotingItem> {
        val d = SimpleGraphQl.callAuthed(
            """
            query GetTOSPublicVotings(${'$'}tosId: ID!, ${'$'}page: Int, ${'$'}limit: Int) {
              tosPublicVotings(tosId: ${'$'}tosId, page: ${'$'}page, limit: ${'$'}limit) {
                items {
                  id title description status votingType startDate endDate totalVoters
                  options { id title votes percentage }
                }
                total page hasMore
              }
            }
            """.trimIndent(), JSONObject().put("tosId", tosId).put("page", page).put("limit", limit)
        ).getJSONObject("tosPublicVotings")
        val arr = d.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // A missing options array gives that voting an empty option list instead of failing
            // the whole page.
            val optArr = o.optJSONArray("options") ?: JSONArray()
            TosVotingItem(
                id = o.optString("id"),
                title = o.optString("title"),
                description = o.optStringOrNull("description"),
                status = o.optStringOrNull("status"),
                votingType = o.optStringOrNull("votingType"),
                startDate = o.optStringOrNull("startDate"),
                endDate = o.optStringOrNull("endDate"),
                totalVoters = o.optInt("totalVoters", 0),
                options = (0 until optArr.length()).mapNotNull { j ->
                    val op = optArr.optJSONObject(j) ?: return@mapNotNull null
                    // Option fields are passed by position. id and title come from optString,
                    // votes defaults to 0 and percentage to 0.0.
                    TosVotingOption(op.optString("id"), op.optString("title"), op.optInt("votes", 0), op.optDouble("percentage", 0.0))
                },
            )
        }
        return PagedList(items, d.optInt("total", items.size), d.optInt("page", page), d.optBoolean("hasMore", false))
    }

    /**
     * Public events page. Beyond the common event fields, the query asks for call and fragment
     * data, device data and a hash.
     */
    fun publicEvents(tosId: String, page: Int = 1, limit: Int = 20): PagedList<TosEventItem> {
        val d = SimpleGraphQl.callAuthed(
            """
            query GetTOSPublicEvents(${'$'}tosId: ID!, ${'$'}page: Int, ${'$'}limit: Int) {
              tosPublicEvents(tosId: ${'$'}tosId, page: ${'$'}page, limit: ${'$'}limit) {
                items {
                  id title description type status startDate endDate location
                  currentParticipants maxParticipants
                  eventType durationSec callId fragmentCount targetFragmentCount targetFragmentSeqs
                  revealedCount callEnded proofKeys acceptedTargetFragmentCount note finalizedBy
                  deviceId occurredAt deviceCounter sha256
                }
                total page hasMore
              }
            }
            """.trimIndent(), JSONObject().put("tosId", tosId).put("page", page).put("limit", limit)
        ).getJSONObject("tosPublicEvents")
        val arr = d.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Most of the extra fields go through optIntOrNull or optStringOrNull, so absent
            // values stay null. eventType and deviceId use optString and are therefore never null.
            // maxParticipants, callEnded and deviceCounter check presence and null by hand, with
            // the same result. targetFragmentSeqs is null when absent; otherwise it keeps every
            // array position, and optInt reads non-numeric entries as 0.
            TosEventItem(
                id = o.optString("id"),
                title = o.optString("title"),
                description = o.optStringOrNull("description"),
                type = o.optStringOrNull("type"),
                status = o.optStringOrNull("status"),
                startDate = o.optStringOrNull("startDate"),
                endDate = o.optStringOrNull("endDate"),
                location = o.optStringOrNull("location"),
                currentParticipants = o.optInt("currentParticipants", 0),
                maxParticipants = if (o.has("maxParticipants") && !o.isNull("maxParticipants")) o.optInt("maxParticipants") else null,
                eventType = o.optString("eventType"),
                durationSec = o.optIntOrNull("durationSec"),
                callId = o.optStringOrNull("callId"),
                fragmentCount = o.optIntOrNull("fragmentCount"),
                targetFragmentCount = o.optIntOrNull("targetFragmentCount"),
                targetFragmentSeqs = o.optJSONArray("targetFragmentSeqs")?.let { a -> (0 until a.length()).map { a.optInt(it) } },
                revealedCount = o.optIntOrNull("revealedCount"),
                callEnded = if (o.has("callEnded") && !o.isNull("callEnded")) o.optBoolean("callEnded") else null,
                // proofKeys is a JSON object of event type → key.
                proofKeys = o.optJSONObject("proofKeys")?.let { k -> k.keys().asSequence().associateWith { k.optString(it) } },
                acceptedTargetFragmentCount = o.optIntOrNull("acceptedTargetFragmentCount"),
                note = o.optStringOrNull("note"),
                finalizedBy = o.optStringOrNull("finalizedBy"),
                deviceId = o.optString("deviceId"),
                occurredAt = o.optStringOrNull("occurredAt"),
                deviceCounter = if (o.has("deviceCounter") && !o.isNull("deviceCounter")) o.optLong("deviceCounter") else null,
                sha256 = o.optStringOrNull("sha256"),
            )
        }
        // Paging uses the same fallbacks as the other public* methods: the item count for total,
        // the argument for page, and false for hasMore.
        return PagedList(items, d.optInt("total", items.size), d.optInt("page", page), d.optBoolean("hasMore", false))
    }

    /** A missing or null number stays null, distinct from 0. */
    private fun JSONObject.optIntOrNull(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null
}
