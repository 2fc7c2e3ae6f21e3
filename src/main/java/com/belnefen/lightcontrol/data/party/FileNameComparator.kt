/*
 * Orders files by their plain name strings, ignoring directory and dates.
 */
package com.belnefen.lightcontrol.data.party

import java.io.File
import kotlin.comparisons.compareValues

internal class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
