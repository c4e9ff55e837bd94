package ru.welberen.mobile.ui.contacts

/**
 * Ignores its argument and reports a null content type for every item.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(contentType: Any?): Any? = null
}
