/*
 * Pairs a numeric release code with its display name.
 */
package com.altedor.repodownload

data class UpdateInfo(val versionCode: Long, val versionName: String){
    override fun toString(): String {
        return "versionCode : $versionCode / versionName : $versionName"
    }
}
