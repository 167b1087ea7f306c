/*
 * Validates a response body as a URL and, if it parses, stores it in the shared reference paired
 * with the original pair's first element.
 */
package com.altedor.repodownload

import com.altedor.tools.net.BodyConsumer
import java.net.URL
import kotlin.jvm.internal.Ref

internal class RedirectedLinkConsumer(private val newLink: Ref.ObjectRef<Pair<String, String>?>, private val link: Pair<String, String>): BodyConsumer{
    override fun consume(s: String) {
        // throws if the body is not a valid URL
        URL(s)
        // Reached only if the URL constructor did not throw, so an invalid body leaves newLink
        // unchanged.
        newLink.element = link.first to s
    }
}
