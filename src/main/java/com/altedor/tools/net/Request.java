/*
 * Mutable holder of a URL, a timeout used for both connect and read, and a charset.
 */
package com.altedor.tools.net;

import java.nio.charset.Charset;

public final class Request {
    /**
     * Passed to URLConnection's connect and read timeouts in milliseconds; 0 means no limit.
     */
    public int timeout;
    // url
    public String url;
    public Charset charset;

    public Request() {
    }

    public Request(final String url, final int timeout, final Charset charset) {
        this.url = url;
        this.timeout = timeout;
        this.charset = charset;
    }
}
