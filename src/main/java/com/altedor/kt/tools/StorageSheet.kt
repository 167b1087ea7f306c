/*
 * Adds string-set access to PropertiesSheet over the SharedPreferences file opened with the given
 * name and mode.
 */
package com.altedor.kt.tools

import android.content.Context
import com.altedor.tools.PropertiesSheet

open class StorageSheet(context: Context, name: String, mode: Int) :
    PropertiesSheet(context.getSharedPreferences(name, mode)) {

    fun put(name: String, values: Set<String>): Boolean {
        // commit() writes synchronously and returns whether the write succeeded.
        return mPrefs.edit().putStringSet(name, values).commit()
    }

    fun getSet(name: String): Set<String>? {
        return mPrefs.getStringSet(name, null)
    }

    fun getSet(name: String, values: Set<String>?): Set<String>? {
        return mPrefs.getStringSet(name, values)
    }

    fun getSetOrEmpty(name: String): Set<String> {
        // A missing key gives an empty set instead of null.
        return mPrefs.getStringSet(name, listOf<String>().toMutableSet())
    }

}
