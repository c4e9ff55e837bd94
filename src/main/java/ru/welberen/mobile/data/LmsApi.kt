/*
 * Wraps the GraphQL queries and mutations for courses, lessons, payments and tests. Each public
 * method builds a query string, sends it with its variables through SimpleGraphQl.callAuthed, and
 * maps the returned JSON into model objects. Shared private parsers turn loose JSON into models:
 * blank strings become null, and missing numbers and flags get fixed defaults. A test runs as
 * startTest, which yields the result id, then submitTestAnswer once per question, then submitTest
 * with that id. The object keeps no state between calls.
 */
package ru.welberen.mobile.data

import org.json.JSONArray
import org.json.JSONObject
import ru.welberen.mobile.SimpleGraphQl

/** GraphQL client for LMS courses, lessons, payments and tests. */
object LmsApi {

    /**
     * Shared by lmsCourses, coursesByUser and lmsCourse, so a change here affects every course
     * list and the course detail summary.
     */
    private fun parseCourseSummary(o: JSONObject): LmsCourseSummary {
        // The teacher name joins the non-blank first and last names with one space. For example,
        // first "Anna" with a blank last name gives "Anna"; a missing teacher or two blank names
        // gives null.
        val teacher = o.optJSONObject("teacher")
        val teacherName = listOfNotNull(
            teacher?.optString("firstName")?.ifBlank { null },
            teacher?.optString("lastName")?.ifBlank { null },
        ).joinToString(" ").ifBlank { null }
        // A missing students array counts as empty. Entries that are not objects, or whose read
        // value is blank, are dropped, so studentIds can be shorter than the array.
        val students = o.optJSONArray("students") ?: JSONArray()
        val studentIds = (0 until students.length()).mapNotNull { j ->
            students.optJSONObject(j)?.optString("")?.ifBlank { null }
        }
        // Defaults when a field is absent: price 0.0, isPublic true, enrollmentOpen false. A blank
        // courseImage becomes null before resolveUrl is applied.
        return LmsCourseSummary(
            id = o.optString(""),
            name = o.optString("name"),
            description = o.optString("description").ifBlank { null },
            shortDescription = o.optString("shortDescription").ifBlank { null },
            teacherName = teacherName,
            status = o.optString("status").ifBlank { null },
            price = o.optDouble("price", 0.0),
            courseImage = o.optString("courseImage").ifBlank { null }.resolveUrl(),
            isPublic = o.optBoolean("isPublic", true),
            enrollmentOpen = o.optBoolean("enrollmentOpen", false),
            studentIds = studentIds,
        )
    }

