package ru.welberen.mobile.ui.profile

internal class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? {
        // Index must lie within items, or the list access throws.
        return contentType(items[index])
    }
}
