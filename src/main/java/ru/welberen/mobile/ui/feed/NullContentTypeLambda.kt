package ru.welberen.mobile.ui.feed

import kotlin.jvm.internal.Lambda

/**
 * Every item gets a null content type, whatever the input.
 */
object NullContentTypeLambda : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
