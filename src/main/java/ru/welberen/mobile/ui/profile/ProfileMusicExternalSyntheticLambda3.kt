package ru.welberen.mobile.ui.profile

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Restart lambda: re-invokes the music item composable with its captured arguments.
class ProfileMusicExternalSyntheticLambda3(
    private val text: String,
    private val flag: Boolean,
    private val modifier: Modifier,
    private val number: Int,
    private val onClick: Function0<*>,
    private val onChange: Function1<*, *>,
    private val changed: Int,
    private val defaults: Int
) : (Composer, Int) -> Any? {
    /**
     * Forwards every captured argument unchanged, so the restarted call gets the same inputs; only
     * composer and force come from the caller.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        return restartProfileMusicItem(
            text,
            flag,
            modifier,
            number,
            onClick,
            onChange,
            changed,
            defaults,
            composer,
            force
        )
    }
}
