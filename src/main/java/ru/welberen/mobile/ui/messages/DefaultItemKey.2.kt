package ru.welberen.mobile.ui.messages

/**
 * Maps every item to null, whatever its value.
 */
private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
