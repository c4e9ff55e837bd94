package ru.welberen.mobile.ui.contacts

internal class ItemContentTypeByIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    /**
     * Throws IndexOutOfBoundsException if index falls outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
