package ru.welberen.mobile.ui.profile

internal class KeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? {
        // Index must lie within items, or the list access throws.
        return key(items[index])
    }
}
