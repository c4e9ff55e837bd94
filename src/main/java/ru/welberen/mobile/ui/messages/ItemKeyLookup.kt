package ru.welberen.mobile.ui.messages

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; List.get throws otherwise.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
