/*
 * Acts as a zero-argument string supplier that fetches the loader's URL with an HTTP GET and
 * returns the response body.
 */
package com.altedor.repodownload

import com.altedor.repodownload.UrlWebViewActivity2.BaseScriptLoader
import com.altedor.tools.net.BodyConsumer
import com.altedor.tools.net.Http

internal class BaseScriptLoaderBody(private val loader: BaseScriptLoader): () -> String {
    override fun invoke(): String {
        var buffer = ""
        Http.get(loader.url, BodyConsumer{
            buffer = it
        })
        // Returns whatever the consumer stored before Http.get returned; if it was not called by
        // then, the initial value is returned unchanged.
        return buffer
    }
}
