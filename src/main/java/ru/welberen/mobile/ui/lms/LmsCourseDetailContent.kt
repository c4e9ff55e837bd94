package ru.welberen.mobile.ui.lms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welberen.mobile.data.LmsCourseDetail
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * Content block for a course detail screen: cover, price and teacher, description, progress, then
 * one action chosen from enrollment, price and whether enrollment is open.
 */
internal class LmsCourseDetailContent(
    private val detail: LmsCourseDetail,
    private val enrolled: Boolean,
    private val onPayCourse: (String, Double, String) -> Unit,
    private val courseId: String,
    private val scope: CoroutineScope,
    private val onStatus: (String) -> Unit,
    private val pendingPaymentId: String?,
    private val paying: MutableState<Boolean>,
    private val enrolling: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val detailState: MutableState<LmsCourseDetail?>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The cover sits outside the padded inner Column so it spans the full width at a fixed
            // 160dp height.
            CourseCover(
                detail.summary.courseImage,
                Modifier
                    .fillMaxWidth()
                    .height(160.dp),
            )
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = detail.summary.priceLabel,
                        color = blue800,
                        fontWeight = FontWeight.Bold,
                    )
                    // Copied to a local so the null check smart-casts it to a non-null String.
                    val teacherName = detail.summary.teacherName
                    if (teacherName != null) {
                        Text(
                            text = teacherName,
                            color = AppTheme.colors.secondaryText,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The full description takes priority, and the short one is the fallback; if both
                // are null, no text is shown.
                val desc = detail.summary.description ?: detail.summary.shortDescription
                if (desc != null) {
                    Text(text = desc, color = AppTheme.colors.onSurface)
                }
                // Requiring totalLessons > 0 keeps a "0 из 0" line and an empty bar off screen;
                // with 3 of 12 done it reads "Прогресс: 3 из 12 уроков".
                if (enrolled && detail.totalLessons > 0) {
                    Text(
                        text = "Прогресс: ${detail.completedLessons} из ${detail.totalLessons} уроков",
                        color = AppTheme.colors.onSurface,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    LinearProgressIndicator(
                        progress = { detail.progressFraction },
                        modifier = Modifier.fillMaxWidth(),
                        color = blue800,
                    )
                }
                // A paid course always shows the pay button, even when enrollmentOpen is false;
                // only free courses check enrollmentOpen.
                if (!enrolled) {
                    if (!detail.summary.isFree) {
                        GlassPrimaryButton(
                            text = if (paying.value) {
                                "Открытие оплаты…"
                            } else {
                                "Оплатить ${detail.summary.priceLabel}"
                            },
                            onClick = {
                                paying.value = true
                                onPayCourse(courseId, detail.summary.price, detail.summary.name)
                                paying.value = false
                            },
                            enabled = !paying.value,
                            loading = paying.value,
                        )
                    } else if (detail.summary.enrollmentOpen) {
                        GlassPrimaryButton(
                            text = if (enrolling.value) {
                                "Запись…"
                            } else {
                                "Записаться на курс"
                            },
                            onClick = {
                                enrolling.value = true
                                scope.launch {
                                    LmsCourseEnrollment(
                                        courseId = courseId,
                                        onStatus = onStatus,
                                        scope = scope,
                                        loading = loading,
                                        detailState = detailState,
                                        enrolling = enrolling,
                                    )
                                }
                            },
                            isLoading = enrolling.value,
                        )
                    } else {
                        Text(text = "Запись закрыта", color = AppTheme.colors.secondaryText)
                    }
                } else {
                    Text(
                        text = "Вы записаны на курс",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Shown whether or not the user is enrolled; a blank id counts as no pending
                // payment.
                if (!pendingPaymentId.isNullOrBlank()) {
                    Text(
                        text = "Ожидаем подтверждение оплаты…",
                        color = AppTheme.colors.secondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
