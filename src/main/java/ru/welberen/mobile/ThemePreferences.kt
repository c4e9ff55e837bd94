/*
 * Saves the chosen theme mode under its enum name in private SharedPreferences and reads it back.
 */
package ru.welberen.mobile

import android.content.Context
import ru.welberen.mobile.ui.theme.ThemeMode

/**
 * Выбранная тема оформления, хранится в SharedPreferences. Без сохранённого выбора — как в системе.
 */
object ThemePreferences {
    private const val PREFS = "welberen_theme"
    private const val KEY_MODE = "mode"

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getMode(ctx: Context): ThemeMode {
        val stored = prefs(ctx).getString(KEY_MODE, null)
        // A missing value, or a name that matches no current `ThemeMode`, falls back to SYSTEM.
        return ThemeMode.entries.firstOrNull { it.name == stored } ?: ThemeMode.SYSTEM
    }

    fun setMode(ctx: Context, mode: ThemeMode) {
        prefs(ctx).edit().putString(KEY_MODE, mode.name).apply()
    }
}
