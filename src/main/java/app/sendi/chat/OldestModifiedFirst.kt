/*
 * Orders files by last-modified time, oldest first.
 */
package app.sendi.chat

import java.io.File

class OldestModifiedFirst : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.lastModified(), b.lastModified())
}
