/*
 * Serves as a base activity that shows in-window dialogs over its main layout, keeps a DASH
 * download muxer running, gates downloads on storage permission, and manages the RepoDownload
 * folder and the opening of files in it. addContent stacks a touch-absorbing scrim and a dialog
 * frame onto mainView and returns an AppDialogImp. Button clicks, hide and backToMainView all
 * consult a done flag, so a dismissed or replaced dialog reports STATE_CANCEL only if no result
 * went out yet. A download that fails for missing permission keeps a retry in holded_task, shows a
 * permission dialog, and onRequestPermissionsResult runs the retry after a grant. The download
 * root is static and set in onCreate, so getDownloadsRoot returns null until an instance has been
 * created; muxer and dialog methods share the activity's monitor.
 */
package com.altedor.repodownload;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.altedor.kt.tools.DialogHelper3;
import com.altedor.kt.tools.Tools;

import java.io.File;

import kotlin.Unit;

public class MainInit extends AppCompatActivity {
    public static String TAG = "Main.MeteorD";
    public static final int MAX_WIDTH = 1445;
    /**
     * Only height is compared with this: AppDialogParams.height equal to MAX_HEIGHT makes the
     * dialog frame fill its parent's height.
     */
    public static final int MAX_HEIGHT = 1222;
    /**
     * Dialog type codes for addContent, compared only for equality. An operation dialog gets a
     * cancel button and its OK reports STATE_OK; an alert has only OK, which reports STATE_CANCEL.
     */
    public static final int OPERATION_DIALOG = -200;
    public static final int ALERT_DIALOG = -100;
    /**
     * True while an overlay dialog is on screen; addContent clears the old overlay first when it
     * is set, and back chooses between closing the overlay and finishing.
     */
    private boolean isContentWasAdded = false;
    private ViewGroup mainView;
    private LayoutInflater inf;
    /**
     * Duration in milliseconds of the dialog's scale animation in addContent.
     */
    public static final long ANIMATION_TIME = 150;
    /**
     * The one dialog currently shown; backToMainView cancels and clears it, so at most one
     * AppDialogImp is live at a time.
     */
    private AppDialogImp appdialog;
    public static void log(String s){
        Log.d(TAG, s);
    }
    /**
     * Used both as the state passed to OnDoneListener and as the control selector for animate,
     * disable and enable, where STATE_OK picks the OK button and STATE_CANCEL the cancel button.
     */
    public static final int STATE_OK = 0, STATE_CANCEL = -1;
    public ActivityManager actMan;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Must exist before the muxer lookups below and in onResume and updateDashMuxer.
        dashHandler = new YoutubeDashHandler(this);
        // Sets the static root that getDownloadsRoot and the other static storage helpers read.
        initDownloadsRoot();
        mainView = (ViewGroup)findViewById(R.id.main_view);
        inf = LayoutInflater.from(this);

