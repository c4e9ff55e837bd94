/*
 * Handles taps on a media image. A double tap resets zoom, likes the current item or zooms in, and
 * a single tap calls onDismiss only when the image is not zoomed and comments are closed.
 */
package ru.welberen.mobile.ui.feed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import ru.welberen.mobile.data.PostMedia
import ru.welberen.mobile.ui.components.AppHaptics

internal suspend fun PointerInputScope.detectImageTaps(item: PostMedia,haptics: AppHaptics,scale: MutableFloatState,offset: MutableState<Offset>,pagerState: PagerState,scope: CoroutineScope,items: MutableState<List<PostMedia>>,status: MutableState<String>,burstHeart: MutableState<Boolean>,onDismiss: () -> Unit,showComments: MutableState<Boolean>){detectTapGestures(
                            onDoubleTap = {
                                if (scale.floatValue > 1.05f) {
                                    // A double tap while zoomed past 1.05 resets scale and pan
                                    // together.
                                    scale.floatValue = 1f; offset.value = Offset.Zero
                                } else if (!item.postMediaId.isNullOrBlank()) {
                                    // At normal scale, media with a non-blank postMediaId is liked
                                    // instead of zoomed.
                                    likeCurrent(pagerState, haptics, scope, items, status, burstHeart, true)
                                } else {
                                    // Media without an id zooms straight to 2.2x, with a haptic
                                    // tick.
                                    scale.floatValue = 2.2f; haptics.tick()
                                }
                            },
                            onTap = { if (scale.floatValue <= 1.01f && !showComments.value) onDismiss() }
                        )}
