/*
 * Four course screens share one scaffold: a course list, a course page with its modules, a lesson
 * page and a test. Each screen loads its data in a LaunchedEffect on the IO dispatcher and keeps
 * it in local state. It then chooses between a loading indicator, a centred message and the
 * content, based on whether the data or an error is set. Navigation goes out through callbacks
 * such as onOpenCourse, onOpenLesson and onOpenTest. The course page also starts payments and
 * reads its detail through loadCourseDetail each time its keys change.
 */
package ru.welberen.mobile.ui.lms

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import ru.welberen.mobile.data.LmsApi
import ru.welberen.mobile.data.LmsCourseDetail
import ru.welberen.mobile.data.LmsCourseSummary
import ru.welberen.mobile.data.LmsLessonDetail
import ru.welberen.mobile.data.LmsNeighbors
import ru.welberen.mobile.data.LmsTestSession
import ru.welberen.mobile.data.LmsTestSubmitResult
import ru.welberen.mobile.ui.components.AppLoadingState
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassCard
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.components.HtmlText
import ru.welberen.mobile.ui.portal.PortalTopBar
import ru.welberen.mobile.ui.theme.AppTheme

/** Public courses: name, price and teacher; a tap opens the course. */
@Composable
fun LmsCoursesScreen(
    onBack: () -> Unit,
    onOpenCourse: (LmsCourseSummary) -> Unit,
) {
    // Null means not loaded yet; an empty list is a real server answer with no courses.
    var courses by remember { mutableStateOf<List<LmsCourseSummary>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the list is fetched once when the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { LmsApi.lmsCoursesAll() } }
            .onSuccess { courses = it }
            .onFailure { error = it.message ?: "Не удалось загрузить курсы" }
    }

    LmsScaffold("Курсы", onBack) {
        val list = courses
        when {
            // The order of checks matters. No list and no error means loading. No list with an
            // error shows the message. Only a loaded list is tested for emptiness.
            list == null && error == null -> AppLoadingState()
            list == null -> LmsCenter { Text(error.orEmpty(), color = AppTheme.colors.secondaryText) }
            list.isEmpty() -> LmsCenter { Text("Курсов пока нет", color = AppTheme.colors.secondaryText) }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // All cards are built at once inside a scrolling Column, not lazily.
                list.forEach { course ->
                    GlassCard(Modifier.fillMaxWidth().clickable { onOpenCourse(course) }) {
                        Text(course.name, color = AppTheme.colors.onSurface, fontWeight = FontWeight.SemiBold)
                        // Price and teacher are joined with a dot, and a missing one is left out.
                        Text(
                            listOfNotNull(course.priceLabel, course.teacherName).joinToString(" · "),
                            color = AppTheme.colors.secondaryText,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * One course: [LmsCourseDetailContent] with enrolment or payment, then its modules. The detail is
 * read again whenever [refreshTick] changes (the payment deep link, a confirmed payment).
 */
@Composable
fun LmsCourseScreen(
    courseId: String,
    currentUserId: String?,
    refreshTick: Int,
    pendingPaymentId: String?,
    onPendingPayment: (String?) -> Unit,
    onBack: () -> Unit,
    onOpenLesson: (String) -> Unit,
    onOpenTest: (String) -> Unit,
    onStatus: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Starts as true, so the first frame shows the loading indicator rather than the failure text
    // before the effect has run.
    val loading = remember { mutableStateOf(true) }
    val detailState = remember { mutableStateOf<LmsCourseDetail?>(null) }
    // paying and enrolling are passed down to LmsCourseDetailContent. This screen only clears
    // paying, when a payment request ends.
    val paying = remember { mutableStateOf(false) }
    val enrolling = remember { mutableStateOf(false) }

    // Runs again when the course id changes or the caller bumps refreshTick; a load still running
    // for the old keys is cancelled.
    LaunchedEffect(courseId, refreshTick) { loadCourseDetail(courseId, loading, detailState, onStatus) }

    // The payment is created on the portal and confirmed in the browser; the app comes back through
    // the welberen://payment link, and MainActivity checks the pending payment on resume.
    fun payCourse(id: String, amount: Double, name: String) {
        // Launched in the composition's scope, so leaving the screen cancels an unfinished
        // request.
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { LmsApi.createCoursePayment(id, amount, name) } }
                .onSuccess { payment ->
                    onPendingPayment(payment.paymentId)
                    // The pending payment id is passed up before the browser opens, so it is
                    // already stored when the app resumes. Without a confirmation address no page
                    // opens, and only the id stays pending.
                    payment.confirmationUrl?.let { url ->
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                            .onFailure { onStatus("Не удалось открыть страницу оплаты") }
                    }
                }
                .onFailure { onStatus(it.message ?: "Не удалось создать платёж") }
            // Runs after either outcome, so the pay state is released whether or not the payment
            // was created.
            paying.value = false
        }
    }

    val detail = detailState.value
    LmsScaffold(detail?.summary?.name ?: "Курс", onBack) {
        when {
            // A failed first load leaves detail null with loading false, which shows the failure
            // text. A failed reload keeps the old detail on screen.
            detail == null && loading.value -> AppLoadingState()
            detail == null -> LmsCenter { Text("Не удалось открыть курс", color = AppTheme.colors.secondaryText) }
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // enrolled is worked out from the summary and the current user id on every
                // recomposition.
                LmsCourseDetailContent(
                    detail = detail,
                    enrolled = detail.summary.isEnrolled(currentUserId),
                    onPayCourse = ::payCourse,
                    courseId = courseId,
                    scope = scope,
                    onStatus = onStatus,
                    pendingPaymentId = pendingPaymentId,
                    paying = paying,
                    enrolling = enrolling,
                    loading = loading,
                    detailState = detailState,
                )
                // Each module shows its name, then its lessons, then its tests. A completed lesson
                // is marked "Пройден", and a test is marked "Тест".
                detail.modules.forEach { module ->
                    Text(
                        module.name,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        fontWeight = FontWeight.Bold,
                    )
                    module.lessons.forEach { lesson ->
                        LmsRow(lesson.title, if (lesson.isCompleted) "Пройден" else null) { onOpenLesson(lesson.id) }
                    }
                    module.tests.forEach { test -> LmsRow(test.name, "Тест") { onOpenTest(test.id) } }
                }
            }
        }
    }
}

/** A lesson: its text or HTML, its files and links, and the previous / next lesson. */
@Composable
fun LmsLessonScreen(
    lessonId: String,
    onBack: () -> Unit,
    onOpenLesson: (String) -> Unit,
) {
    val context = LocalContext.current
    // The lesson and its neighbours are kept as one pair, so they appear together.
    var lesson by remember { mutableStateOf<Pair<LmsLessonDetail, LmsNeighbors>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Both values are cleared when the lesson id changes. Moving to the previous or next lesson
    // therefore shows the loading state instead of the old page.
    LaunchedEffect(lessonId) {
        lesson = null
        error = null
        // The two requests run one after the other in one IO block. If either throws, the pair is
        // dropped and the error text is shown.
        runCatching { withContext(Dispatchers.IO) { LmsApi.lesson(lessonId) to LmsApi.neighborLessons(lessonId) } }
            .onSuccess { lesson = it }
            .onFailure { error = it.message ?: "Не удалось открыть урок" }
    }

    val current = lesson
    LmsScaffold(current?.first?.title ?: "Урок", onBack) {
        when {
            current == null && error == null -> AppLoadingState()
            current == null -> LmsCenter { Text(error.orEmpty(), color = AppTheme.colors.secondaryText) }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val (detail, neighbors) = current
                // Description, plain text and HTML are each shown when present, in that order, so
                // a lesson with both text and HTML shows both.
                detail.description?.let { Text(it, color = AppTheme.colors.secondaryText) }
                detail.contentText?.let { Text(it, color = AppTheme.colors.onSurface) }
                detail.contentHtml?.let { HtmlText(it) }
                // A resource with no address to open is skipped completely.
                detail.resources.forEach { res ->
                    val url = res.openUrl ?: return@forEach
                    // The row title falls back from the title to the file name to the address
                    // itself.
                    LmsRow(res.title ?: res.fileName ?: url, res.resourceType) {
                        // If no activity can be started for the address, the failure is swallowed
                        // and no message is shown.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    neighbors.previous?.let { TextButton(onClick = { onOpenLesson(it.id) }) { Text("← ${it.title}") } }
                    // The weighted spacer keeps the next button at the right edge, even when there
                    // is no previous lesson.
                    Spacer(Modifier.weight(1f))
                    neighbors.next?.let { TextButton(onClick = { onOpenLesson(it.id) }) { Text("${it.title} →") } }
                }
            }
        }
    }
}

/** A test: started at once; one answer per question, then the result. */
@Composable
fun LmsTestScreen(
    testId: String,
    onBack: () -> Unit,
    onStatus: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var session by remember { mutableStateOf<LmsTestSession?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<LmsTestSubmitResult?>(null) }
    var submitting by remember { mutableStateOf(false) }
    // Question id → the chosen option.
    val answers = remember { mutableStateMapOf<String, String>() }

    // The attempt is started once per test id. A failure leaves its message on screen in place of
    // the questions.
    LaunchedEffect(testId) {
        runCatching { withContext(Dispatchers.IO) { LmsApi.startTest(testId) } }
            .onSuccess { session = it }
            .onFailure { error = it.message ?: "Не удалось начать тест" }
    }

    val current = session
    LmsScaffold(current?.testName ?: "Тест", onBack) {
        when {
            current == null && error == null -> AppLoadingState()
            current == null -> LmsCenter { Text(error.orEmpty(), color = AppTheme.colors.secondaryText) }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                current.instructions?.let { Text(it, color = AppTheme.colors.secondaryText) }
                current.questions.forEach { q ->
                    Text(q.text, fontWeight = FontWeight.SemiBold)
                    // Choosing an option replaces the earlier choice for that question, so each
                    // question holds at most one answer. The whole row is the tap target.
                    q.options.forEach { option ->
                        Row(
                            Modifier.fillMaxWidth().selectable(answers[q.id] == option) { answers[q.id] = option },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null because the row's selectable handles the tap; the
                            // radio button only reflects the state.
                            RadioButton(selected = answers[q.id] == option, onClick = null)
                            Text(option)
                        }
                    }
                }
                val done = result
                // Once a result exists, the score replaces the submit button, so this screen
                // cannot submit the attempt again.
                if (done != null) {
                    // For example, 7 correct answers out of 10 questions, passed, reads
                    // "Результат: 7 из 10 · тест сдан".
                    Text(
                        "Результат: ${done.correctAnswers} из ${current.questions.size} · ${if (done.isPassed) "тест сдан" else "тест не сдан"}",
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    GlassPrimaryButton(
                        text = "Завершить тест",
                        onClick = {
                            submitting = true
                            scope.launch {
                                // Each answer goes out in its own request, then the attempt is
                                // closed. The first call that throws skips the rest, including
                                // submitTest, and shows its message.
                                runCatching {
                                    withContext(Dispatchers.IO) {
                                        // toMap takes a copy of the answers at submit time. A
                                        // question with no answer sends nothing.
                                        answers.toMap().forEach { (questionId, option) ->
                                            LmsApi.submitTestAnswer(current.resultId, questionId, JSONArray().put(option))
                                        }
                                        // The value returned for the closed attempt becomes
                                        // result, which is shown in place of the button.
                                        LmsApi.submitTest(current.resultId)
                                    }
                                }
                                    .onSuccess { result = it }
                                    .onFailure { onStatus(it.message ?: "Не удалось отправить тест") }
                                // Reset after either outcome, so the button leaves its loading
                                // state.
                                submitting = false
                            }
                        },
                        loading = submitting,
                    )
                }
            }
        }
    }
}

/** Reads the course into [detailState]; a failure keeps what is shown and goes to [onStatus]. */
internal suspend fun loadCourseDetail(
    courseId: String,
    loading: MutableState<Boolean>,
    detailState: MutableState<LmsCourseDetail?>,
    onStatus: (String) -> Unit,
) {
    // loading covers the whole request. The course screen uses it only while no detail is shown
    // yet.
    loading.value = true
    runCatching { withContext(Dispatchers.IO) { LmsApi.lmsCourse(courseId) } }
        .onSuccess { detailState.value = it }
        .onFailure { onStatus(it.message ?: "Не удалось открыть курс") }
    // Lowered after success and failure alike.
    loading.value = false
}

/**
 * The frame shared by every screen here: the ambient background, insets for the status and
 * navigation bars, and the portal top bar with title and back. The content fills the rest.
 */
@Composable
private fun LmsScaffold(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    GlassAmbientBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            PortalTopBar(title, onBack)
            content()
        }
    }
}

/**
 * Centres a short message in the whole area; used for errors and empty lists.
 */
@Composable
private fun LmsCenter(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        content()
    }
}

/**
 * A tappable row with a title and an optional smaller second line, such as a lesson's status or a
 * resource type.
 */
@Composable
private fun LmsRow(title: String, subtitle: String?, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text(title, color = AppTheme.colors.onSurface)
        subtitle?.let { Text(it, color = AppTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall) }
    }
}
