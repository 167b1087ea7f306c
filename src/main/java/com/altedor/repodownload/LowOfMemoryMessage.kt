/*
 * Constructing it shows a long toast with the low-memory message.
 */
package com.altedor.repodownload

import android.content.Context
import android.widget.Toast

class LowOfMemoryMessage(val context: Context) {
    init {
        Toast.makeText(context,R.string.lowmemory,Toast.LENGTH_LONG).show()
    }
}
