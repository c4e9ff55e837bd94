package ru.welberen.mobile.ui.feed

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Passes the captured arguments, plus the composer and flags it receives, straight to lambda13.
 */
class MediaViewerLambda(private val active: Boolean,private val count: Int,private val icon: ImageVector,private val activeIcon: ImageVector,private val tint: Long,private val onClick: () -> Unit,private val changed: Int,private val defaults: Int): Function2<Composer,Int,Unit>{override fun invoke(composer: Composer, flags: Int) = lambda13(active, count, icon, activeIcon, tint, onClick, changed, defaults, composer, flags)}
