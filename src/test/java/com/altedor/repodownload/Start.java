/*
 * Launches Main under Robolectric from a launcher intent, then prints the visible non-empty texts
 * of its window and of any dialog still showing, and saves the drawn window as a PNG. The order
 * matters: the media provider is registered and AppServers is created before the activity is
 * built, so both are in place while it starts. Idling the main looper afterwards runs the work
 * that the activity posted during setup.
 */
package com.altedor.repodownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altedor.stubs.AppServers;
import com.altedor.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): Robolectric is the host. With the host's parts from stubs/ (the
 * media provider and the maker's servers), Main is launched as Android launches it, left to
 * settle, then the texts on its screen are printed and its window is drawn into a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        AppServers servers = new AppServers();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.altedor.repodownload", Main.class.getName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        // setup() takes the activity up to resumed; idling the main looper then runs its pending
        // messages, so the texts and any dialog read below show the settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        View window = main.getWindow().getDecorView();
        System.out.println("Texts on screen:");
        printTexts(window);
        // The latest dialog may already have been dismissed, hence the isShowing check before its
        // texts are printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Texts of the dialog over it:");
            printTexts(dialog.getWindow().getDecorView());
        }

        // Native graphics mode is what lets draw put real pixels into this bitmap; the decor
        // view's laid-out size sets the bitmap size, and a zero width or height would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The screenshot system property chooses the output path; the default is relative to the
        // working directory, and its folder has to exist already.
        File file = new File(System.getProperty("screenshot", "target/main.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        servers.close();
    }

    /**
     * Walks the tree depth first and prints texts in child order; a view that is invisible or gone
     * is skipped together with all its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
