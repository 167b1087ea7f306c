/*
 * Checks that when MainTestCase sets up Main with grantStorage() returning false, the dialog shown
 * on start asks for WRITE_EXTERNAL_STORAGE once its OK button is pressed.
 */
package com.altedor.repodownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StoragePermissionTest extends MainTestCase {

    @Override
    protected boolean grantStorage() {
        return false;
    }

    @Test
    public void withoutTheStoragePermissionTheDialogAsksForIt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The click has to lead to a runtime permission request, which the activity's shadow
        // records as its last requested permissions.
        dialog.findViewById(R.id.ok).performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }
}
