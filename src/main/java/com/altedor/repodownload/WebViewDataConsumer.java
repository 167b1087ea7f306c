/*
 * Declares a package-private callback that receives a URL and its content string.
 */
package com.altedor.repodownload;

abstract class WebViewDataConsumer {
    abstract void consume(String url, String content);
}
