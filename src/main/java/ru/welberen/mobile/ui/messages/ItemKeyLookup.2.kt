package ru.welberen.mobile.ui.messages

/**
 * Turns a per-item key function into an index lookup; the index must be within items.
 */
private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
