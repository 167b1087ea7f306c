/*
 * Itag entry for a video stream with pixel width and height and an optional frame rate.
 */
package com.altedor.youtube;

public class VideoItagInfo extends ItagInfo {
    public int width;
    public int height;
    /**
     * Stays 0 when the four-argument constructor is used, which means no frame rate is recorded,
     * as for itag 37.
     */
    public int fps = 0;

    public VideoItagInfo(final int id, final ItagCategory category, final int width, final int height) {
        super(id, ItagType.VIDEO, category);

        this.width = width;
        this.height = height;
    }

    public VideoItagInfo(final int id, final ItagCategory category, final int width, final int height, int fps) {
        super(id, ItagType.VIDEO, category);

        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
