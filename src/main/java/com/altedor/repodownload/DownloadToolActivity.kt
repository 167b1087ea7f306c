/*
 * An activity that only calls the superclass onCreate and sets no layout or state.
 */
package com.altedor.repodownload

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class DownloadToolActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
