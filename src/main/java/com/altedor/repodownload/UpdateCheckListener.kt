/*
 * Callback given UpdateInfo that is newer than the installed version.
 */
package com.altedor.repodownload

@Deprecated("useless")
interface UpdateCheckListener {
    fun onGetInfo(info: UpdateInfo)
}
