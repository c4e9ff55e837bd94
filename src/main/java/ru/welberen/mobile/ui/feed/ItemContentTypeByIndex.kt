/*
 * Turns an item-based contentType function into an index-based one over items.
 */
package ru.welberen.mobile.ui.feed

private class ItemContentTypeByIndex(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = contentType(items[index])
}
