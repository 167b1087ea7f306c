/*
 * Handle for an asynchronous request that exposes only cancel.
 */
package com.altedor.tools.net;

public interface HttpAsync {
    void cancel();
}
