/*
 * Pairs a display label with a nullable filter key.
 */
package ru.welberen.mobile.ui.groups

data class TypeFilter(val key: String?, val label: String)
