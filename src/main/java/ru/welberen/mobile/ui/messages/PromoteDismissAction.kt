/*
 * A singleton callback object that does nothing when it is invoked.
 */
package ru.welberen.mobile.ui.messages

internal object PromoteDismissAction : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
