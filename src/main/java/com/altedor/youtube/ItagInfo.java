/*
 * Base record of an itag number, whether it is video or audio, and its container category.
 */
package com.altedor.youtube;

public class ItagInfo {
    public int id;
    public ItagType type;
    public ItagCategory category;

    public ItagInfo(final int id, final ItagType type, final ItagCategory category) {
        this.id = id;
        this.type = type;
        this.category = category;
    }
}