        actMan = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // The muxer starts here only on API 21 or later and only on a device that is not low-RAM;
        // otherwise it stays null until updateDashMuxer creates one.
        if(Tools.isApi21OrMore(this)){
            try {
                if(!actMan.isLowRamDevice()) {
                    muxer = dashHandler.getMuxer();
                    muxer.start();
                }
            } catch (Exception e){
                // If the low-RAM query itself throws, the muxer is started anyway.
                muxer = dashHandler.getMuxer();
                muxer.start();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the same monitor as updateDashMuxer and the synchronized dialog methods, so a
        // restart here cannot interleave with one there.
        synchronized(this) {
            if (Tools.isApi21OrMore(this)) {
                try {
                    if (!actMan.isLowRamDevice()) {
                        // A finished or stopped muxer is replaced by a fresh one from dashHandler,
                        // never restarted; any exception in this block is ignored.
                        if (muxer.getFinished() || muxer.getStop()) {
                            muxer = dashHandler.getMuxer();
                            muxer.start();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Errors from stopping are ignored and the reference is dropped either way.
        try {
            if (muxer != null)
                muxer.stop();
        } catch (Exception e) {
        }
        muxer = null;
        // clipListener is set only after addOnClipboardDataChanged has also set clipMan, so
        // clipMan is non-null here.
        if (clipListener != null)
            clipMan.removePrimaryClipChangedListener(clipListener);
    }

    /**
     * Unlike onCreate and onResume, this ignores API level and RAM class: it creates and starts a
     * muxer whenever there is none or the current one has finished or stopped, retries once if
     * that throws, and gives up silently on a second failure.
     */
    protected void updateDashMuxer(){
        synchronized(this) {
            try {
                if (muxer == null || muxer.getFinished() || muxer.getStop()) {
                    muxer = dashHandler.getMuxer();
                    muxer.start();
                }
            } catch (Exception e){
                try {
                    muxer = dashHandler.getMuxer();
                    muxer.start();
                } catch (Exception e2){
                }
            }
        }
    }
    protected YoutubeDashHandler dashHandler;
    /**
     * Every start in this class takes a new instance from dashHandler.getMuxer(), so a muxer is
     * replaced rather than reused.
     */
    protected YoutubeDashHandler.DashDownloadsMuxer muxer;
    public synchronized AppDialog addContent(int type, int layout, AppDialogParams params)
    {
        // Tearing down the previous dialog first also delivers its pending STATE_CANCEL before the
        // new one appears.
        if(isContentWasAdded)
            backToMainView();

        View alpha = inf.inflate(R.layout.alpha, mainView, false);

        // The empty listener makes the scrim consume taps, so views beneath the dialog do not
        // react.
        alpha.setOnClickListener(v ->
            {
                // do nothing
            }
        );

        // Any type other than ALERT_DIALOG gets the operation frame with both buttons.
        int dialog_layout = type == ALERT_DIALOG ? R.layout.dialog_view_alert : R.layout.dialog_view_operation;

        ViewGroup content_wrapper = (ViewGroup)inf.inflate(R.layout.content_wrapper, mainView, false);
        View dialog_view = inf
                .inflate(dialog_layout, content_wrapper, false);

        // The frame goes into the wrapper, and the caller's layout goes into the frame's
        // R.id.content view below.
        content_wrapper.addView(dialog_view);

        ViewGroup dialog_view_content =
                (ViewGroup)dialog_view
                        .findViewById(R.id.content);

        View content = inf.inflate(layout, dialog_view_content, false);

        dialog_view_content.addView(content);

        // Scrim first, then wrapper, so the dialog draws above the scrim; backToMainView removes
        // both by index.
        mainView.addView(alpha);
        mainView.addView(content_wrapper);

        isContentWasAdded = true;

        // Animates the frame's scale to 1 over ANIMATION_TIME milliseconds.
        dialog_view
            .animate()
                .setDuration(ANIMATION_TIME)
                .scaleX(1)
                .scaleY(1)
                .start();

        appdialog = new AppDialogImp(content, dialog_view, type, params);

        return appdialog;
    }

    public synchronized void backToMainView()
    {
        // Removes children from the top down to index 4, keeping indexes 0 to 3; removing from the
        // end keeps the lower indexes stable during the loop. One dialog from addContent occupies
        // two slots above those.
        for(int i = mainView.getChildCount()-1; i > 3; --i){
            mainView.removeViewAt(i);
        }

        isContentWasAdded = false;

        // Cancelling after the views are gone reports STATE_CANCEL to a listener that has no
        // result yet; okAction, cancelAction and hide set done first, so this call stays silent
        // for them.
        if(appdialog != null) {
            appdialog.cancel();
            appdialog = null;
        }
    }

    private synchronized void back() {
        if(isContentWasAdded)
            backToMainView();
        else
            finish();
    }

    public AppDialog showAlertDialog(int layout, AppDialogParams params){
        return addContent(ALERT_DIALOG, layout, params);
    }

    public AppDialog showAlertDialog(int layout){
        return addContent(ALERT_DIALOG, layout, null);
    }

    public AppDialog showOperationDialog(int layout){
        return addContent(OPERATION_DIALOG, layout, null);
    }

    public AppDialog showOperationDialog(int layout, AppDialogParams params){
        return addContent(OPERATION_DIALOG, layout, params);
    }

    /**
     * Both arguments are resource ids: title names the header string and paragraph the layout
     * inflated as the body, with the OK button reading R.string.ok_text.
     */
    public void showAlert(int title, int paragraph){
        AppDialogParams params = new AppDialogParams(R.string.ok_text);
        params.title = title;
        showAlertDialog(paragraph, params);
    }

    /**
     *  This interface is used to communicate between the dialog and his initiator.
    */
     public interface AppDialog
     {
         void setOnDoneListener(OnDoneListener ondone);
         void setOkText(int OK_text);
         void setCancelText(int cancel_text);
         ViewPropertyAnimator animate(int control);
         ViewPropertyAnimator animateControls();
         void hide(boolean autoTriggerDoneListener);
         View getContent();
         void setAutoHideOnAction(boolean autoHide);
         void disable(int control);
         void enable(int control);
     }
     public static class AppDialogParams
     {
         /**
          * Only height is read, and only to compare with MAX_HEIGHT; an okText or title of 0
          * leaves the layout's own text in place.
          */
         public int height, width;
         public int okText = 0;
         public int title = 0;

         public AppDialogParams(int okText)
         {
             this.okText = okText;
         }

         public AppDialogParams(int okText, int height, int width)
         {
             this.okText = okText;
             this.height = height;
             this.width = width;
         }
     }
     public interface OnDoneListener
     {
         /**
          * state is STATE_OK or STATE_CANCEL; content is the view inflated from the caller's
          * layout, so the listener can read inputs from it.
          */
         void onDone(int state, View content);
     }

     public class AppDialogImp implements AppDialog
     {
         private View content;
         private View dialogView;
         private TextView cancelView;
         private TextView okView;
         private View controlsBox;
         private int type;
         private OnDoneListener ondone;
         /**
          * Set once a result has gone out; while set, button clicks and cancel deliver nothing
          * until setOnDoneListener clears it.
          */
         private boolean done = false;
         /**
          * When false, OK and cancel report their result but leave the dialog on screen.
          */
         private boolean enableAutoHide = true;
         private AppDialogImp(View content, View dialogView, int type, AppDialogParams params)
         {
             this.content = content;
             this.dialogView = dialogView;
             this.type = type;
             okView =  (TextView)this.dialogView.findViewById(R.id.ok);
             // Alert frames never look up a cancel button, so cancelView stays null for them and
             // each later use checks for null or the type.
             if(type == OPERATION_DIALOG)
                 cancelView = (TextView)this.dialogView.findViewById(R.id.cancel);
             if(params != null) {
                 // A height equal to MAX_HEIGHT stretches the frame to MATCH_PARENT; any other
                 // value keeps the layout's height.
                 if(params.height == MAX_HEIGHT){
                     ViewGroup.LayoutParams lay_params = dialogView.getLayoutParams();
                     lay_params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                     dialogView.setLayoutParams(lay_params);
                 }
                 if (params.okText != 0)
                     okView.setText(params.okText);
                 if (params.title != 0)
                     ((TextView)dialogView.findViewById(R.id.title)).setText(params.title);
             }
             // Until a listener is set, both buttons only close the dialog, and closing reports
             // nothing.
             defaultControllsAction();
         }

         private void defaultControllsAction(){
             okView.setOnClickListener(v -> defaultAction(v));
             if(cancelView != null) {
                 cancelView.setOnClickListener(v -> defaultAction(v));
             }
         }
         private void defaultAction(View v){
             backToMainView();
         }
         @Override
         public void setOnDoneListener(OnDoneListener ondone)
         {
             this.ondone = ondone;
             // Clearing done lets a dialog that already delivered a result deliver one more to the
             // new listener.
             done = false;
             // A null listener leaves both buttons inert, not even closing the dialog, and their
             // text color is left unchanged.
             if(ondone == null) {
                 okView.setOnClickListener(v -> disableAction(v));
                 if(cancelView != null) {
                     cancelView.setOnClickListener(v -> disableAction(v));
                 }
                 return;
             }
             okView.setOnClickListener(v -> okAction(v));
             enableColoring(okView);
             // An alert's cancel view is null and is not touched.
             if(type == OPERATION_DIALOG) {
                 cancelView.setOnClickListener(v -> cancelAction(v));
                 enableColoring(cancelView);
             }
         }
         private void okAction(View v){
             if (done)
             {
                 // If dialog was no disabled then you should call disable() before transaction termination.
                 return;
             }
             // done is set before backToMainView so the cancel() it triggers skips its own
             // STATE_CANCEL; with auto-hide off the dialog stays up and later clicks are ignored
             // until setOnDoneListener resets done.
             done = true;
             if(enableAutoHide)
                 backToMainView();
             // Only an operation dialog's OK reports STATE_OK; an alert's OK reports STATE_CANCEL,
             // so the storage permission dialog, an operation dialog, requests the permission on
             // STATE_OK.
             ondone.onDone(type == OPERATION_DIALOG ? STATE_OK : STATE_CANCEL, content);
         }
         private void disableAction(View v){
             // do nothing
         }
         private void cancelAction(View v){
             if (done)
             {
                 // If dialog was no disabled then you should call disable() before transaction termination.
                 return;
             }
             done = true;
             if(enableAutoHide)
                 backToMainView();
             ondone.onDone(STATE_CANCEL, content);
         }

         @Override
         public View getContent() {
             return content;
         }

         /**
          * Fires only when a listener exists and no result has gone out; through this, dismissing
          * or replacing a dialog via backToMainView reports STATE_CANCEL.
          */
         private synchronized void cancel()
         {
             // called by backToMainView
             if (ondone != null && !done)
             {
                 done = true;
                 ondone.onDone(STATE_CANCEL, content);
             }
         }

         @Override
         public ViewPropertyAnimator animate(int control)
         {
             // Values other than STATE_OK and STATE_CANCEL throw IllegalArgumentException.
             switch (control)
             {
                  case STATE_OK:
                      return okView.animate();
                  case STATE_CANCEL:
                      return cancelView.animate();
                  default:
                      throw new IllegalArgumentException();
             }
         }

         @Override
         public ViewPropertyAnimator animateControls() {
             // The controls container is looked up once and then cached.
             if (controlsBox == null)
                 controlsBox = dialogView.findViewById(R.id.controls);
             return controlsBox.animate();
         }

         @Override
         public void setOkText(int OK_text) {
            okView.setText(OK_text);
         }

         @Override
         public void setCancelText(int cancel_text) {
            if(cancelView != null)
                cancelView.setText(cancel_text);
         }

         @Override
         public void hide(boolean autoTriggerDoneListener){
             // Marking done first silences the cancel() inside backToMainView; the listener then
             // gets STATE_CANCEL only when autoTriggerDoneListener is true, even if it already
             // received a result.
             done = true;
             backToMainView();
             if(autoTriggerDoneListener && ondone != null)
                 ondone.onDone(STATE_CANCEL, content);
         }

         @Override
         public void setAutoHideOnAction(boolean autoHide) {
            enableAutoHide = autoHide;
         }
         private void enableColoring(TextView control){
             // Only the text color changes; enabled controls get this fixed color and disabled
             // ones the color set in disableColoring.
             control.setTextColor(Color.parseColor("#FF3342"));
         }
         private void disableColoring(TextView control){
             control.setTextColor(Color.parseColor("#808080"));
         }
         @Override
         public void disable(int control) {
             // Disabling swaps in a no-op click listener and recolors the text instead of
             // disabling the view; unknown control values are ignored.
             switch(control)
             {
                 case STATE_OK: {
                     okView.setOnClickListener(v -> disableAction(v));
                     disableColoring(okView);
                 } break;

                 case STATE_CANCEL: {
                     if (cancelView != null) {
                         cancelView.setOnClickListener(v -> disableAction(v));
                         disableColoring(cancelView);
                     }
                 } break;
             }
         }

         @Override
         public void enable(int control) {
             switch(control)
             {
                 case STATE_OK: {
                     // Re-enabling restores the path that matches the current state: okAction when
                     // a listener is set, otherwise the close-only default action.
                     if(ondone != null) {
                         okView.setOnClickListener(v -> okAction(v));
                     }
                     else {
                         okView.setOnClickListener(v -> defaultAction(v));
                     }
                     enableColoring(okView);
                 } break;

                 case STATE_CANCEL: {
                     if (cancelView != null) {
                         if(ondone != null) {
                             cancelView.setOnClickListener(v -> cancelAction(v));
                         }
                         else {
                             cancelView.setOnClickListener(v -> defaultAction(v));
                         }
                         enableColoring(cancelView);
                     }
                 } break;
             }
         }
     }
     /**
      * Set by the first addOnClipboardDataChanged call and read by onDestroy to unregister the
      * listener.
      */
     private ClipboardManager clipMan;
     private ClipboardManager.OnPrimaryClipChangedListener clipListener;
     protected void showStoragePermisionDialog(){
        AppDialogParams params = new AppDialogParams(R.string.change_text);
        params.title = R.string.storage_permission_title;
        showOperationDialog(R.layout.storage_permission_dialog, params)
                .setOnDoneListener((v, content) -> {
                    // v is the dialog state here: STATE_OK requests the permission, and anything
                    // else, including the STATE_CANCEL from a dismissal, drops the pending retry.
                    if(v == STATE_OK)
                        requestStoragePermission();
                    else
                        holded_task = null;

                });
    }

    protected void showStoragePermisionDialog2() {
        // The callback returns Unit.INSTANCE because DialogHelper3 takes a Kotlin function type.
        new DialogHelper3(this, R.layout.storage_permission_dialog2, (view, dialog) -> {
            view.findViewById(R.id.ok).setOnClickListener((view2)->{
                dialog.dismiss();
                requestStoragePermission();
            });
            // Declining drops the retry and opens this app's system settings page.
            view.findViewById(R.id.cancel).setOnClickListener((view2)->{
                holded_task = null;
                dialog.dismiss();
                showAppSettings();
            });

            return Unit.INSTANCE;
        }).show();
    }

    protected void showInvalidExternalStorageDialog(){
        AppDialogParams params = new AppDialogParams(R.string.ok_text);
        params.title = R.string.invalid_external_storage_title;
        showAlertDialog(R.layout.invalid_external_storage_dialog, params);
    }

    protected void openWebsite(String url){
        // A false result from Tools.openWebsite leads to the no-launcher toast.
        if( !Tools
                .openWebsite(this, R.string.app_chooser_title, url)){
            showNoLauncherExist();
        }
    }

    public boolean launchIntentActivity(Intent intent){
            // The chooser is built first, but availability is checked on the original intent; when
            // nothing resolves it, no activity starts and false is returned so callers can show a
            // toast.
            Intent title_intent = Intent.createChooser(intent,
                    getResources().getString(R.string.app_chooser_title));
            if(intent.resolveActivity(getPackageManager()) != null) {
                startActivity(title_intent);
                return true;
            }
        return false;
    }

    public void showAppSettings(){
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        );
        // The package: URI selects this app's entry in the system's app details screen.
        intent.setData(
                Uri.parse("package:" + getPackageName())
        );
        launchIntentActivity(intent);
    }

    /**
     * Static, so every instance and the static helpers below share the root set by the last
     * onCreate.
     */
    private static File downloadRootDir;
    private File initDownloadsRoot(){
        downloadRootDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // The root is the public Downloads folder plus RepoDownload; the result of mkdirs is
        // ignored.
        downloadRootDir = new File(downloadRootDir.getAbsolutePath() + "/RepoDownload");

        downloadRootDir.mkdirs();

        return downloadRootDir;
    }

    public static File getDownloadsRoot(){
        return downloadRootDir;
    }

    public static File getDownloadsStorage(){
        // Goes two levels up from the root: for /storage/emulated/0/Download/RepoDownload it
        // returns /storage/emulated/0.
        return getDownloadsRoot().getParentFile().getParentFile();
    }

    public static boolean isRootDirIsExternal(){
        // A plain prefix test on the root path.
        return downloadRootDir.getPath().startsWith("/storage/sdcard");
    }

    public static boolean isUsableExternalStorage() {
        return isExternalStorageReadable() && isExternalStorageWritable();
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Writable only when fully mounted; a read-only mount counts as readable but not writable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers empty results
        if(grantResults.length == 0)
            return;
        // Only the first result is checked and requestCode is not compared;
        // requestStoragePermission asks for a single permission, so this is its grant. A grant
        // runs the held retry and a denial opens the app settings.
        if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
            if(holded_task != null)
                holded_task.run();
        }
        else
            showAppSettings();
    }

    public boolean haveStoragePermission() {
        // Below API 23 permissions are granted at install time, so no runtime check applies.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        }
        else {
            return true;
        }
    }

    public void requestStoragePermission(){
        // Request code 1 is passed, though the result handler does not compare it.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.
                WRITE_EXTERNAL_STORAGE}, 1);
    }
    /**
     * Retry saved when a download fails for missing storage permission; run after a grant and
     * cleared when the user declines in either permission dialog.
     */
    private Runnable holded_task;
    public void dashDownload(String videoUrl, String audioUrl, String media, String title) {
        dashHandler.download(videoUrl, audioUrl, media, title);
    }

    public void download(String file, Runnable onDone){
        // Passes a null source to the three-argument form.
        download(null, file, onDone);
    }

    public void download(String source, String file){
        download(source, file, null);
    }

    @Deprecated
    protected void onDownloadStart() {}

    /**
     * Empty hooks for subclasses; download() calls only the three-argument form.
     */
    protected void onDownloadStart(String file, long size) {
    }

    public void onDownloadStart(String file, String orgFileName, long size) {}

    public void download(String source, String file, Runnable onDone){
        Downloader downloader = new Downloader(this);
        // The callback receives a boxed Long that is unboxed for the hook, and returns
        // Unit.INSTANCE for its Kotlin function type.
        downloader.setOnDownloadStart((String f, String orgFileName, Long size) -> {
            onDownloadStart(f, orgFileName, size.longValue());
            return Unit.INSTANCE;
        });

        downloader.setOnFailListener(errno -> {
            // Failure codes other than these two are ignored here.
            switch(errno){
                case DownloaderKt.STORAGE_PERMISSION:
                    // The retry captures the same arguments, so after a grant
                    // onRequestPermissionsResult re-enters this method with a new Downloader.
                    holded_task = () ->
                            download(source, file, onDone);
                    showStoragePermisionDialog2();
                    break;

                case DownloaderKt.INVALID_STORAGE:
                    showInvalidExternalStorageDialog();
                    break;
            }
            return Unit.INSTANCE;
        });

        downloader.download(source, file, onDone);
    }

    private void showNoLauncherExist() {
         Toast.makeText(this, R.string.no_launcher_found_text, Toast.LENGTH_LONG).show();
    }

    private static class FileExternalOpen {

        public static void open(MainInit context, String filePath, String type, ExternalDownloadsProvider.Media media) {
            // A false return from launchIntentActivity means no app can open the file, so the
            // no-launcher toast is shown.
            if (!context.launchIntentActivity(buildIntent(context, filePath, type, media))) {
                context.showNoLauncherExist();
            }
        }

        private static Intent buildIntent(Context context, String filePath, String type, ExternalDownloadsProvider.Media media) {
            // From API 29 the media's own URI is used; earlier, the path becomes a content URI
            // through the app's FileProvider authority.
            Uri uri = Tools.isApi29OrMore(context) ?
                    media.getUri() :
                    FileProvider.getUriForFile(context, "com.altedor.repodownload.fileprovider", new File(filePath));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            try {
                // A MIME type read from the file's metadata, when present and non-empty, replaces
                // the extension-based type; any failure keeps the type passed in.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, uri);
                String metaData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                retriever.release();
                if (metaData != null && !metaData.isEmpty())
                    type = metaData;
            } catch (Exception unimportant) {
            }
            intent.setDataAndType(uri, type);
            // Grants the receiving app read and write access to the URI and keeps its activity out
            // of the back stack.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            return intent;
        }

        private static Intent buildNewIntent(String filePath, String type){
            Uri file = Uri.parse(filePath);
            Intent intent = new Intent(Intent.ACTION_VIEW, file);
            intent.setDataAndType(file, type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NO_HISTORY);
            return intent;
        }
    }


    public void openFileInDefaultApp(ExternalDownloadsProvider.Media media) {
        try {
            // The path is built from the downloads root and the media name and is used only below
            // API 29; any exception aborts the open silently.
            String fileType = getMimeTypeOf(media.getName());
            String file = getDownloadsRoot().getPath() + "/" + media.getName();
            FileExternalOpen.open(this, file, fileType, media);
        } catch (Exception e){}
    }
    private String getMimeTypeOf(String file){
        try {
            String mimeType;
            int idx = file.lastIndexOf(".");
            if(idx > 0 && idx + 1 < file.length()){
                String ext = file.substring(idx + 1).toLowerCase();
                if(ext.equals("aac") || // audio/aac audio/x-aac audio/vnd.dlna.adts
                    ext.equals("oga") || // audio/*  audio/ogg audio/vorbis audio/opus
                        ext.equals("opus"))
                    mimeType = "audio/*";
                else
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if(mimeType != null)
                    return mimeType;
            }
            throw new Exception();
        }catch (Exception e){
            return "*/*";
        }
    }
    public void clearAllFilesUnderDir(String pathname) {
        // File.list returns null when the path is not a readable directory, and then nothing is
        // deleted.
        deleteFilesUnderDownload(pathname, new File(pathname).list());
    }

    private void deleteFilesUnderDownload(String pathname, String[] filesName) {
        // Only direct children are deleted, one File.delete each; non-empty subdirectories stay
        // and failures are not reported.
        if (filesName != null)
            for (String s : filesName)
                new File(pathname + "/" + s).delete();
    }

    public void clearAllDownloads() {
        clearAllFilesUnderDir(getDownloadsRoot().getPath());
    }
    public void clearSelectedDownloads(String[] filesName) {
        deleteFilesUnderDownload(getDownloadsRoot().getPath(), filesName);
    }

    public int getDownloadsCount() {
        String[] files = getDownloadsRoot().list();
        // An unreadable or missing root counts as zero downloads.
        return files != null ? files.length : 0;
    }

    public long getDownloadsSize() {
        File root = getDownloadsRoot();
        String[] files = root.list();
        if(files == null)
            return 0;
        long size = 0;
        // Sums the lengths of direct children only; files inside subdirectories are not counted.
        for(String file : files)
            size += (new File(root, file)).length();
        return size;
    }
    public interface OnClipboardDataChanged {
        void onChange(ClipData data);
    }
    public void addOnClipboardDataChanged(OnClipboardDataChanged onChange) {
        try {
            // Each activity registers its first caller's change listener once, and onDestroy
            // removes it. Later callers only get the immediate call below.
            if (clipMan == null) {
                clipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The listener re-reads the primary clip on each change and passes it, possibly
                // null, to the first caller's callback.
                clipListener = () -> onChange.onChange(clipMan.getPrimaryClip());
                clipMan.addPrimaryClipChangedListener(clipListener);
            }
            // Any exception from registering or reading the clipboard is swallowed, so a failure
            // leaves no listener and no immediate call.
            onChange.onChange(clipMan.getPrimaryClip()); // initialize listener
        } catch(Exception e){

        }
    }

    public MainInit getAppInit() {
        return this;
    }

}
