/*
 * Pairs a key with a value; both fields stay public and reassignable.
 */
package com.altedor.tools;

/**
 * A key with its value.
 */
public class KeyVal<K, V> {
    public K key;
    public V value;

    public KeyVal(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
