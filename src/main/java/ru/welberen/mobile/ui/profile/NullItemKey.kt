package ru.welberen.mobile.ui.profile

/**
 * Yields null for every item, ignoring its value.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
