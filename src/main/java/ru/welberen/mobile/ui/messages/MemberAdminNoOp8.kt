package ru.welberen.mobile.ui.messages

/**
 * Stateless do-nothing action, shared as one object instance.
 */
internal object MemberAdminNoOp8 : () -> Unit {
    override fun invoke() {}
}
