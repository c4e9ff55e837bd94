package ru.welberen.mobile.ui.profile

/**
 * userId is fixed when built; the tapped author id arrives per call.
 */
internal class OpenAuthorAction(
    private val userId: String,
    private val onOpenAuthor: (String) -> Unit,
) : (String) -> Unit {
    // The profile being shown is not opened again.
    override fun invoke(id: String) {
        if (id != userId) onOpenAuthor(id)
    }
}
