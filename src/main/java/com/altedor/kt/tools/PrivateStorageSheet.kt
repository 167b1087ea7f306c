package com.altedor.kt.tools

import android.content.Context

/**
 * A StorageSheet that only this app can read and write.
 */
class PrivateStorageSheet(context: Context, name: String) :
    StorageSheet(context, name, Context.MODE_PRIVATE)
