/*
 * Callback that receives a whole Response instead of body text.
 */
package com.altedor.tools.net;

public interface ResponseConsumer {
    void consume(final Response response);
}
