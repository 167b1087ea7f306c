/*
 * Mutable cancel flag that a running text read checks between chunks.
 */
package com.altedor.kt.tools;

public class StreamState {

    public boolean isCanceled = false;

    public StreamState(){}

    public StreamState(boolean isCanceled) { this.isCanceled = isCanceled; }

}
