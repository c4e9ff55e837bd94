package ru.welberen.mobile.ui.messages

/**
 * Returns null for every item, whatever its value.
 */
private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
