/*
 * Response whose body is read back as a String.
 */
package com.altedor.tools.net;

public class TextResponse extends Response {
    /**
     * Returns null when the body was never read, as after most failures.
     */
    public String raw() {
        return (String) text;
    }
}
