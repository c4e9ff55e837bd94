/*
 * Renders a course's detail card inside the caller's column: the cover picture, price and teacher,
 * description, progress for enrolled users, and an action area chosen by enrolment, price and
 * whether enrolment is open. The state holders are shared with the caller, so flags and detail set
 * here show up on the calling screen too. Paying is handed off through onPayCourse after the
 * shared paying flag is raised. Free enrolment runs in the given scope: enrollAndReload calls
 * LmsApi on the IO dispatcher, reports through onStatus, clears enrolling and then starts
 * loadCourseDetail.
 */
package ru.welberen.mobile.ui.lms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.LmsApi
import ru.welberen.mobile.data.LmsCourseDetail
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue50
import ru.welberen.mobile.ui.theme.blue800

/**
 * Takes MutableState holders rather than plain values so the click handlers can change flags and
 * the loaded detail that the caller also reads.
 */
@Composable
internal fun ColumnScope.LmsCourseDetailContent(
    detail: LmsCourseDetail,
    enrolled: Boolean,
    onPayCourse: (String, Double, String) -> Unit,
    courseId: String,
    scope: CoroutineScope,
    onStatus: (String) -> Unit,
    pendingPaymentId: String?,
    paying: MutableState<Boolean>,
    enrolling: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    detailState: MutableState<LmsCourseDetail?>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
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
                val teacherName = detail.summary.teacherName
                if (teacherName != null) {
                    Text(
                        text = teacherName,
                        color = AppTheme.colors.secondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The full description wins over the short one; when both are null, no text is shown.
            val desc = detail.summary.description ?: detail.summary.shortDescription
            if (desc != null) {
                Text(text = desc, color = AppTheme.colors.onSurface)
            }
            // Progress appears only for enrolled users on courses with at least one lesson, e.g.
            // "Прогресс: 3 из 12 уроков" above a bar that reads progressFraction.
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
            // A paid course always gets the pay button, whatever enrollmentOpen says. A free
            // course gets the enrol button only while enrolment is open, and otherwise the closed
            // notice.
            if (!enrolled) {
                if (!detail.summary.isFree) {
                    GlassPrimaryButton(
                        text = if (paying.value) {
                            "Открытие оплаты…"
                        } else {
                            "Оплатить ${detail.summary.priceLabel}"
                        },
                        onClick = {
                            // onPayCourse clears paying once the payment request has
                            // answered.
                            paying.value = true
                            onPayCourse(courseId, detail.summary.price, detail.summary.name)
                        },
                        enabled = !paying.value,
                        loading = paying.value,
                    )
                } else if (detail.summary.enrollmentOpen) {
                    // enrolling is set before the coroutine launches, so the label switches to
                    // "Запись…" and the loading look appears on the next recomposition, before the
                    // network call starts.
                    GlassPrimaryButton(
                        text = if (enrolling.value) {
                            "Запись…"
                        } else {
                            "Записаться на курс"
                        },
                        onClick = {
                            enrolling.value = true
                            scope.launch {
                                enrollAndReload(
                                    courseId = courseId,
                                    onStatus = onStatus,
                                    scope = scope,
                                    loading = loading,
                                    detailState = detailState,
                                    enrolling = enrolling,
                                )
                            }
                        },
                        loading = enrolling.value,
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
            // The pending-payment notice is independent of the enrolment branch above and shows
            // whenever a non-blank payment id is passed in.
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

/** The course picture; without one, a plain tinted block. */
@Composable
private fun CourseCover(url: String?, modifier: Modifier) {
    // The tint fills the fixed-height box, so it shows behind the picture while it loads. It is
    // all that shows when url is null.
    Box(modifier.background(blue50)) {
        if (url != null) {
            AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** Enrols in the course, then reloads the detail; [enrolling] is cleared either way. */
private suspend fun enrollAndReload(
    courseId: String,
    onStatus: (String) -> Unit,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    detailState: MutableState<LmsCourseDetail?>,
    enrolling: MutableState<Boolean>,
) {
    // runCatching turns a thrown exception into a failure. A false result and an exception both
    // end in a failure status, and the exception's own message is used when it has one.
    runCatching { withContext(Dispatchers.IO) { LmsApi.enrollInCourse(courseId) } }
        .onSuccess { ok -> onStatus(if (ok) "Вы записаны на курс" else "Не удалось записаться на курс") }
        .onFailure { onStatus(it.message ?: "Не удалось записаться на курс") }
    // Cleared after both outcomes and before the reload starts, so the button leaves its loading
    // state even when enrolment failed.
    enrolling.value = false
    // The reload is launched as its own coroutine in the shared scope. This function returns
    // without waiting for it, and it runs whether or not enrolment succeeded.
    scope.launch { loadCourseDetail(courseId, loading, detailState, onStatus) }
}
