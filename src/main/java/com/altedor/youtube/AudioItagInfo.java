/*
 * Itag entry for an audio-only stream, always typed AUDIO, carrying its quality tier.
 */
package com.altedor.youtube;

public class AudioItagInfo extends ItagInfo {
    public AudioBitRate bitrate;

    public AudioItagInfo(final int id, final ItagCategory category, final AudioBitRate bitrate) {
        super(id, ItagType.AUDIO, category);
        this.bitrate = bitrate;
    }
}