    /**
     * Fetches one page. The server-side filter is fixed to status ACTIVE, and isPublic is sent as
     * the string "true" to match the String type declared in the query.
     */
    fun lmsCourses(limit: Int = 50, offset: Int = 0): List<LmsCourseSummary> {
        val q = """
            query GetCourses(${'$'}status: String, ${'$'}isPublic: String, ${'$'}limit: Int, ${'$'}offset: Int) {
              lmsCourses(status: ${'$'}status, isPublic: ${'$'}isPublic, limit: ${'$'}limit, offset: ${'$'}offset) {
                id name description shortDescription status price courseImage isPublic enrollmentOpen
                teacher { id firstName lastName }
                students { id }
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(
            q,
            JSONObject()
                .put("status", "ACTIVE")
                .put("isPublic", "true")
                .put("limit", limit)
                .put("offset", offset),
        )
        // A missing list gives an empty result. Entries that are not objects are skipped, which
        // makes the page shorter than the number of entries the server returned.
        val arr = data.optJSONArray("lmsCourses") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let(::parseCourseSummary)
        }
    }

    /** All public ACTIVE courses, paging until a short page or until maxPages pages were read. */
    fun lmsCoursesAll(pageSize: Int = 50, maxPages: Int = 20): List<LmsCourseSummary> {
        // Pages accumulate in order, so the result keeps the server's ordering across pages.
        val out = ArrayList<LmsCourseSummary>()
        var offset = 0
        // Caps the work at maxPages requests, so at most maxPages × pageSize items come back (1000
        // with the defaults).
        repeat(maxPages) {
            val page = lmsCourses(limit = pageSize, offset = offset)
            out.addAll(page)
            // A non-local return from inside the inline repeat lambda ends the whole function. For
            // example, with pageSize 50 and pages of 50, 50 and 12 items, the offsets are 0, 50
            // and 100, and 112 items are returned after the third call.
            if (page.size < pageSize) return out
            offset += pageSize
        }
        return out
    }

    /** Create a course payment. */
    fun createCoursePayment(
        courseId: String,
        amount: Double,
        description: String? = null,
        returnUrl: String = "https://portal.lms.example/payment/success",
    ): LmsPaymentResult {
        // The selection set matches the one in updatePaymentStatus, so both responses go through
        // parsePayment.
        val q = """
            mutation CreateCoursePayment(${'$'}input: CreatePaymentInput!) {
              createCoursePayment(input: ${'$'}input) {
                id paymentId courseId amount currency status description
                confirmationUrl paid courseName
              }
            }
        """.trimIndent()
        // The description field is added only when it is non-blank, so a null or blank description
        // omits the field instead of sending an empty value.
        val input = JSONObject()
            .put("courseId", courseId)
            .put("amount", amount)
            .put("currency", "")
            .put("returnUrl", returnUrl)
        if (!description.isNullOrBlank()) input.put("description", description)
        // getJSONObject throws JSONException when the mutation field is missing or null, so a
        // payment that was not created surfaces as an exception rather than an empty result.
        val o = SimpleGraphQl.callAuthed(q, JSONObject().put("input", input)).getJSONObject("createCoursePayment")
        return parsePayment(o)
    }

    /** Refresh the payment status. */
    fun updatePaymentStatus(paymentId: String): LmsPaymentResult {
        val q = """
            mutation UpdatePaymentStatus(${'$'}paymentId: ID!) {
              updatePaymentStatus(paymentId: ${'$'}paymentId) {
                id paymentId courseId amount currency status description
                confirmationUrl paid courseName
              }
            }
        """.trimIndent()
        // Same behaviour as the create call: a missing or null result object throws.
        val o = SimpleGraphQl.callAuthed(q, JSONObject().put("paymentId", paymentId)).getJSONObject("updatePaymentStatus")
        return parsePayment(o)
    }

    /**
     * Blank strings map to null. The amount defaults to 0.0 and paid to false when they are
     * absent.
     */
    private fun parsePayment(o: JSONObject): LmsPaymentResult = LmsPaymentResult(
        id = o.optString(""),
        paymentId = o.optString("paymentId").ifBlank { null },
        courseId = o.optString("courseId").ifBlank { null },
        amount = o.optDouble("amount", 0.0),
        currency = o.optString("currency").ifBlank { null },
        status = o.optString("status").ifBlank { null },
        confirmationUrl = o.optString("confirmationUrl").ifBlank { null },
        paid = o.optBoolean("paid", false),
        courseName = o.optString("courseName").ifBlank { null },
    )

    /** Courses of the given user (GraphQL: coursesByUser). */
    fun coursesByUser(userId: String): List<LmsCourseSummary> {
        val q = """
            query GetUserCourses(${'$'}userId: ID!) {
              coursesByUser(userId: ${'$'}userId) {
                id name description shortDescription status price courseImage isPublic enrollmentOpen
                teacher { id firstName lastName }
                students { id }
              }
            }
        """.trimIndent()
        // A missing list gives an empty result, and entries that are not objects are skipped.
        val arr = SimpleGraphQl.callAuthed(q, JSONObject().put("userId", userId)).optJSONArray("coursesByUser") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::parseCourseSummary) }
    }

    /** Enroll the current user in a course (GraphQL: enrollInCourse). */
    fun enrollInCourse(courseId: String): Boolean {
        val q = """
            mutation EnrollInCourse(${'$'}courseId: ID!) {
              enrollInCourse(courseId: ${'$'}courseId)
            }
        """.trimIndent()
        // Returns false when the mutation field is absent, so a false result does not tell a
        // refused enrollment apart from a missing answer.
        return SimpleGraphQl.callAuthed(q, JSONObject().put("courseId", courseId)).optBoolean("enrollInCourse", false)
    }

    /**
     * Loads one course with its modules, lessons and tests. The summary part is parsed from the
     * same object by parseCourseSummary.
     */
    fun lmsCourse(id: String): LmsCourseDetail {
        val q = """
            query GetLmsCourse(${'$'}id: ID!) {
              lmsCourse(id: ${'$'}id) {
                id name description shortDescription status price courseImage isPublic enrollmentOpen
                teacher { id firstName lastName }
                students { id }
                modules {
                  id name description order
                  lessons {
                    id title description order status lessonType estimatedDuration
                    progress { status progress }
                  }
                  tests {
                    id name description testType status timeLimit attempts passingScore
                  }
                }
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(q, JSONObject().put("", id))
        // Throws if the course is null or absent in the response.
        val c = data.getJSONObject("lmsCourse")
        val modulesArr = c.optJSONArray("modules") ?: JSONArray()
        // Module entries that are not objects are skipped. A missing order falls back to the array
        // index, so a third module without order gets 2. The final sortedBy is stable, so modules
        // with equal order keep their array order.
        val modules = (0 until modulesArr.length()).mapNotNull { mi ->
            val m = modulesArr.optJSONObject(mi) ?: return@mapNotNull null
            val lessonsArr = m.optJSONArray("lessons") ?: JSONArray()
            val testsArr = m.optJSONArray("tests") ?: JSONArray()
            LmsModule(
                id = m.optString(""),
                name = m.optString("name"),
                description = m.optString("description").ifBlank { null },
                order = m.optInt("order", mi),
                lessons = (0 until lessonsArr.length()).mapNotNull { li ->
                    val l = lessonsArr.optJSONObject(li) ?: return@mapNotNull null
                    // Progress may be absent. In that case progressStatus is null and
                    // progressPercent is 0.
                    val p = l.optJSONObject("progress")
                    // The has plus isNull check keeps a missing or JSON-null estimatedDuration as
                    // null instead of the 0 that optInt alone would return. Lessons are sorted by
                    // order, with the index fallback as for modules.
                    LmsLessonSummary(
                        id = l.optString(""),
                        title = l.optString("title"),
                        description = l.optString("description").ifBlank { null },
                        order = l.optInt("order", li),
                        lessonType = l.optString("lessonType").ifBlank { null },
                        status = l.optString("status").ifBlank { null },
                        estimatedDuration = if (l.has("estimatedDuration") && !l.isNull("estimatedDuration")) l.optInt("estimatedDuration") else null,
                        progressStatus = p?.optString("status")?.ifBlank { null },
                        progressPercent = p?.optInt("progress", 0) ?: 0,
                    )
                }.sortedBy { it.order },
                tests = (0 until testsArr.length()).mapNotNull { ti ->
                    val t = testsArr.optJSONObject(ti) ?: return@mapNotNull null
                    // timeLimit, attempts and passingScore use the same has and isNull guard, so
                    // an absent value stays null rather than 0. Tests are not sorted and keep the
                    // server's order.
                    LmsTestSummary(
                        id = t.optString(""),
                        name = t.optString("name"),
                        description = t.optString("description").ifBlank { null },
                        testType = t.optString("testType").ifBlank { null },
                        status = t.optString("status").ifBlank { null },
                        timeLimit = if (t.has("timeLimit") && !t.isNull("timeLimit")) t.optInt("timeLimit") else null,
                        attempts = if (t.has("attempts") && !t.isNull("attempts")) t.optInt("attempts") else null,
                        passingScore = if (t.has("passingScore") && !t.isNull("passingScore")) t.optDouble("passingScore") else null,
                    )
                },
            )
        }.sortedBy { it.order }
        // Modules come from the same course object as the summary.
        return LmsCourseDetail(summary = parseCourseSummary(c), modules = modules)
    }

    private fun looksLikeUrlOrPath(value: String): Boolean {
        // Matching works on the trimmed value. The http and https prefixes and the .pdf suffix are
        // compared case-insensitively; the uploads checks are case-sensitive.
        val v = value.trim()
        return v.startsWith("http://", true) ||
            v.startsWith("https://", true) ||
            v.startsWith("/uploads/") ||
            v.startsWith("uploads/") ||
            v.contains("/uploads/") ||
            v.endsWith(".pdf", true) ||
            v.endsWith("", true) ||
            v.endsWith("", true)
    }

    /** Builds a resource from a link or path; filePath always holds the original path. */
    private fun mediaResource(
        id: String,
        path: String,
        title: String,
        resourceType: String,
        mimeType: String? = null,
    ) = LmsLessonResource(
        id = id,
        title = title,
        resourceType = resourceType,
        url = path.takeIf { it.startsWith("http", true) },
        filePath = path,
        fileName = path.substringAfterLast('/').substringBefore('?').ifBlank { null },
        mimeType = mimeType,
    )

    /**
     * Intermediate result of extractLessonBody. text and html are alternative body forms, and
     * media defaults to empty.
     */
    private data class ParsedLessonContent(
        val text: String?,
        val html: String?,
        val media: List<LmsLessonResource> = emptyList(),
    )

    /** Extract readable body + media from lesson content. */
    private fun extractLessonBody(content: Any?): ParsedLessonContent {
        // Dispatches on the runtime type. A null content, or any type other than String and
        // JSONObject, yields an empty body with no media.
        when (content) {
            is String -> {
                val t = content.trim()
                // A string that starts with "{" is parsed and handed back as a JSONObject. The
                // object branch never recurses, so the recursion is at most one level deep.
                if (t.startsWith("{")) {
                    return try {
                        extractLessonBody(JSONObject(t))
                    } catch (e: Exception) {
                        // When the JSON is malformed, the string falls back to a single FILE link
                        // or to plain text. Unlike the path below, there is no HTML check here.
                        if (looksLikeUrlOrPath(t)) {
                            ParsedLessonContent(
                                text = null,
                                html = null,
                                media = listOf(mediaResource("content-link", t, "", "FILE")),
                            )
                        } else {
                            ParsedLessonContent(text = t, html = null)
                        }
                    }
                }
                return when {
                    // Any '<' makes the string HTML, and this test runs before the link test. So
                    // markup containing a link stays HTML, and plain text such as "a < b" is
                    // treated as HTML too.
                    t.contains('<') -> ParsedLessonContent(text = null, html = t)
                    looksLikeUrlOrPath(t) ->
                        ParsedLessonContent(
                            text = null,
                            html = null,
                            media = listOf(mediaResource("content-link", t, "", "FILE")),
                        )
                    else -> ParsedLessonContent(text = t, html = null)
                }
            }
            is JSONObject -> {
                val media = ArrayList<LmsLessonResource>()
                // The HTML body is the first non-blank of html, body, or content when content is a
                // string. If all are blank it is null.
                val html = (
                    content.optString("html").ifBlank {
                        content.optString("body").ifBlank {
                            if (content.opt("content") is String) content.optString("content") else ""
                        }
                    }
                ).ifBlank { null }
                // Plain text falls back from text to plainText.
                var text = content.optString("text").ifBlank { content.optString("plainText") }.ifBlank { null }
                if (!text.isNullOrBlank()) {
                    // Lines that looksLikeUrlOrPath accepts are removed from the text. If nothing
                    // is left, the text becomes null.
                    text = text.lines()
                        .filterNot { line -> looksLikeUrlOrPath(line) }
                        .joinToString("\n")
                        .trim()
                        .ifBlank { null }
                }

                // pdfUrl always becomes a PRESENTATION entry with the application/pdf MIME type.
                content.optString("pdfUrl").ifBlank { null }?.let { p ->
                    media += mediaResource("content-pdf", p, "Презентация (PDF)", "PRESENTATION", "application/pdf")
                }
                content.optString("fileUrl").ifBlank { null }?.let { p ->
                    val isPdf = p.lowercase().endsWith(".pdf")
                    media += mediaResource(
                        "content-file",
                        p,
                        if (isPdf) "Презентация (PDF)" else "Файл презентации",
                        "PRESENTATION",
                        content.optString("mimeType").ifBlank { null },
                    )
                }
                // videoUrl becomes a VIDEO entry, added after any PDF or file entries.
                content.optString("videoUrl").ifBlank { null }?.let { p ->
                    media += mediaResource("content-video", p, "", "VIDEO")
                }
                // url becomes a LINK only if no earlier entry matches on url, or on filePath when
                // url is null. mediaResource sets url only for http-prefixed paths, so relative
                // paths compare by filePath. For example, pdfUrl and url both set to
                // "/uploads/a.pdf" yield only the PDF entry.
                content.optString("url").ifBlank { null }?.let { p ->
                    if (media.none { (it.url ?: it.filePath) == p }) {
                        media += mediaResource("content-url", p, "", "LINK")
                    }
                }
                return ParsedLessonContent(text = text, html = html, media = media)
            }
            else -> return ParsedLessonContent(text = null, html = null)
        }
    }

    /**
     * Loads a lesson, parses its content body, and merges the content media with the resources the
     * API lists.
     */
    fun lesson(id: String): LmsLessonDetail {
        val q = """
            query GetLesson(${'$'}id: ID!) {
              lesson(id: ${'$'}id) {
                id title description lessonType content
                module { id name courseId }
                resources {
                  id title resourceType url filePath fileName mimeType
                }
              }
            }
        """.trimIndent()
        val d = SimpleGraphQl.callAuthed(q, JSONObject().put("", id)).getJSONObject("lesson")
        val content = extractLessonBody(
            when {
                // content can arrive as JSON null, a nested object or a string. A blank string
                // becomes null and so gives an empty body.
                d.isNull("content") -> null
                d.optJSONObject("content") != null -> d.optJSONObject("content")
                else -> d.optString("content").ifBlank { null }
            },
        )
        // Without a module object, moduleId and courseId are both null.
        val module = d.optJSONObject("module")
        val resArr = d.optJSONArray("resources") ?: JSONArray()
        // Resource entries that are not objects are skipped, and blank fields map to null.
        val fromApi = (0 until resArr.length()).mapNotNull { i ->
            val r = resArr.optJSONObject(i) ?: return@mapNotNull null
            LmsLessonResource(
                id = r.optString(""),
                title = r.optString("title").ifBlank { null },
                resourceType = r.optString("resourceType").ifBlank { null },
                url = r.optString("url").ifBlank { null },
                filePath = r.optString("filePath").ifBlank { null },
                fileName = r.optString("fileName").ifBlank { null },
                mimeType = r.optString("mimeType").ifBlank { null },
            )
        }
        // Content media already listed among the API resources is skipped.
        val existingPaths = fromApi.mapNotNull {
            (it.url ?: it.filePath).resolveUrl() ?: it.filePath ?: it.url
        }.map { it.trimEnd(*charArrayOf()) }.toSet()
        // API resources come first, followed by content media whose key is not already present.
        // Both key sets are built the same way: the resolved url or filePath, or else the raw
        // filePath or url. Content media with no key at all are dropped.
        val mergedMedia = fromApi + content.media.filter { m ->
            val p = (m.url ?: m.filePath).resolveUrl() ?: m.filePath ?: m.url
            p != null && p.trimEnd(*charArrayOf()) !in existingPaths
        }
        // contentText and contentHtml can both be null, for example when the content only held
        // media.
        return LmsLessonDetail(
            id = d.optString(""),
            title = d.optString("title"),
            description = d.optString("description").ifBlank { null },
            lessonType = d.optString("lessonType").ifBlank { null },
            contentText = content.text,
            contentHtml = content.html,
            moduleId = module?.optString(""),
            courseId = module?.optString("courseId"),
            resources = mergedMedia,
        )
    }

    /** Previous and next lessons around the given one (GraphQL: neighborLessons). */
    fun neighborLessons(lessonId: String): LmsNeighbors {
        val q = """
            query GetNeighborLessons(${'$'}lessonId: ID!) {
              neighborLessons(lessonId: ${'$'}lessonId) {
                previous { id title order }
                next { id title order }
              }
            }
        """.trimIndent()
        // Throws if neighborLessons is null. previous and next are each optional.
        val o = SimpleGraphQl.callAuthed(q, JSONObject().put("lessonId", lessonId)).getJSONObject("neighborLessons")
        return LmsNeighbors(
            previous = parseNeighbor(o.optJSONObject("previous")),
            next = parseNeighbor(o.optJSONObject("next")),
        )
    }

    /**
     * A missing neighbor object gives null. order defaults to 0.
     */
    private fun parseNeighbor(n: JSONObject?): LmsNeighborLesson? =
        n?.let { LmsNeighborLesson(id = it.optString(""), title = it.optString("title"), order = it.optInt("order", 0)) }

    /** Update student lesson progress (GraphQL: updateLessonProgress). */
    fun updateLessonProgress(lessonId: String, studentId: String, status: String, progress: Int = 100, notes: String? = null) {
        val q = """
            mutation UpdateLessonProgress(
              ${'$'}lessonId: ID!, ${'$'}studentId: ID!, ${'$'}input: UpdateLessonProgressInput!
            ) {
              updateLessonProgress(lessonId: ${'$'}lessonId, studentId: ${'$'}studentId, input: ${'$'}input) {
                id status progress
              }
            }
        """.trimIndent()
        // progress defaults to 100 in the signature. notes is sent only when it is non-blank.
        val input = JSONObject().put("status", status).put("progress", progress)
        if (!notes.isNullOrBlank()) input.put("notes", notes)
        // The returned id, status and progress are not read, and the function returns Unit.
        SimpleGraphQl.callAuthed(
            q,
            JSONObject()
                .put("lessonId", lessonId)
                .put("studentId", studentId)
                .put("input", input),
        )
    }

    /**
     * Options may be a JSON array of strings or objects, or a string that holds a JSON array or a
     * single option. An object uses the first non-blank of text, label or value, then one more
     * key. Other element types use toString. Blank values and the literal "null" are dropped.
     * distinct keeps first occurrences, so ["A", {"label":"B"}, 3, "A"] gives [A, B, 3].
     */
    private fun parseOptions(raw: Any?): List<String> {
        val out = when (raw) {
            is JSONArray -> (0 until raw.length()).mapNotNull { i ->
                when (val el = raw.opt(i)) {
                    is String -> el
                    is JSONObject -> el.optString("text").ifBlank {
                        el.optString("label").ifBlank { el.optString("value").ifBlank { el.optString("") } }
                    }
                    null, JSONObject.NULL -> null
                    else -> el.toString()
                }?.takeIf { it.isNotBlank() && it != "null" }
            }
            is String -> {
                val t = raw.trim()
                // A malformed array string yields no options at all rather than the raw string. A
                // blank string also yields none.
                if (t.startsWith("[")) {
                    try {
                        parseOptions(JSONArray(t))
                    } catch (e: Exception) {
                        emptyList()
                    }
                } else if (t.isNotBlank()) {
                    listOf(t)
                } else {
                    emptyList()
                }
            }
            else -> emptyList()
        }
        return out.distinct()
    }

    /**
     * Starts an attempt. The returned resultId is the id that submitTestAnswer and submitTest
     * expect.
     */
    fun startTest(testId: String): LmsTestSession {
        val q = """
            mutation StartTest(${'$'}testId: ID!) {
              startTest(testId: ${'$'}testId) {
                testResult { id testId status attemptNumber }
                test {
                  id name timeLimit instructions
                  questions { id text type options weight maxScore }
                }
              }
            }
        """.trimIndent()
        // Both startTest and its nested testResult and test objects are required, and
        // getJSONObject throws if any of them is missing.
        val data = SimpleGraphQl.callAuthed(q, JSONObject().put("testId", testId)).getJSONObject("startTest")
        val res = data.getJSONObject("testResult")
        val test = data.getJSONObject("test")
        val qArr = test.optJSONArray("questions") ?: JSONArray()
        // Question entries that are not objects are skipped. A blank type defaults to
        // SINGLE_CHOICE.
        val questions = (0 until qArr.length()).mapNotNull { i ->
            val x = qArr.optJSONObject(i) ?: return@mapNotNull null
            LmsTestQuestion(
                id = x.optString(""),
                text = x.optString("text"),
                type = x.optString("type").ifBlank { "SINGLE_CHOICE" },
                options = parseOptions(x.opt("options")),
            )
        }
        // The time limit keeps the has and isNull guard, so an absent limit is null rather than 0.
        return LmsTestSession(
            resultId = res.optString(""),
            testId = test.optString(""),
            testName = test.optString("name"),
            timeLimit = if (test.has("timeLimit") && !test.isNull("timeLimit")) test.optInt("timeLimit") else null,
            instructions = test.optString("instructions").ifBlank { null },
            questions = questions,
        )
    }

    /**
     * Sends one answer per call. The JSONArray fills the JSON! variable, and the returned id and
     * status are not read.
     */
    fun submitTestAnswer(testResultId: String, questionId: String, answer: JSONArray) {
        val q = """
            mutation SubmitTestAnswer(${'$'}testResultId: ID!, ${'$'}questionId: ID!, ${'$'}answer: JSON!) {
              submitTestAnswer(testResultId: ${'$'}testResultId, questionId: ${'$'}questionId, answer: ${'$'}answer) {
                id status
              }
            }
        """.trimIndent()
        SimpleGraphQl.callAuthed(
            q,
            JSONObject()
                .put("testResultId", testResultId)
                .put("questionId", questionId)
                .put("answer", answer),
        )
    }

    /**
     * Finishes the attempt identified by the result id from startTest.
     */
    fun submitTest(testResultId: String): LmsTestSubmitResult {
        val q = """
            mutation SubmitTest(${'$'}testResultId: ID!) {
              submitTest(testResultId: ${'$'}testResultId) {
                score maxScore percentage isPassed letterGrade
                correctAnswers incorrectAnswers skippedQuestions
              }
            }
        """.trimIndent()
        val o = SimpleGraphQl.callAuthed(q, JSONObject().put("testResultId", testResultId)).getJSONObject("submitTest")
        // Missing numbers default to 0, isPassed to false, and a blank letterGrade to null.
        return LmsTestSubmitResult(
            score = o.optDouble("score", 0.0),
            maxScore = o.optDouble("maxScore", 0.0),
            percentage = o.optDouble("percentage", 0.0),
            isPassed = o.optBoolean("isPassed", false),
            letterGrade = o.optString("letterGrade").ifBlank { null },
            correctAnswers = o.optInt("correctAnswers", 0),
            incorrectAnswers = o.optInt("incorrectAnswers", 0),
            skippedQuestions = o.optInt("skippedQuestions", 0),
        )
    }
}
