/*
 * Reports the bytes this app may use on the volume holding the public Downloads directory,
 * measured at that directory's parent.
 */
package com.altedor.tools;

import android.os.Environment;

import java.io.File;

public final class StorageTools {

    public static long usableSizeOfPublicStorage(){
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File parent = downloads.getParentFile();

        return parent.getUsableSpace();
    }

}
