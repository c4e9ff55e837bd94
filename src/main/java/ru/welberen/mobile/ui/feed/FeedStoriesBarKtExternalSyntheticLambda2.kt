package ru.welberen.mobile.ui.feed

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import ru.welberen.mobile.data.User

/** Перезапуск компоновки панели сторис с сохранёнными аргументами. */
class FeedStoriesBarKtExternalSyntheticLambda2(
    val list: List<*>,
    val user: User?,
    val flag: Boolean,
    val fraction: Float,
    val action: Function0<*>,
    val secondAction: Function0<*>,
    val callback: Function1<*, *>,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Passes every stored argument, then composer and changedArg, to restartFeedStoriesBar; the
     * order must match its parameter list.
     */
    override fun invoke(composer: Composer, changedArg: Int): Any? =
        restartFeedStoriesBar(
            list, user, flag, fraction, action, secondAction, callback, modifier, changed, defaults,
            composer, changedArg,
        )
}
