package com.altedor.repodownload;

/**
 * Used to check if current device have
 * enoght space to handle downloaded filelength.
 * Returns -1 when there is no space, -2 when less than 25 MB would remain, 0 otherwise.
 */
public final class FileSizeAnalyzer
{
    public static int analyse(final long filelength, final long available)
    {
        // Equal sizes count as no space.
        if (filelength >= available) return StorageState.STORAGE_HAVE_NO_SPACE;
        // 26214400 is 25 × 1024 × 1024; e.g. a 100 MB file with 120 MB free returns -2.
        if (filelength  + 26214400L >= available) return StorageState.STORAGE_LEAD_TO_LESS_SPACE;
        return StorageState.STORAGE_HAVE_SPACE;
    }
}
