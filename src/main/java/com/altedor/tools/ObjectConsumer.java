/*
 * Generic single-method callback that accepts one value of type T.
 */
package com.altedor.tools;

public interface ObjectConsumer<T> {
    void accept(T value);
}
