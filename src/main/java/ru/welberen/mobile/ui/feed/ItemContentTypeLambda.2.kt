package ru.welberen.mobile.ui.feed

import kotlin.jvm.internal.Lambda

class ItemContentTypeLambda<T>(private val contentType: (T?) -> Any?,private val items: List<T?>): Lambda<Any?>(1),
    Function1<Int, Any?> {
    /**
     * The index must be inside items, or the lookup throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
