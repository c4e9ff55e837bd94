/*
 * Holds one help article as returned by HelpApi.getHelpContent.
 */
package ru.welberen.mobile.data

data class HelpContent(
    val id: String,
    val title: String,
    val slug: String,
    val contentHtml: String,
    val updatedAt: String?,
)
