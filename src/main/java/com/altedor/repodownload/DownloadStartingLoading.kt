/*
 * Shows a loading view on the main layout and polls the downloads root on a background thread once
 * a second until it holds more entries than initialLength. Either way the view is then removed on
 * the UI thread and a toast reports a started download or a poor connection. Work begins in init,
 * so creating the object starts it.
 */
package com.altedor.repodownload

import android.view.ViewGroup
import android.widget.Toast
import com.altedor.tools.Async

class DownloadStartingLoading(val app: Main, val dowwnloadName: String, val initialLength: Int) {

    init {
        val mainLayout: ViewGroup = app.findViewById(R.id.main_view)
        val loading = app.layoutInflater.inflate(R.layout.loading3, mainLayout, false)
        mainLayout.addView(loading)
        Async.run(Runnable {
            var start = false

            // Polls the downloads folder for about a minute until a new entry shows up
            try {
                val downloadsFolder = Main.getDownloadsRoot()
                // The range 0..60 is inclusive, so there are at most 61 checks.
                polling@ for (i in 0..60) {
                    try {
                        // A null or failing listing throws into the inner catch, so that second
                        // counts as no change and polling continues.
                        if (downloadsFolder.list().size > initialLength) {
                            start = true
                            break@polling
                        }
                    } catch (ignore: Exception) {
                    }
                    Thread.sleep(1000)
                }
            } catch (ignore: Exception) {
            }

            if (!start)
                // Views and toasts must be touched on the UI thread, not the Async worker.
                app.runOnUiThread {
                    mainLayout.removeView(loading)
                    Toast.makeText(app, R.string.poor_connection, Toast.LENGTH_LONG).show()
                }
            else
                app.runOnUiThread {
                    mainLayout.removeView(loading)
                    Toast.makeText(app, R.string.download_start, Toast.LENGTH_LONG).show()
                }
        })
    }

}
