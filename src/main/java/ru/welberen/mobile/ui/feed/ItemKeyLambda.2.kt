package ru.welberen.mobile.ui.feed

import kotlin.jvm.internal.Lambda

/** key-лямбда для items: ключ элемента по его индексу в [items]. */
class ItemKeyLambda<T>(private val key: (T?) -> Any,private val items: List<T?>): Lambda<Any?>(1),
    Function1<Int, Any?> {
    /**
     * The index must be inside items, or the lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
