/*
 * A function that ignores its argument and always returns null.
 */
package ru.welberen.mobile.ui.feed

private object NullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
