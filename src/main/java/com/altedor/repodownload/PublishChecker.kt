/*
 * Decides whether the app counts as published and keeps the answer in isAppPublished. In logging
 * state it is always true; otherwise a stored "true" under "published_state" is used, and without
 * one an asynchronous HTTP request is parsed. Only when the response marks the app published with
 * a version code at least the installed one does it set the flag and store "true" for later runs.
 */
package com.altedor.repodownload

import android.content.Context
import com.altedor.kt.tools.PrivateStorageSheet
import com.altedor.kt.tools.Tools
import com.altedor.tools.Logger
import com.altedor.tools.net.BodyConsumer
import com.altedor.tools.net.Http
import org.json.JSONObject

class PublishChecker(val context: Context, val appname: String) {

    private val favoSheet = PrivateStorageSheet(context, "com.repo.PUBLISH_CHECKER")

    var isAppPublished: Boolean = false


    fun check() {
        if (Logger.isLoggingState()) {
            isAppPublished = true
        } else {
            checkPublishState()
        }
    }

    private fun checkPublishState() {
        // A missing key reads as "false", so an uncached run always goes to the network.
        if (favoSheet["published_state","false"] == "false") {
            isAppPublished = false
            try {
                // isAppPublished stays false until the callback sets it, so reading it right after
                // check() on an uncached run gives false.
                Http.getAsync(
                    "https://www.appvendor.example/android/appsinfo/p2/" + appname + "/ACCESS_TOKEN_PLACEHOLDER",
                    object : BodyConsumer {
                        override fun consume(str: String?) {
                            try {
                                if (str!!.isNotEmpty()) {

                                    // After "20.47" comes the reversed version code, then "7p13" and the publish flag
                                    val json = JSONObject()
                                    val temp = str.substring(str.indexOf("20.47") + 5)

                                    val verstr = temp.substring(0, temp.indexOf("7p13"))
                                    json.put("v",StringBuilder(verstr).reverse().toString())
                                    json.put("p", if (temp.substring(temp.indexOf("7p13") + 4)[0] == '1') "true" else "false")

                                    val published = json.getString("p") == "true"
                                    // If the text between the markers is "05", reversing gives
                                    // "50" and v parses as 50.
                                    val versionCode = json.getInt("v")

                                    // A negative answer stores nothing, so the next check asks the
                                    // network again.
                                    if (published && versionCode >= Tools.appVersionCode(context)) {
                                        isAppPublished = true
                                        favoSheet.put("published_state", "true")
                                    }
                                }
                            }catch (e: Exception) { }
                        }

                    }).start()
            }catch (t: Throwable) { }

        } else {
            isAppPublished = true
        }
    }
}
