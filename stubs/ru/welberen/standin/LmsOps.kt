// Stand-in for the portal's LMS resolvers (need a bearer): the public courses and a user's courses, one
// course with its modules, lessons and tests, enrolment, lessons with their neighbours, test attempts
// (start, answer, submit) and course payments. The payment provider is a billing service the machines
// lack: a payment is created with its confirmation URL and stays unpaid, so a paid course stays locked.
package ru.welberen.standin

import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import java.util.UUID

/**
 * Courses are nested maps in store.courses whose "modules" entries carry "lessons" and "tests"
 * lists; lessonOf and testOf scan every course for an id and return the owning course with the
 * item, which requireStudent checks against store.enrollments by course id. enrollInCourse adds to
 * that set only for a course not priced above zero with enrollmentOpen true. Attempts are numbered
 * per user and test, store answers as lists keyed by question id, and submitTest counts a question
 * correct when its list contains the question's "correct" value, then sets COMPLETED so attempt()
 * refuses it later; 2 correct of 3 gives 66.67 percent.
 */
@Suppress("UNCHECKED_CAST")
class LmsOps(private val store: Store) : Resolvers {
    override val queries: Map<String, DataFetcher<*>> = mapOf(
        "lmsCourses" to DataFetcher { env ->
            env.caller()
            val status = env.getArgument<String>("status")
            val publicOnly = env.getArgument<String>("isPublic") == "true"
            store.courses.filter { (status == null || it["status"] == status) && (!publicOnly || it["isPublic"] == true) }
                .drop(env.getArgument<Int>("offset") ?: 0).take(env.getArgument<Int>("limit") ?: 50)
        },
        "coursesByUser" to DataFetcher { env ->
            env.caller()
            val userId = env.arg<String>("userId")
            store.courses.filter { userId in store.enrollments[it["id"]].orEmpty() }
        },
        "lmsCourse" to DataFetcher { env ->
            env.caller()
            course(env.arg("id"))
        },
        "lesson" to DataFetcher { env ->
            val (course, lesson) = lessonOf(env.arg("id"))
            requireStudent(env, course)
            lesson
        },
        "neighborLessons" to DataFetcher { env ->
            val (course, lesson) = lessonOf(env.arg("lessonId"))
            requireStudent(env, course)
            val all = modules(course).flatMap { it["lessons"] as List<Map<String, Any?>> }
            val i = all.indexOf(lesson)
            mapOf("previous" to all.getOrNull(i - 1), "next" to all.getOrNull(i + 1))
        },
    )

    override val mutations: Map<String, DataFetcher<*>> = mapOf(
        "enrollInCourse" to DataFetcher { env ->
            val me = env.caller()
            val course = course(env.arg("courseId"))
            if ((course["price"] as Number).toDouble() > 0) throw GqlError("Курс платный: запись открывается после оплаты")
            if (course["enrollmentOpen"] != true) throw GqlError("Запись на курс закрыта")
            store.enrollments.getOrPut(course["id"] as String) { mutableSetOf() }.add(me.id)
            true
        },
        "createCoursePayment" to DataFetcher { env ->
            val me = env.caller()
            val input = env.arg<Map<String, Any?>>("input")
            val course = course(input["courseId"] as String)
            val price = (course["price"] as Number).toDouble()
            if ((input["amount"] as Number).toDouble() != price) throw GqlError("Сумма не совпадает с ценой курса")
            val paymentId = "pay-" + UUID.randomUUID()
            Payment(
                UUID.randomUUID().toString(), paymentId, me.id, course["id"] as String, price, input["currency"] as String?,
                input["description"] as String?, "https://payments.example/checkout/$paymentId", course["name"] as String,
            ).also { store.payments += it }
        },
        "updatePaymentStatus" to DataFetcher { env ->
            val me = env.caller()
            store.payments.find { it.paymentId == env.arg<String>("paymentId") && it.userId == me.id }
                ?: throw GqlError("Платёж не найден", "NOT_FOUND")
        },
        "startTest" to DataFetcher { env ->
            val me = env.caller()
            val (course, test) = testOf(env.arg("testId"))
            requireStudent(env, course)
            val attempt = TestAttempt(UUID.randomUUID().toString(), test["id"] as String, me.id,
                store.testAttempts.count { it.testId == test["id"] && it.userId == me.id } + 1)
            store.testAttempts += attempt
            mapOf("testResult" to attempt, "test" to test)
        },
        "submitTestAnswer" to DataFetcher { env ->
            val attempt = attempt(env)
            val questionId = env.arg<String>("questionId")
            if (questions(attempt).none { it["id"] == questionId }) throw GqlError("Вопрос не из этого теста")
            attempt.answers[questionId] = env.arg<Any>("answer") as? List<Any?> ?: listOf(env.arg<Any>("answer"))
            attempt
        },
        "submitTest" to DataFetcher { env ->
            val attempt = attempt(env)
            val questions = questions(attempt)
            val (_, test) = testOf(attempt.testId)
            val correct = questions.count { q -> attempt.answers[q["id"]]?.contains(q["correct"]) == true }
            val answered = questions.count { attempt.answers.containsKey(it["id"]) }
            val percentage = if (questions.isEmpty()) 0.0 else correct * 100.0 / questions.size
            attempt.status = "COMPLETED"
            mapOf(
                "score" to correct.toDouble(), "maxScore" to questions.size.toDouble(), "percentage" to percentage,
                "isPassed" to (percentage >= (test["passingScore"] as Number? ?: 0).toDouble()),
                "correctAnswers" to correct, "incorrectAnswers" to answered - correct,
                "skippedQuestions" to questions.size - answered,
            )
        },
    )

