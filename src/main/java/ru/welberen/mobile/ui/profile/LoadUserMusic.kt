/*
 * Fetches the given user's tracks by delegating straight to Api.getUserMusic.
 */
package ru.welberen.mobile.ui.profile

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.MusicTrack

internal suspend fun loadUserMusic(userId: String): List<MusicTrack> = Api.getUserMusic(userId)
