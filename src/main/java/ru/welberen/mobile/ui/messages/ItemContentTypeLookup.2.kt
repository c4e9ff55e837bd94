package ru.welberen.mobile.ui.messages

/**
 * Turns a per-item content type function into an index lookup; an out-of-range index throws.
 */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
