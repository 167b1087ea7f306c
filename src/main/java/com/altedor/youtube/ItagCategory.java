/*
 * Container categories for itags, each with a display label and a file extension; the 4K and 3D
 * variants use their base container's extension.
 */
package com.altedor.youtube;

public enum ItagCategory {
    MP4("mp4"),
    FLV("flv"),
    CATEGORY_3GP("3gp"),
    WEBM("webm", "webm"),
    CATEGORY_3D_MP4("3D mp4", "mp4"),
    MP4_4K("mp4", "mp4"),
    WEBM_4K("webm", "webm");

    private String strValue;
    private String extension;

    ItagCategory(final String strValue) {
        this.strValue = strValue;
    }

    ItagCategory(final String strValue, final String extension) {
        this.strValue = strValue;
        this.extension = extension;
    }

    @Override
    public String toString() {
        return strValue;
    }

    /**
     * Falls back to the label when no extension was given; for example, FLV gives flv, and
     * CATEGORY_3D_MP4 gives mp4 instead of its label.
     */
    public String asExtension() {
        return extension == null ? strValue : extension;
    }
}
