// Stand-in for the portal's call signalling (all need a bearer): a user's profile by id (the caller's
// name and photo on the incoming-call screen), a call kept from its offer to its end, rejectCall and
// endCall, each told to the other side as a callSignal event. The media (WebRTC) is not stood in for.
// The app has no mutation that starts a call, so the caller's device is played by [offer]
// (PortalStandIn.call).
package ru.welberen.standin

import graphql.schema.DataFetcher
import java.time.Instant

class CallOps(private val store: Store, private val realtime: Realtime) : Resolvers {
    override val queries: Map<String, DataFetcher<*>> = mapOf(
        "user" to DataFetcher { env ->
            env.caller()
            store.users[env.arg<String>("id")] ?: throw GqlError("Пользователь не найден", "NOT_FOUND")
        },
    )

    override val mutations: Map<String, DataFetcher<*>> = mapOf(
        // Only the callee can reject a call; either side can end it.
        "rejectCall" to DataFetcher { env ->
            val me = env.caller()
            val from = env.arg<String>("toUserId")
            close(me, store.calls.find { it.fromUserId == from && it.toUserId == me.id }, "REJECT")
        },
        "endCall" to DataFetcher { env ->
            val me = env.caller()
            val peer = env.arg<String>("toUserId")
            close(me, store.calls.find { setOf(it.fromUserId, it.toUserId) == setOf(me.id, peer) }, "END")
        },
    )

    /** [from] rings [to]: the call is kept, and [to] gets an OFFER whose data names the call's kind. */
    fun offer(from: User, to: User, video: Boolean) {
        store.calls += Call(from.id, to.id)
        signal(from.id, to.id, "OFFER", if (video) "video" else "audio")
    }

    /** The call goes, and the other side is told with a [type] signal; false when there was no such call. */
    private fun close(me: User, call: Call?, type: String): Boolean {
        call ?: return false
        store.calls -= call
        signal(me.id, if (call.fromUserId == me.id) call.toUserId else call.fromUserId, type, null)
        return true
    }

    private fun signal(from: String, to: String, type: String, data: String?) = realtime.publish(
        "callSignal", listOf(to),
        mapOf("fromUserId" to from, "toUserId" to to, "type" to type, "data" to data, "timestamp" to Instant.now().toString()),
    )
}
