/*
 * Generic single-method callback that receives one value of type T.
 */
package com.altedor.tools;

public interface InfoGetListener<T> {
    void onGet(T info);
}
