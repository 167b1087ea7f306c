/*
 * Builds Main directly, without MainTestCase's servers, to check the two ways it is entered: from
 * the launcher, where it shows the add tool and the file list, and from a shared text, where it
 * opens the new-download sheet with only the link taken from that text.
 */
package com.altedor.repodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    @Before
    public void grantStorage() {
        // The static initial URL is reset so no value left by an earlier test reaches this one's
        // Main.
        UserUrlStateMonitorService.mInitialUrl = "";
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void theLauncherIntentShowsTheAddToolAndTheFileList() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        assertTrue(main.findViewById(R.id.add_tool).isShown());
        RecyclerView list = main.findViewById(R.id.list_view);
        assertTrue(list.isShown());
        assertNotNull(list.getAdapter());
    }

    @Test
    public void aSharedLinkOpensTheNewDownloadSheetWithTheLink() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this https://files.example/report.pdf");
        // The window gets focus and the main looper is run after setup, and only then is the input
        // read.
        Main main = Robolectric.buildActivity(Main.class, send).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText input = main.findViewById(R.id.url_input);
        // Only the link is kept; the words in front of it in the shared text are dropped.
        assertEquals("https://files.example/report.pdf", input.getText().toString());
    }
}
