/*
 * Audio stream quality tiers, each with a display label returned by toString and a file extension
 * returned by asExtension.
 */
package com.altedor.youtube;

public enum AudioBitRate {
    MP4_ACC_HIGH("MP4 AAC High", "aac"),
    MP4_ACC_LOW("MP4 AAC Low", "aac"),
    MP4_ACC_MEDIUM("MP4 AAC Med", "aac"),
    WEBM_VORBIS_HIGH("WebM Vorbis High", "oga"),
    WEBM_VORBIS_LOW("Vorbis Low", "oga"),
    WEBM_VORBIS_MEDIUM("WebM Vorbis Med", "oga"),
    WEBM_OPUS_HIGH("WebM Opus High", "opus"),
    WEBM_OPUS_LOW("WebM Opus Low", "opus"),
    WEBM_OPUS_MEDIUM("WebM Opus Med", "opus");

    private String strValue;
    private String extension;

    /**
     * Leaves extension null, so asExtension falls back to the label; every constant here uses the
     * two-argument form.
     */
    AudioBitRate(final String strValue) {
        this.strValue = strValue;
    }

    AudioBitRate(final String strValue, final String extension) {
        this.strValue = strValue;
        this.extension = extension;
    }

    @Override
    public String toString() {
        return strValue;
    }

    /**
     * Returns the extension, or the label when the extension is null; for example, WEBM_OPUS_LOW
     * gives opus.
     */
    public String asExtension() {
        return extension == null ? strValue : extension;
    }
}
