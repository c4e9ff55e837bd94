/*
 * Holds one lesson's full content as plain text and HTML, with its optional module and course ids
 * and its attached resources.
 */
package ru.welberen.mobile.data

data class LmsLessonDetail(
    val id: String,
    val title: String,
    val description: String?,
    val lessonType: String?,
    val contentText: String?,
    val contentHtml: String?,
    val moduleId: String?,
    val courseId: String?,
    val resources: List<LmsLessonResource>
)
