/*
 * Sends usage feedback over HTTP as a side effect of constructing a Feedback, unless Logger
 * reports logging state. The request query holds a URL-encoded JSON object with the message's
 * source and target, the app version and a nested locale description, plus the device model and
 * API level. The response body goes to UpdateChecker, then onEnd runs, and each step swallows its
 * own failures. A POST variant writes the same query as a form body. sendFeedBackMessage wraps
 * free text as a "#log:" target and fires a Feedback.
 */
package com.altedor.repodownload

import android.content.Context
import android.net.Uri
import android.os.Build
import com.altedor.kt.tools.Tools
import com.altedor.tools.Async
import com.altedor.tools.Logger
import com.altedor.tools.UTF8Decoder
import com.altedor.tools.net.BodyConsumer
import com.altedor.tools.net.Http
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Mainly used to inform the developer about an app usage.
 */
class Feedback(val context: Context, val message: Message, val onEnd: Runnable? = null) {
    /**
     * Both fields default to empty strings, so a Message built with no arguments produces empty
     * "source" and "target" values in the JSON.
     */
    data class Message(var sourceUrl: String = "", var targetUrl: String = "")

    /**
     * Shared endpoint for the GET query, the POST body and the token fetch.
     */
    internal val feedbackUrl = "https://apps.example/feedback/repodownload/downloads" + "/FEEDBACK_KEY_PLACEHOLDER"
    /**
     * Builds the JSON for the url query parameter; any exception while building returns "{}", so
     * the request is still sent.
     */
    private fun toJson(): String {
        try {
            var locale = Locale.getDefault()
            // The locale is serialized to a string first, so "lang" holds JSON text as a string
            // value, e.g. {"name":"English (United States)","lang":"English","country":"United
            // States"} escaped inside the outer object.
            val language = JSONObject(
                linkedMapOf<String, String>("name" to locale.displayName, "lang" to locale.displayLanguage, "country" to locale.displayCountry)
            ).toString()
            var app: String? = ""
            // A failed version lookup leaves app as the empty string, while a null result becomes
            // the fixed fallback text.
            try {
                app = Tools.appVersion(context)
                if (app == null) app = "unkown"
            } catch (e: Exception) {
            }

            return JSONObject(
                linkedMapOf<String, String?>(
                    "source" to message.sourceUrl,
                    "target" to message.targetUrl,
                    "app" to app,
                    "lang" to language
                )
            ).toString()
        } catch (e: Exception) {
            return "{}"
        }
    }


    /**
     * When Logger reports logging state nothing is sent and onEnd is never invoked.
     */
    init {
        if (!Logger.isLoggingState()) {
            sendData()
        }
    }

    private fun sendData() {
        Http.getAsync("$feedbackUrl?${buildFeedBack("")}", object : BodyConsumer {
            override fun consume(body: String) {
                // Caught separately so onEnd still runs when the body is not usable update info.
                try {
                    UpdateChecker(context).setUpdateInfo(body)
                } catch (e: Exception) {
                }
                try {
                    // Routing a missing callback through the catch makes a null onEnd a silent
                    // no-op.
                    if (onEnd == null) throw NullPointerException()
                    onEnd.run()
                } catch (e: Exception) {
                }
            }
        }).start()
    }

    /**
     * Posts the query as the request body; the UTF-8 byte array is computed first because
     * fixed-length streaming needs its exact size before connecting.
     */
    private fun sendFeedback(token: String) {
        try {
            val data = buildFeedBack(token)
            val urlParameters = data.toByteArray(UTF8Decoder.utf8Charset())


            val url = URL(feedbackUrl)
            val connection = url.openConnection() as HttpURLConnection

            connection.setFixedLengthStreamingMode(urlParameters.size)
            connection.setDoOutput(true)
            connection.setRequestMethod("POST")
            connection.setRequestProperty(
                "Content-Type", "application/x-www-form-urlencoded; " +
                        "charset=UTF-8"
            )

            connection.connect()

            val wr = DataOutputStream(connection.outputStream)
            wr.use { outputStream ->
                outputStream.write(urlParameters)
                outputStream.flush()
                // A non-200 status throws into the outer catch, so the response is not read and
                // the failure stays silent.
                if (connection.responseCode != 200) {
                    throw RuntimeException(
                        "Failed : HTTP error code : "
                                + connection.responseCode
                    )
                }
                val responseOutput = BufferedReader(
                    InputStreamReader(
                        connection.inputStream
                    )
                )
                var output: String? = ""
                println("Output from Server .... \n")
                while (true) {
                    if (output == null) break
                    output = responseOutput.readLine()
                    println(output)
                }

                connection.disconnect()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Joins three Uri-encoded parameters with "&", e.g. on API 30 the query ends with
     * "android_version=api30".
     */
    private fun buildFeedBack( token: String): String {
        var query = "url=${Uri.encode(toJson())}&"
        query += "device_name=${Uri.encode(Build.MODEL)}&"
        query += "android_version=api${Build.VERSION.SDK_INT}"

        return query
    }
    /**
     * Fetches feedbackUrl off the calling thread and searches the body for value="; a marker found
     * at index 0 counts as not found, and the callback runs on its own Async task only when both
     * markers are located.
     */
    private fun getToken(sendOnGetToket: (String) -> Unit) {
        try {
            Async.run {
                try {

                    Http.get(feedbackUrl, BodyConsumer { body ->
                        try {
                            val valueKey = "value=\""
                            var tokenpos = body.indexOf(valueKey, 0)
                            if (tokenpos > 0) {
                                var token: String = body.substring(tokenpos + valueKey.length)
                                val tokenEnd = token.lastIndexOf("\"", tokenpos)
                                if (tokenEnd > 0) {
                                    token = token.substring(0, tokenEnd)
                                    Async {
                                        sendOnGetToket(token)
                                    }.start()
                                }
                            }
                        } catch (e: Exception) {
                        }
                    })
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
        }
    }

}

/**
 * Prefixes the text with "#log:", e.g. "x" becomes target "#log:x"; any Throwable from
 * construction is swallowed, so callers never see failures.
 */
fun sendFeedBackMessage(context: Context, message: String, srcUrl: String = "") {
    try {
        Feedback(context, Feedback.Message(srcUrl, "#log:${message}"))
    } catch (e: Throwable) {
    }
}
