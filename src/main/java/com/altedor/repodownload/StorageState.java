/*
 * Holds three int status codes for storage space checks; cannot be instantiated.
 */
package com.altedor.repodownload;

public final class StorageState {
    private StorageState(){}
    public final static int STORAGE_HAVE_NO_SPACE = -1,  STORAGE_HAVE_SPACE = 0, STORAGE_LEAD_TO_LESS_SPACE= -2;
}
