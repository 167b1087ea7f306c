/*
 * Shows the download count and total byte size passed in the launching intent's extras. The size
 * goes through BytesTools.format and the count is shown as plain text. A button opens an about
 * dialog that adds the app version to its name label and closes on ok.
 */
package com.altedor.repodownload

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.altedor.kt.tools.DialogHelper3
import com.altedor.kt.tools.Tools
import com.altedor.tools.BytesTools

class ExtraInfoActivity : AppCompatActivity() {
    private var downloadsCount: Int = 0
    private var downloadsSize: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.extra_info_acitity)

        // Missing extras read as zero, so the screen shows 0 downloads and a formatted zero size.
        downloadsCount = intent.getIntExtra(Main.EXTRA_DOWNLOADS_COUNT, 0)
        downloadsSize = intent.getLongExtra(Main.EXTRA_DOWNLOADS_SIZE, 0)

        val sizeView = findViewById<TextView>(R.id.size)
        sizeView.setText(BytesTools.format(downloadsSize))

        val downloadsView = findViewById<TextView>(R.id.downloads)
        downloadsView.setText(downloadsCount.toString())

        val aboutButton = findViewById<View>(R.id.about)

        aboutButton.setOnClickListener {
            DialogHelper3(this, R.layout.about_dialog2) { contentView: View, dialog: android.app.AlertDialog ->
                val version: TextView = contentView.findViewById(R.id.app_name)
                // Keeps the label's layout text and appends a space plus the lowercased app
                // version.
                version.text = version.text.toString() + " " + Tools.appVersion(applicationContext).toLowerCase()
                contentView.findViewById<View>(R.id.ok).setOnClickListener { dialog.dismiss() }
            }.show()
        }
    }
}
