/*
 * Result fields that Http fills inside this package; other callers read status, method and failure
 * through accessors.
 */
package com.altedor.tools.net;

public class Response {

    String method;

    String status;

    /**
     * Held as Object; TextResponse casts it to String.
     */
    Object text;

    boolean failed = false;

    Response() {
    }

    public String status() {
        return this.status;
    }

    public String method() {
        return this.method;
    }

    public boolean isFailed() {
        return this.failed;
    }
}
