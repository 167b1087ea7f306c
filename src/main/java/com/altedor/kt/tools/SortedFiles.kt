/*
 * Returns new lists of the given files ordered by modification time or name; files itself stays
 * unchanged.
 */
package com.altedor.kt.tools

import java.io.File

class SortedFiles(val files: List<File>) {
    fun sortByDate() = files.sortedBy { it.lastModified() }

    fun sortByDateReversed() = files.sortedBy { it.lastModified() }.asReversed()

    fun sortedByName() = files.sortedBy { it.name }
}