    override val types: Map<String, Map<String, DataFetcher<*>>> = mapOf(
        "LmsCourse" to mapOf(
            "teacher" to DataFetcher { env -> store.users[env.getSource<Map<String, Any?>>()!!["teacherId"]] },
            "students" to DataFetcher { env ->
                store.enrollments[env.getSource<Map<String, Any?>>()!!["id"]].orEmpty().mapNotNull { store.users[it] }
            },
        ),
        "LmsModule" to mapOf(
            "courseId" to DataFetcher { env -> store.courses.find { env.getSource<Any>() in modules(it) }?.get("id") },
        ),
        "LmsLesson" to mapOf(
            "module" to DataFetcher { env ->
                store.courses.flatMap(::modules).find { env.getSource<Any>() in it["lessons"] as List<*> }
            },
        ),
    )

    private fun course(id: String) = store.courses.find { it["id"] == id } ?: throw GqlError("Курс не найден", "NOT_FOUND")

    private fun modules(course: Map<String, Any?>) = course["modules"] as List<Map<String, Any?>>

    /** The course and the lesson with [id]. */
    private fun lessonOf(id: String): Pair<Map<String, Any?>, Map<String, Any?>> = store.courses.firstNotNullOfOrNull { c ->
        modules(c).flatMap { it["lessons"] as List<Map<String, Any?>> }.find { it["id"] == id }?.let { c to it }
    } ?: throw GqlError("Урок не найден", "NOT_FOUND")

    /** The course and the test with [id]. */
    private fun testOf(id: String): Pair<Map<String, Any?>, Map<String, Any?>> = store.courses.firstNotNullOfOrNull { c ->
        modules(c).flatMap { it["tests"] as List<Map<String, Any?>> }.find { it["id"] == id }?.let { c to it }
    } ?: throw GqlError("Тест не найден", "NOT_FOUND")

    private fun questions(attempt: TestAttempt) = testOf(attempt.testId).second["questions"] as List<Map<String, Any?>>

    /** The caller's unfinished attempt named by testResultId. */
    private fun attempt(env: DataFetchingEnvironment): TestAttempt {
        val me = env.caller()
        val attempt = store.testAttempts.find { it.id == env.arg<String>("testResultId") && it.userId == me.id }
            ?: throw GqlError("Попытка не найдена", "NOT_FOUND")
        if (attempt.status != "IN_PROGRESS") throw GqlError("Тест уже завершён")
        return attempt
    }

    /** Lessons and tests are open to the course's students only. */
    private fun requireStudent(env: DataFetchingEnvironment, course: Map<String, Any?>) {
        if (env.caller().id !in store.enrollments[course["id"]].orEmpty()) {
            throw GqlError("Материалы курса доступны после записи на курс", "FORBIDDEN")
        }
    }
}
