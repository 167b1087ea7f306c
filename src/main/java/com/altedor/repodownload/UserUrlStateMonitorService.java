/*
 * Watches the clipboard through a NotificationService and reacts whenever it holds a URL: it
 * records the text, raises a changed flag, sends a notification, shows a custom toast and runs a
 * registered action. All state is static. init registers a listener that is created on the first
 * call and reused after that. markAsRead reads and clears the flag that the listener sets, and
 * both take the class lock. initOnChanged swaps the action. Helpers also show a popup, open
 * DownloadToolActivity, or add an overlay bubble that sends a share intent to Main.
 */
package com.altedor.repodownload;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.altedor.tools.Async;

public class UserUrlStateMonitorService {
    private static ClipboardUrlDataListener urlListener;
    /**
     * Starts as a no-op, so the listener can run it before initOnChanged is ever called.
     */
    public static Runnable onChangedAction = () -> {};

    /**
     * The last clipboard text seen. It is set before the URL check, so it can hold text that is
     * not a URL.
     */
    public static String
            mInitialUrl="";
    private static Boolean isChanged= false;
    private static boolean changed= false,initCalled;

    /**
     * Returns whether a URL arrived since the last call and clears the flag, so one URL followed
     * by two calls gives true, then false.
     */
    public static boolean markAsRead(){

        synchronized (UserUrlStateMonitorService.class){
            boolean old = isChanged;
            isChanged= false;
            return old;
        }

    }

    public static void initOnChanged(Runnable r){
        // Locks the action object currently held, the same object the listener locks while running
        // it, so a swap waits for a running action to finish.
        synchronized (onChangedAction){
            onChangedAction= r;
        }
    }



   /**
    * Each call makes a new UserNotifier, cancels earlier notifications and registers the listener
    * with the given service. The listener itself is created only once, so it keeps the notifier
    * and service captured on the first call.
    */
   public static void init(NotificationService service) {
        initCalled = true;
       UserNotifier userNotifier = new UserNotifier(service);

        if (urlListener == null) //once
            urlListener = new ClipboardUrlDataListener( url-> {
                mInitialUrl = url;
                // Text that is not a URL stops here, leaving the flags, notification, toast and
                // action untouched.
                if (!ClipboardUrlDataListener.isUrl(url)) return;

                // Sets the flags, notifies, shows the toast and runs the action together inside
                // one lock, the one markAsRead takes.
                synchronized (UserUrlStateMonitorService.class) {
                    changed = true;
                    isChanged = true;
                    userNotifier.sendNotification();
                    showToast(service);
                    if (onChangedAction != null) {
                        synchronized (onChangedAction) {
                            onChangedAction.run();
                        }
                    }
                }

            });

        userNotifier.cancelAllPrevNotifications();
        service.addOnClipboardDataChanged(
                    urlListener
        );

    }

    private static void showToast(Context c) {
        Toast toast = new Toast(c);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(LayoutInflater.from(c).inflate(R.layout.toast_view,null,false));
        toast.show();
    }

    //info:to show a popup window.
    public static void showPopup(Context c) {
        PopupWindow mPopupWindow;
        View customView = LayoutInflater.from(c).inflate(R.layout.toast_view, null, false);
        // PopupWindow takes these sizes in pixels.
        int width = 280;
        int height = 160;

        //Make Inactive Items Outside Of PopupWindow
        boolean focusable = false;

        //Create a window with our parameters
        mPopupWindow = new PopupWindow(customView, width, height, focusable);

        //Set the location of the window on the screen; the anchor must be a view of a shown window
        mPopupWindow.showAtLocation(c instanceof Activity ? ((Activity) c).getWindow().getDecorView() : customView, Gravity.CENTER, 0, 0);

        //Make Popup Clipable(maybe), so it can be clicked outside (oly for touchable)
        mPopupWindow.setTouchable(true);
        mPopupWindow.setClippingEnabled(true);
        mPopupWindow.setOutsideTouchable(true);



    }

    private static void showDialog(NotificationService service) {
        Intent intent = new Intent(service, DownloadToolActivity.class);
        // NEW_TASK is required because the activity is started from a service context and not from
        // an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }

    private static void showFloatingBubble(NotificationService context){
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Anchors the bubble 100 px in from the bottom-right corner; FLAG_NOT_FOCUSABLE leaves key
        // input with the window beneath.
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.x = 100;
        params.y = 100;

        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final View bubble = LayoutInflater.from(context).inflate(R.layout.bubble_dialog, null);
        windowManager.addView(bubble, params);


        // A tap sends Main a text/plain ACTION_SEND through a PendingIntent, ignores any failure
        // to send, and then removes the bubble, so one tap also dismisses it.
        bubble.setOnClickListener(view -> {
            Intent intent = new Intent(context, Main.class);
            intent.putExtra(Intent.EXTRA_TEXT,"https://clipboard");
            intent.setType("text/plain");
            intent.setAction(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pendingIntent.send();
            } catch (Exception ignored) {}

            windowManager.removeView(bubble);
        });

        Async.run(()->{
            try{
                Thread.sleep(5000);
            }catch (Exception ignored){}
        });
    }


    public  static  void enableNotifications(){
        initCalled = false;
    }

}
