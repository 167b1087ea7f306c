/*
 * Tells video itag entries apart from audio-only ones in ItagInfo.
 */
package com.altedor.youtube;

public enum ItagType {
    VIDEO,
    AUDIO,
}
