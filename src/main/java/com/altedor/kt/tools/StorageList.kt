/*
 * Keeps a set of names under one key of a PrivateStorageSheet as a single comma-joined string such
 * as "a,b,". Each call reads that string afresh and splits it into a ConcurrentSkipListSet, which
 * sorts the names and drops duplicates. Changes are then written back in set order.
 */
package com.altedor.kt.tools

import java.util.concurrent.ConcurrentSkipListSet

class StorageList(private val key: String, private val sheet: PrivateStorageSheet) {

    val elements: List<String>
        get() = folders()

    fun add(name: String) {
        var newFolders = ""
        val f1 = sheet.get(key, "")
        val folders = ConcurrentSkipListSet<String>()
        // Splitting "a,b," yields a trailing empty item, which dropLastWhile removes, and an empty
        // stored string gives no names at all.
        folders.addAll(listOf(*f1.split(",".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()))
        folders.add(name)

        // Names are trimmed, blank ones are skipped, and each is written with a trailing comma, so
        // "b,a," plus "c" becomes "a,b,c,".
        for (folder in folders) {
            val trimedFolder = folder.trim()
            if (trimedFolder.isNotEmpty()) {
                newFolders += "$trimedFolder,"
            }
        }


        sheet.put(key, newFolders)
    }

    fun delete(selected: Collection<String>) {
        var newFolders = ""
        val f1 = sheet.get(key, "")
        val folders = ConcurrentSkipListSet(listOf(*f1.split(",".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()))

        // Only exact, untrimmed matches are removed.
        folders.removeAll(selected)

        for (folder in folders) {
            val trimedFolder = folder.trim()
            if (trimedFolder.isNotEmpty()) {
                newFolders += "$trimedFolder,"
            }
        }


        sheet.put(key, newFolders)
    }

    private fun folders(): List<String> {
        val folderlistOutput = ArrayList<String>()

        val f = sheet.get(key, "")
        val folders = ConcurrentSkipListSet(listOf(*f.split(",".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()))
        for (folder in folders) {
            if (folder.isNotEmpty()) {
                folderlistOutput.add(folder.trim())
            }
        }

        return folderlistOutput
    }


    fun clear() {
        sheet.put(key, "")
    }
}
