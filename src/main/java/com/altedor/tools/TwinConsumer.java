/*
 * Callback that takes two values in a single call.
 */
package com.altedor.tools;

public interface TwinConsumer<T, K> {
    void accept(T t, K s);
}
