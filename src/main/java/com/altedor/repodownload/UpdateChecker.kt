/*
 * Keeps the latest known release code and version name in a private storage sheet named by
 * UPDATE_CHECKER_SHEET. setUpdateInfo parses a JSON object with "release" and "version" and saves
 * both fields. isUpdateAlreadyFound compares the saved release with the installed version code.
 * get returns saved newer info at once; otherwise it fetches the info link and saves and reports
 * the result only when it is newer. Every failure ends in false, a default value or no callback.
 */
package com.altedor.repodownload

import android.content.Context
import android.os.SystemClock
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.altedor.kt.tools.PrivateStorageSheet
import com.altedor.kt.tools.Tools
import com.altedor.tools.net.BodyConsumer
import com.altedor.tools.net.Http
import org.json.JSONObject

/**
 * to check if there is an update avaiable on the apps info server
 *
 * there are errors that may happen at this step, they all will be passed,
 * errors like no network, hacked certificate, request timeout, permission issue, errors on getting app version, ...
 */
class UpdateChecker(val app: Context) {

    private val appinfolink = "https://apps.example/android/appsinfo/app/update_info"
    private val sheet = PrivateStorageSheet(app, UPDATE_CHECKER_SHEET)

    @Deprecated("useless")
    fun getLastTimeRequested(): Long {
        return try {
            // A missing or unparsable value yields -1; the stored time comes from elapsedRealtime,
            // so it counts from device boot.
            sheet.get("last_update_time_check", "-1").toLong()
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * The defaults of release 0 and an empty name never count as an update, because an installed
     * code of 0 or more is never below 0.
     */
    private fun getLastStoredInfo(): UpdateInfo {
        return try {
            UpdateInfo(sheet.get("release", "0").toLong(), sheet.get("version", ""))
        } catch (e: Exception) {
            UpdateInfo(0, "")
        }
    }


    /**
     * Both keys are read before anything is written, so a bad body changes nothing; an older
     * release is still stored and is filtered later by isUpdateAvaiable.
     */
    fun setUpdateInfo(infojson: String) {
        try {
            val json = JSONObject(infojson)
            val updateInfo = UpdateInfo(json.getLong("release"), json.getString("version"))
            sheet.put("release", updateInfo.versionCode.toString())
            sheet.put("version", updateInfo.versionName)
        } catch (e: Exception) {
        }
    }

    fun isUpdateAlreadyFound(): Boolean {
        return try {
            isUpdateAvaiable(getLastStoredInfo())
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns the stored info whether or not it is newer, so check isUpdateAlreadyFound first.
     */
    fun getUpdateFoundUpdateInfo(): UpdateInfo {
        return getLastStoredInfo()
    }

    @Deprecated("useless")
    fun get(updateCheckListener: UpdateCheckListener) {
        try {
            val lastStored = getLastStoredInfo()
            // A saved newer release is reported without a network request; exceptions from the
            // listener are swallowed.
            if (isUpdateAvaiable(lastStored)) {
                try {
                    updateCheckListener.onGetInfo(lastStored)
                } catch (e: Exception) {
                }
                return
            }
        } catch (e: Exception) {
        }

        try {
            Http.getAsync(appinfolink, object : BodyConsumer {
                override fun consume(body: String) {
                    val updateInfo: UpdateInfo
                    try {
                        // The check time is written before the body is parsed, so a malformed
                        // reply still counts as a check.
                        sheet.put("last_update_time_check", SystemClock.elapsedRealtime().toString())
                    } catch (e: Exception) {
                    }

                    try {
                        val json: JSONObject = JSONObject(body)
                        updateInfo = UpdateInfo(json.getLong("release"), json.getString("version"))
                        // Only newer info replaces what is stored and reaches the listener.
                        if (isUpdateAvaiable(updateInfo)) {
                            try {
                                sheet.put("release", updateInfo.versionCode.toString())
                                sheet.put("version", updateInfo.versionName)
                            } catch (e: Exception) {
                            }
                            updateCheckListener.onGetInfo(updateInfo)
                        }
                    } catch (e: Exception) {
                    }
                }
            }).start()
        } catch (e: Throwable) { }
    }

    private fun isUpdateAvaiable(updateInfo: UpdateInfo): Boolean {
        return try {
            val appVersion = Tools.appVersionCode(app)
            // Example: installed 12 with server 13 gives true, while 13 with 13 gives false.
            appVersion >= 0 && appVersion < updateInfo.versionCode
        } catch (e: Exception) {
            false
        }
    }

    @Deprecated("useless")
    fun systemCheck() {
        val appUpdateManager = AppUpdateManagerFactory.create(app)

        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->

            if (appUpdateInfo.updateAvailability()
                == UpdateAvailability.UPDATE_AVAILABLE) {

                if (appUpdateInfo.isUpdateTypeAllowed(
                        AppUpdateType.IMMEDIATE)){}

            }
        }
    }
}
