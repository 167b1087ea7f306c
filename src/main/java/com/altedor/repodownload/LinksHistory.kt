/*
 * Keeps named links in a private storage sheet. Each name is URI-encoded, and its link is stored
 * under "link:" plus the encoded name, so "a b" becomes the key "link:a%20b". The encoded name is
 * also added to a stored list, which links() walks, returning names still encoded. Deleting
 * removes the name from the list and blanks its value. Every method except links() swallows
 * errors, and getLink returns an empty string for a missing name.
 */
package com.altedor.repodownload

import android.net.Uri

import com.altedor.kt.tools.PrivateStorageSheet
import com.altedor.kt.tools.StorageList

const val LINKS_HISTORY_PREFIX = "link:"

class LinksHistory(val app: Main) {

    private val sheet = PrivateStorageSheet(app, "me.altedor.downit.LINKSh")
    private val sheetList = StorageList("links.list", sheet)

    private fun buildKey(s: String): String {
        return LINKS_HISTORY_PREFIX + s
    }

    fun putLink(name: String, link: String) {
        try {
            val encoded = Uri.encode(name)
            sheet.put(buildKey(encoded), link)
            sheetList.add(encoded)
        } catch (e: Exception) {
        }
    }

    fun delete(name: String) {
        try {
            val encoded = Uri.encode(name)
            sheetList.delete(listOf(encoded))
            sheet.put(buildKey(encoded), "")
        } catch (e: Exception) {
        }
    }

    fun getLink(name: String): String {
        try {
            return sheet.get(buildKey(Uri.encode(name)), "")
        } catch (e: Exception) {
        }
        return ""
    }

    fun links(): List<Pair<String, String>> {
        val pairs = ArrayList<Pair<String, String>>()
        val all = sheetList.elements
        for (s in all) {
            val link = sheet.get(buildKey(s), "")
            pairs.add(Pair(s,link))
        }
        return pairs
    }

}
