/*
 * Orders RegionItem values by name, comparing lowercased copies so case is ignored.
 */
package ru.welberen.mobile.data

class RegionItemNameComparator : Comparator<RegionItem> {
    override fun compare(a: RegionItem, b: RegionItem): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
