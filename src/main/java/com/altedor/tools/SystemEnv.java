/*
 * Gives Android storage locations: the system data directory, and a path named by downloadId
 * inside public Downloads. Nothing is created on disk.
 */
package com.altedor.tools;

import android.os.Environment;

import java.io.File;

public class SystemEnv {
    public SystemEnv(){}

    public static File dataDir(){
        return Environment.getDataDirectory();
    }

    public static File downloadsDir(String downloadId){
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        f = new File(f, downloadId);
        return f;
    }
}
