/*
 * Receives the single outcome of a YoutubeInfoGet lookup, whether success or failure.
 */
package com.altedor.youtubeclient;

public interface YoutubeInfoGetListener {
    void accept(YoutubeInfoGetResult result);
}
