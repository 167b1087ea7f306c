/*
 * Callback that receives a response body as text from Http.
 */
package com.altedor.tools.net;

public interface BodyConsumer {
    void consume(String text);
}
