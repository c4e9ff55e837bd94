package ru.welberen.mobile.ui.calls

/**
 * Флаг активного звонка и собеседника, который сейчас звонит.
 * Пока разговор идёт, новые входящие звонки игнорируются.
 */
object CallSession {

    @Volatile
    var activePeerUserId: String? = null
        private set

    @Volatile
    var isActive: Boolean = false
        private set

    @Volatile
    var ringingPeerUserId: String? = null
        private set

    fun begin(peerUserId: String) {
        activePeerUserId = peerUserId
        isActive = true
        // Starting a call clears the ringing peer, so the incoming-call state does not outlive the
        // answer.
        ringingPeerUserId = null
    }

    fun end() {
        activePeerUserId = null
        // ringingPeerUserId is left untouched here; only begin or clearRinging resets it.
        isActive = false
    }

    fun markRinging(peerUserId: String) {
        ringingPeerUserId = peerUserId
    }

    fun clearRinging() {
        ringingPeerUserId = null
    }

    /** True, если входящий нужно пропустить: пустой отправитель, звонок самому себе или уже идёт разговор. */
    fun shouldIgnoreIncoming(fromUserId: String, myUserId: String?): Boolean {
        if (fromUserId.isBlank()) return true
        // A null or blank own id skips the self-call check.
        if (!myUserId.isNullOrBlank() && fromUserId == myUserId) return true
        // Только уже принятый звонок — не блокировать второй оффер во время «уведомления о входящем».
        if (isActive) return true // уже в разговоре и пришёл ещё один incoming — не перекрываем
        return false
    }
}
