/*
 * Drives the app's main screen: it lists the files under the downloads root, starts new downloads
 * from a typed, shared or copied URL, and shows a slide-in panel that tracks running downloads. A
 * URL flows through the static UserUrlStateMonitorService.mInitialUrl, which the clipboard check,
 * the share handler, the URL text watcher and the copy-link button all write, and which the task
 * dialogs, per-site request tasks and web view launches read. Web view screens return their page
 * title and body through a PrivateStorageSheet and onActivityResult, which routes them by request
 * code. onCreate must set the bottom sheet, history wrapper and DownloadManager before any list,
 * dialog or progress code runs, since the inner classes read those fields directly. Progress and
 * history work poll DownloadManager rows on Async or plain threads and post view updates back with
 * runOnUiThread.
 */
package com.altedor.repodownload;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.altedor.facebook.Facebook;
import com.altedor.kt.tools.AdsWindow;
import com.altedor.kt.tools.BannerAdsLoader;
import com.altedor.kt.tools.PrivateStorageSheet;
import com.altedor.kt.tools.Tools;
import com.altedor.tools.Async;
import com.altedor.tools.BooleanStateConsumer;
import com.altedor.tools.BytesTools;
import com.altedor.tools.DownloadFile;
import com.altedor.tools.KeyVal;
import com.altedor.tools.RemoteFileTools;
import com.altedor.tools.SystemEnv;
import com.altedor.tools.UTF8Decoder;
import com.altedor.youtubeclient.YoutubeLinks;

import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

public class Main extends MainInit {

    /**
     * Built in onCreate for APP_NAME and asked to check on every onResume.
     */
    PublishChecker checker;
    /**
     * System DownloadManager, assigned in onCreate; every query in the inner progress, history and
     * start handlers reads it, so they depend on onCreate having run.
     */
    private DownloadManager manager;
    /**
     * Set before leaving for a media, detail or share screen from the file sheet; onResume then
     * only refreshes the current adapter and its thumbnail loader instead of rebuilding the list,
     * and clears the flag.
     */
    private boolean isMoreActivityShown = false;
    /**
     * Created by useClipData for a newly copied URL and hidden in onPause.
     */
    private PrepareDownloadDialog prepareDialog = null;
    private AdsWindow adsWindow;
    private BannerAdsLoader banner;
    /**
     * Request code for the general web view; onActivityResult also reserves 15 for the group web
     * view and 1900 for the ad screen, so codes given to showWebView or showYoutubeWebView must
     * differ from all three.
     */
    public static final int WEB=17;
    private AdView mAdView;
    /**
     * Maps downloaded file names to the URLs they came from, for the copy-link, go-to-website and
     * download-again actions.
     */
    private LinksHistoryWrapper historyWrapper;
    /**
     * Intent extra keys under which setupTools passes getDownloadsSize and getDownloadsCount to
     * ExtraInfoActivity.
     */
    public static final String
                EXTRA_DOWNLOADS_SIZE="extra.main.DOWNLOADS_SIZE",
                EXTRA_DOWNLOADS_COUNT="extra.main.DOWNLOADS_COUNT"
                ;

    private static String APP_NAME="repodownload";

    /**
     * Single bottom sheet shared by the task dialog, web results, per-file menu and in-progress
     * menus; a show or replace swaps out whatever it held, and the back key hides it before
     * anything else.
     */
    private BottomSheet bsheet;
    /**
     * Runs the follow-up work for one download as soon as it is constructed; onDownloadStart
     * creates one per started download and keeps no reference.
     */
    class DownloadStartHandler {
        String sourceUrl,name;
        long downloadId;
        DownloadStartHandler(String sourceUrl,String name,long downloadId){
            this.sourceUrl=sourceUrl;
            this.name=name;
            this.downloadId=downloadId;
            handle();
        }
        /**
         * Only the feedback step runs on the calling thread; the history update and the
         * pending-state poll go to Async, so the pending toast appears without waiting for the
         * download to move.
         */
        private void handle(){
            sendDownloadInfoToServer();

            //remembers the source url of the downloaded file by its name
            updateAppLinksHistory();

            showPrepareMessege();

            //tells the user once the download leaves the pending state
            predictToUserNetworkState();

        }
        /**
         * The downloaded file's COLUMN_URI goes into the feedback message; if the cursor has no
         * row or the column can't be read, the message is sent with an empty path instead. Either
         * way the feedback callback then refreshes the update banner on the UI thread.
         */
        private void sendFeedBack(String name, Cursor cursor,String sourceUrl){
            try{
                String path=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                new Feedback(Main.this, new Feedback.Message(sourceUrl,path),()->{
                    runOnUiThread(() -> new UpdateCheckerHandler());
                });
            }catch (Exception e){
                try {
                    new Feedback(Main.this, new Feedback.Message(sourceUrl, ""), () -> {
                        runOnUiThread(() -> new UpdateCheckerHandler());
                    });
                }catch (Exception z){
                }
            }

        }
        /**
         * Returns a cursor already moved to its first row; for an unknown id moveToFirst fails and
         * the later getString throws, which sendFeedBack turns into the empty-path message.
         */
        private Cursor getDownloadInfo(long downloadId){
            DownloadManager.Query query= new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor=manager.query(query);
            cursor.moveToFirst();
            return cursor;
        }
        /**
         * Any failure while querying is dropped, so no feedback is sent and the download itself
         * goes on.
         */
        private void sendDownloadInfoToServer() {
            try {
                Cursor cursor=getDownloadInfo(downloadId);
                sendFeedBack(name,cursor,sourceUrl);
            }catch (Exception e){}
        }

        /**
         * updateLinksHistory blocks until the file gets a local URI, so it must stay off the UI
         * thread.
         */
        private void updateAppLinksHistory() {
            try {
                Async.run(() -> {
                    historyWrapper.updateLinksHistory(downloadId, sourceUrl);
                });
            }catch (Throwable e){}
        }

        private void showPrepareMessege(){
            Toast.makeText(getApplicationContext(), R.string.download_pending,Toast.LENGTH_SHORT).show();
        }

        /**
         * Polls the download's status up to 120 times, 250 ms apart, so it stops after about 30
         * seconds of waiting; the first status other than STATUS_PENDING shows the start toast and
         * ends the loop. A download still pending after that gets no message. An attempt whose
         * query throws skips its sleep, so a run of failing queries uses up the 120 attempts
         * almost at once.
         */
        private void predictToUserNetworkState() {
            try {
                Async.run(() -> {
                    for (int count = 0; count < 120; count++) {
                        try {
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(downloadId);
                            Cursor cursor = manager.query(query);
                            cursor.moveToFirst();
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (status != DownloadManager.STATUS_PENDING) {
                                runOnUiThread(() -> {
                                    Toast.makeText(getApplicationContext(), R.string.download_start, Toast.LENGTH_LONG).show();
                                });
                                return;
                            }
                            Thread.sleep(250);
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Throwable e) {}
        }
    }
    /**
     * Shows the files found by the general web view as a checkable list in the bottom sheet and
     * downloads every checked one. infos holds the checked entries, checks holds each row's check
     * box in row order, and maxSizeIndex is the position of the largest file in that order.
     */
    class GeneralWebResultsView{
        private List<RemoteFileTools.RemoteFileInfo> infos=new ArrayList<>();
        private int maxSizeIndex=0;
        private List<CheckBox> checks=new ArrayList<>();
        /**
         * Falls back to "unkown-" when DownloadFile.replaceInvalidChars throws.
         */
        private String validateTitle(String name){
            String v="unkown"+'-';
            try{
                v=DownloadFile.replaceInvalidChars(name);
            }catch (Exception e){}
            return v;
        }
        /**
         * Joins title and file name with "_" and, for audio or video, appends the MIME subtype
         * when the name's extension is empty or at least four characters long. Example: title
         * "Trip", name "clip.mpeg", type "video/webm" gives "Trip_clip.mpeg.webm", while
         * "clip.mp4" keeps "Trip_clip.mp4". A name with no dot, or whose last dot is at index 0,
         * is not changed; a null type throws and is caught, leaving "title_name".
         */
        private String buildTitle(String title ,String n,String type){
            String name=title+"_"+n;
            try{
                int i=n.lastIndexOf(".");
                if(i>0) {
                    String ext = n.substring(i + 1);
                    if (ext.length() <= 0 || ext.length() >= 4) {
                        type = type.trim();
                        if (type.startsWith("video") || type.startsWith("audio")) {
                            name = name + "." + type.substring(type.indexOf("/") + 1);
                        }
                    }
                }
            }catch (Exception e){}
            return name;
        }
        /**
         * The sheet content is built inside replaceMax: the download button, then one row per
         * parsed result, then the largest file moved to the top and checked. Any failure while
         * parsing or adding rows shows the no_available_tasks toast, but the view with its title
         * and download button is still added.
         */
        GeneralWebResultsView(String title, String body){
            bsheet.replaceMax(group->{
                    View v = getLayoutInflater().inflate(R.layout.general_web_result, group,false);
                    ViewGroup cont=v.findViewById(R.id.container);
                    try{
                        TextView tv=v.findViewById(R.id.title);
                        tv.setText(title);
                    }catch (Exception e){

                    }
                    try {
                        v.findViewById(R.id.download).setOnClickListener(view -> {
                            try {
                                // With nothing checked the sheet stays open and asks the user to
                                // select; otherwise it closes and each checked entry is downloaded
                                // in its own try, so one failing download does not stop the rest.
                                if (infos.size() > 0) {
                                    bsheet.hide(e -> Unit.INSTANCE);
                                    for (RemoteFileTools.RemoteFileInfo i : infos) {
                                        try {
                                            download(buildTitle(title, i.name, i.type), i.url);
                                        } catch (Exception e) {
                                        }
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.select_download, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                            }
                        });
                    }catch (Exception e){}
                    try{
                        GeneralWebResults results=new GeneralWebResults(body);
                        long max=-1;
                        int pos=0;
                        for(RemoteFileTools.RemoteFileInfo i : results.getInfos()){

                            View view=getLayoutInflater().inflate(R.layout.general_web_result_item, cont,false);
                            TextView name=view.findViewById(R.id.name);
                            // Names are cleaned before display and download: invalid characters
                            // replaced, underscores turned into spaces, and a null, empty or
                            // failing name replaced with the R.string.unknown_size text.
                            if(i.name==null){
                                i.name=getApplicationContext().getResources().getString(R.string.unknown_size);
                            }else{
                                try {
                                    i.name = DownloadFile.replaceInvalidChars(i.name);
                                    i.name = i.name.replace("_", " ");
                                    i.name = i.name.trim();
                                    if(i.name.isEmpty()) {
                                        i.name = getApplicationContext().getResources().getString(R.string.unknown_size);
                                    }
                                }catch (Exception e){
                                    i.name=getApplicationContext().getResources().getString(R.string.unknown_size);
                                }

                            }
                            name.setText(i.name);
                            TextView size=view.findViewById(R.id.size);
                            size.setText("Size : "+BytesTools.format(i.length));
                            cont.addView(view);
                            // Registers the row's check box in checks before pos is incremented,
                            // which keeps maxSizeIndex valid as an index into checks.
                            setGeneralWebResultItemAction(view,i);
                            // Strictly greater, so among equal sizes the first row wins; max
                            // starts at -1, so the first row is picked even when every length is
                            // 0.
                            if(i.length > max){
                                maxSizeIndex=pos;
                                max=i.length;
                            }
                            pos++;
                        }
                        updateMaxSizePos(cont);
                    }catch(Exception e){
                            Toast.makeText(Main.this,R.string.no_available_tasks, Toast.LENGTH_LONG).show();
                    }
                    group.addView(v);
                    return Unit.INSTANCE;
                });

        }
        /**
         * Moves the row holding the largest file's check box to the top and checks it, and the
         * check listener then adds that entry to infos, so a single tap downloads the largest
         * file. The row is taken to be the check box's direct parent; with no rows checks.get
         * throws and nothing happens.
         */
        private void updateMaxSizePos(ViewGroup cont){
            try{
                View view=checks.get(maxSizeIndex);
                View g=(View)view.getParent();
                cont.removeView(g);
                cont.addView(g,0);
                checks.get(maxSizeIndex).setChecked(true);
            }catch(Exception e){}
        }
        /**
         * Each check toggles the entry's membership in infos: checking adds it and unchecking
         * removes it, so infos ends up in the order the boxes were checked.
         */
        private void setGeneralWebResultItemAction(View v,RemoteFileTools.RemoteFileInfo i){
            class ViewController{
                ViewController(View v,RemoteFileTools.RemoteFileInfo info){
                    CheckBox check=v.findViewById(R.id.check);
                    checks.add(check);
                    check.setOnCheckedChangeListener((view, isChecked)->{
                            if(isChecked)infos.add(info); else infos.remove(info);
                     });
                 }
            }
            new ViewController(v,i);
        }
    }
    /**
     * Each construction reads UpdateChecker once and either removes the update banner from the top
     * of scroll_view_main or adds it; onResume and every feedback callback construct one. The
     * banner is added only when none is present, so repeated calls leave at most one.
     */
    private class UpdateCheckerHandler{
        UpdateChecker checker;
        UpdateCheckerHandler(){
            try {
                checker = new UpdateChecker(Main.this);
                if (!checker.isUpdateAlreadyFound()) {
                    removeView();
                } else {
                    showUpdateView();
                }
            }catch (Exception e){}
        }
        private void removeView(){
            try {
                ViewGroup g = findViewById(R.id.scroll_view_main);
                View v = g.findViewById(R.id.update_view);
                if (v != null) {
                    g.removeView(v);
                }
            }catch (Exception e){}
        }
        private void showUpdateView(){
            try {
                ViewGroup g = findViewById(R.id.scroll_view_main);
                if (g.findViewById(R.id.update_view) == null) {
                    View v = getLayoutInflater().inflate(R.layout.update_view, g, false);
                    v.setOnClickListener(e -> {
                        try {
                            String appPackageName = getPackageName();
                            // setPackage limits the intent to the com.android.vending app; if that
                            // app is missing, startActivity throws and the tap does nothing.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                            i.setPackage("com.android.vending");
                            startActivity(i);
                        } catch (Exception e1) {
                        }
                    });
                    g.addView(v, 0);
                }
            }catch (Exception e){}
        }
    }
    /**
     * Constructing it opens NewTaskDialog on the shared sheet; the add button, the prepare dialog
     * and handleSendText all use it.
     */
    private class TaskView {
        TaskView(){
            new NewTaskDialog(Main.this,bsheet,true);
        }
    }
    private interface WifiServiceStartListener{
        void onStart(boolean started);
    }
    /**
     * Holds at most one DownloadsWifiService in a static field, so it outlives a single Main
     * instance; a null field means the service is off.
     */
    public static class DownloadsWifiServiceManager{
        private static DownloadsWifiService downloadsWifiService;
        /**
         * Shuts the service down and clears the field, so isWifiServiceOn reports false and a
         * later start creates a fresh service.
         */
        public static void destroyWifiService(){
            if(downloadsWifiService!=null){
                downloadsWifiService.shutdownService();
                downloadsWifiService=null;
            }
        }
        /**
         * Does nothing, and never calls the listener, when a service already exists. Otherwise a
         * new thread builds the service over the RepoDownload downloads folder, reports true once
         * it is built and then blocks in serve; a failing constructor reports false and leaves the
         * field null. The listener runs on that background thread.
         */
        public static void startWifiService(Context cont, WifiServiceStartListener startListener){
            if(downloadsWifiService==null){
                new Thread(()->{
                    try {
                        downloadsWifiService = new DownloadsWifiService(cont, SystemEnv.downloadsDir("RepoDownload"));
                        startListener.onStart(true);
                    }catch (Exception e){
                        startListener.onStart(false);
                        return;
                    }
                    try {
                        downloadsWifiService.serve();
                    }catch (Exception e){ }
                }).start();
            }
        }
        public static boolean isWifiServiceOn(){
            return downloadsWifiService!=null;
        }
        /**
         * Both of these read the field directly, so callers must first see isWifiServiceOn return
         * true, as showWifiServiceDialog does.
         */
        public static boolean isServiceReachable(){
            return downloadsWifiService.isServiceReachable();
        }
        public static String getServiceHostAddress() {
            return downloadsWifiService.getServiceHostAddress();
        }
    }
    /**
     * Uses the download path of NewTaskDialog with whatever URL is in mInitialUrl; the
     * download-again action sets that URL first.
     */
    private void startDownloadOperation(){
        new NewTaskDialog(this,bsheet,false).startDownloadOperation();
    }

    /**
     * Code 1900 only shows a loaded interstitial and leaves the web view storage alone. For the
     * rest, a RESULT_OK reply reads body and title from storage and routes them by code: 15 to
     * FacebookRequestTask.getFromData, WEB to the general results sheet, and any other code to the
     * consumer registered in webviewMap, which is removed before it runs so each registration
     * serves one result. Storage is cleared after the 15 and WEB branches and on any non-OK
     * result, but not in the consumer branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==1900){
            try {
                if (adsWindow.getAd().isLoaded()) {
                    adsWindow.show();
                }
            }catch (Exception e){}
            return;
        }
        PrivateStorageSheet storage=new PrivateStorageSheet(this,"wvurl.data.downit");

        if(resultCode==RESULT_OK) {
            String body=storage.get("wvurl.body.downit");
            String title=storage.get("wvurl.title.downit");
            if(requestCode==15){
                // Marks that a result was just handled so that the next useClipData does not open
                // the prepare dialog for the same URL.
                isOnResultOk =true;
                FacebookRequestTask.getFromData(this,bsheet,UserUrlStateMonitorService.mInitialUrl,body,title);
                storage.put("wvurl.body.downit","");
                storage.put("wvurl.title.downit","");
            }else if(requestCode==WEB){
                isOnResultOk =true;
                showGeneralWebResult(title,body);
                storage.put("wvurl.body.downit","");
                storage.put("wvurl.title.downit","");
            }else{
                isOnResultOk =true;
                WebViewDataConsumer consumer=webviewMap.get(requestCode);
                if(consumer!=null){

                    webviewMap.remove(requestCode);
                    consumer.consume(title,body);
                }
            }
        }else{
            //cleaning storage anyway
            storage.put("wvurl.body.downit","");
            storage.put("wvurl.title.downit","");
            isOnResultOk =false;
        }
    }
    private void showGeneralWebResult(String title,String body) {
        new GeneralWebResultsView(title,body);
    }
    /**
     * Passes the gweb raw resource and the current URL; the reply comes back under WEB.
     */
    void showGeneralWebView(){
        Intent intent = new Intent(this, UrlWebViewActivity4.class);
        intent.putExtra("wvurl.raw..downit",R.raw.gweb);
        intent.putExtra("wvurl.musta.donwit", UserUrlStateMonitorService.mInitialUrl);
        startActivityForResult(intent, WEB);
    }
    void showWebView() {
        Intent intent = new Intent(this, UrlWebViewActivity.class);
        intent.putExtra("wvurl.raw..downit",R.raw.fgroups);
        intent.putExtra("wvurl.musta.donwit", UserUrlStateMonitorService.mInitialUrl);
        startActivityForResult(intent, 15);
    }
    /**
     * The consumer is registered before the activity starts so onActivityResult can find it under
     * code.
     */
    void showYoutubeWebView(int code,int raw_id,WebViewDataConsumer consumer){
        webviewMap.put(code, consumer);
        Intent intent = new Intent(this, UrlWebViewActivity2.class);
        intent.putExtra("wvurl.raw..downit",raw_id);
        intent.putExtra("wvurl.musta.donwit", UserUrlStateMonitorService.mInitialUrl);
        startActivityForResult(intent,code);
    }
    void showWebView(Class activity,int code,int raw_id,WebViewDataConsumer consumer){
        webviewMap.put(code, consumer);
        Intent intent = new Intent(this, activity);
        intent.putExtra("wvurl.raw..downit",raw_id);
        intent.putExtra("wvurl.musta.donwit", UserUrlStateMonitorService.mInitialUrl);
        startActivityForResult(intent,code);
    }
    /**
     * Schedules NotificationService to start right away with RTC_WAKEUP; request code 0 with
     * FLAG_UPDATE_CURRENT means each onCreate replaces the same pending intent instead of adding
     * another.
     */
    private void initAlarmManager(){
        AlarmManager am=(AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent=new Intent(this,NotificationService.class);
        PendingIntent pi=PendingIntent.getService(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(),pi);
    }
    private void showTaskIfUrlAvailable(){
        if(ClipboardUrlDataListener.isUrl(UserUrlStateMonitorService.mInitialUrl)){
            showTaskView();
        }
    }
    /**
     * A URL that matches a site handler goes there; any other URL opens the generic new-download
     * dialog.
     */
    private void showTaskView(){
        if(showOtherTasks()){/*nothing*/}else{showNormalTask();}
    }
    /**
     * Checks run in a fixed order, watch URL first, then Facebook, then Instagram, and the first
     * match starts its task and returns true; false means no handler took the URL.
     */
    private boolean showOtherTasks(){
        if(YoutubeLinks.isYoutubeWatchUrl(UserUrlStateMonitorService.mInitialUrl)){
            showYoutubeTask();
            return true;
        }
        if(Facebook.isFacebook(UserUrlStateMonitorService.mInitialUrl)){
            showFacebookTask();
            return true;
        }
        if(Facebook.isInstagram(UserUrlStateMonitorService.mInitialUrl)){
            showInstagramTask();
            return true;
        }
        return false;
    }
    /**
     * The no-argument hook does nothing here; each started download is handled by the
     * three-argument overload below.
     */
    @Override
    protected void onDownloadStart() {// nothing
    }
    @Override
    public void onDownloadStart(String sourceUrl,String name,long downloadId){
        new DownloadStartHandler(sourceUrl,name,downloadId);
    }
    /**
     * Records the current URL under the refined file name before handing off to MainInit, so the
     * history lookups by name also work for dash downloads.
     */
    @Override
    public void dashDownload(String url, String url2, String name, String extra){
        historyWrapper.history.putLink(DownloadFile.refineNameFromUnAcceptables(name), UserUrlStateMonitorService.mInitialUrl);
        super.dashDownload(url, url2, name, extra);
    }
    /**
     * Setup order matters: the history wrapper and bottom sheet exist before setupTools wires
     * buttons that use them, and manager is set before refreshList and any download query. If ad
     * setup throws, banner and adsWindow stay null, and their later uses are wrapped in try
     * blocks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        checker=new PublishChecker(this,APP_NAME);
        historyWrapper=new LinksHistoryWrapper();
        bsheet=new BottomSheet(findViewById(R.id.main_view));
        try {
            banner = new BannerAdsLoader(this);
            adsWindow = new AdsWindow(this, "ca-app-pub-0000000000000000/0000000000");
        }catch (Exception e){}
        setupTools();
        initRevenueSources();
        manager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        refreshList();
        initAlarmManager();
    }

    /**
     * Builds a new adapter over ALL_FILES each time, which rescans the downloads folder, and
     * returns the number of files found. The layout manager is cleared first so the old one is
     * detached before the new one is attached.
     */
    int refreshList(){
        RecyclerView rcv= findViewById(R.id.list_view);
        rcv.setHasFixedSize(true);
        LinearLayoutManager lm=new LinearLayoutManager(this);
        rcv.setLayoutManager(null);
        rcv.setLayoutManager(lm);
        DownloadsFolderAdapter adapter=new DownloadsFolderAdapter(ExternalDownloadsProviderKt.ALL_FILES,lm,rcv);
        rcv.setAdapter(adapter);
        return adapter.externalProvider.getMediaList().size();
    }
    /**
     * Only redraws the current adapter's rows without rescanning; when the list has no adapter the
     * call does nothing.
     */
    void refreshListData(){
        try{
            RecyclerView rcv=findViewById(R.id.list_view);
            rcv.getAdapter().notifyDataSetChanged();
        }catch (Exception e){}
    }
    /**
     * Lists the files under the downloads root with thumbnails, check boxes and a per-file action
     * sheet. selected holds positions of checked rows, and an empty set means every row counts as
     * selected, which is how the list starts.
     */
    public class DownloadsFolderAdapter extends RecyclerView.Adapter<FolderViewHolder>{
        private int type;
        private ExternalDownloadsProvider externalProvider;
        private LinearLayoutManager lm;
        private RecyclerView rcv;
        private boolean inCheckMode=false;
        private Set<Integer> selected =new HashSet<>();
        private BooleanStateConsumer stateConsumer;
        /**
         * Returns a copy of the whole list when the selection is empty or complete; otherwise the
         * selected positions in set order. Example: with 5 files, an empty set or all five
         * positions give all 5, while {1, 3} gives those two.
         */
        List<ExternalDownloadsProvider.Media> getSelected(){
            if(selected.size()==externalProvider.getMediaList().size() || selected.size()==0){
                return new ArrayList<>(externalProvider.getMediaList());
            }else{
                List< ExternalDownloadsProvider.Media> medias=new ArrayList<>();
                for(int i : selected){
                    medias.add(externalProvider.getMediaList().get(i));
                }
                return medias;
            }
        }

        /**
         * File deletion and history cleanup are tried separately, so the history entries are still
         * removed when deleting the files throws.
         */
        public void removeSelected(){
            List< ExternalDownloadsProvider.Media> list=getSelected();
            try{
                externalProvider.delete(list);
            }catch (Exception e){}
            try{
                historyWrapper.deleteOfMedia(list);
            }catch (Exception e){}

        }
        /**
         * Each adapter loads its own listing. ALL_FILES is the only type that enables time-based
         * check boxes.
         */
        private DownloadsFolderAdapter( int type, LinearLayoutManager lm,RecyclerView rcv) {
            this.type = type;
            this.lm=lm;
            this.rcv=rcv;
            if (Tools.isApi29OrMore(Main.this)) {
                // On API 29 and above, only files whose time is at or after the time of the last
                // entry in the NEW_DOWNLOADS listing get a check box. That requires ALL_FILES and a
                // positive time, so an empty listing leaves time at -1 and no row is checkable.
                // Below API 29, every row is checkable.
                List<ExternalDownloadsProvider.Media> list=new ExternalDownloadsProvider(getApplicationContext(), MainInit.getDownloadsRoot(), ExternalDownloadsProviderKt.NEW_DOWNLOADS).getMediaList();
                if(list.size()>0) {
                    time=list.get(list.size() - 1).getTime();
                }
                isTypeAndTimeValid= type==ExternalDownloadsProviderKt.ALL_FILES && time>0;

            }else {
                isLessThanApi29 = true;
            }
            // Always rescans with the requested type, separately from the NEW_DOWNLOADS scan
            // above, then starts the thumbnail loader over the fresh media list.
            externalProvider = new ExternalDownloadsProvider(getApplicationContext(), MainInit.getDownloadsRoot(), type);
            refreshThumbsLoader();
        }
        /**
         * Thumbnail loader over the current media list; refreshThumbsLoader replaces it only when
         * it is missing or no longer running.
         */
        private FilesThumbs2 thumbs;
        private void setOnCheckChange(BooleanStateConsumer stateConsumer){
            this.stateConsumer =stateConsumer;
        }
        /**
         * Although declared below the constructor, these initializers run before its body, so the
         * values it sets are kept.
         */
        private Long time= -1L;
        private Boolean isTypeAndTimeValid=false;
        private Boolean isLessThanApi29=false;
        /**
         * Holds the adapter's lock while stopping; throws if the loader was never created, so
         * callers wrap the call.
         */
        void stopThumbsLoader(){
            synchronized (this) {
                thumbs.stop();
            }
        }
        /**
         * A running loader is left alone; otherwise a new FilesThumbs2 is built over the current
         * media list with notifyDataSetChanged as its redraw callback.
         */
        void refreshThumbsLoader(){
            try {
                if (thumbs != null && thumbs.isRunning()) {
                } else {
                    thumbs = new FilesThumbs2(Main.this, lm, rcv, externalProvider.getMediaList(), this::notifyDataSetChanged);
                }
            }catch (Exception e){}
        }
        /**
         * Binds one check box to one list position. The old listener is removed before setChecked
         * so rebinding a recycled box does not fire a listener for another position, and
         * isInCheckMode stops onCheck from reacting to its own setChecked call.
         */
        private class CheckBoxAction{
            private boolean isInCheckMode=false;
            private int pos;
            private CheckBox check;
            CheckBoxAction(CheckBox check, int pos){
                this.pos=pos;
                this.check=check;
                check.setOnCheckedChangeListener(null);
                check.setEnabled(true);
                check.setChecked(selected.contains(pos) || selected.size()==0);
                check.setOnCheckedChangeListener((buttonView, isChecked) -> onCheck(buttonView,isChecked));
            }
            /**
             * Checking adds the position. Unchecking while everything counts as selected switches
             * to selecting only that row: with 5 rows and an empty set, unchecking row 2 leaves
             * {2}, so only row 2 shows checked after the redraw. Otherwise the position is
             * removed, and removing the last one empties the set, which again shows every row
             * checked. The state consumer then receives whether the set holds every row.
             */
            private void onCheck(CompoundButton view, boolean isChecked){
                if(isInCheckMode){
                    return;
                }
                isInCheckMode=true;
                if(isChecked){
                    selected.add(pos);
                }else{
                    if(selected.size()==0 || selected.size()==externalProvider.getMediaList().size()){
                        selected.clear();
                        selected.add(pos);
                        check.setChecked(true);
                    }else{
                        selected.remove(pos);
                    }
                }
                notifyDataSetChanged();
                if(stateConsumer !=null) {
                    stateConsumer.accept(selected.size()==externalProvider.getMediaList().size());
                }
                isInCheckMode=false;
            }
        }
        /**
         * Holders are made without a check box; onBindViewHolder adds or removes one per row.
         */
        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new FolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.downloads_item_old, parent, false),false);
        }

        @Override
        public void onBindViewHolder(FolderViewHolder holder, int position) {

            ExternalDownloadsProvider.Media n=externalProvider.getMediaList().get(position);

            // A row gets a check box below API 29, or on API 29 and above when the file's time is
            // at or after the cut-off set in the constructor. A box is added at index 0 of the
            // container once per holder and removed again when a recycled holder binds an
            // ineligible row, whose status text then shows download_status instead.
            if(isLessThanApi29||(isTypeAndTimeValid&&n.getTime()>=time)){
                if(holder.mCheckBox == null){
                    holder.mCheckBox=(CheckBox) LayoutInflater.from(getApplicationContext()).inflate(R.layout.downloads_item_check,holder.container,false);
                    holder.container.addView(holder.mCheckBox,0);
                }
                holder.prevTf.setText("");
                new CheckBoxAction(holder.mCheckBox, position);
            }else{
                if(holder.mCheckBox != null) {
                    holder.mCheckBox.setEnabled(false);
                    holder.mCheckBox.setOnCheckedChangeListener(null);
                    holder.mCheckBox.setChecked(false);
                    holder.container.removeView(holder.mCheckBox);
                    holder.mCheckBox = null;
                }
                holder.prevTf.setText(R.string.download_status);
            }

            setUpText(holder.mTextView,n);

            try {
                thumbs.updateThumb(holder.thumb, n, position);
            }catch (Throwable e){}
            // The row tap fills the bottom sheet with a detail view for this file; actions that
            // leave for another screen set isMoreActivityShown so the return does not rebuild the
            // list.
            holder.view.setOnClickListener(view -> {
                    bsheet.replace(group -> {
                            View v=getLayoutInflater().inflate(R.layout.more_info_dialoh,group,false);
                            ImageView thumbv=v.findViewById(R.id.thumb);
                            thumbv.setOnClickListener(e->{
                                isMoreActivityShown=true;
                               new MediaLauncher(Main.this,bsheet,n);
                            });
                            Bitmap bmp=null;
                            // Tries a video frame first; when that gives no bitmap, the file is
                            // decoded as an image, and if that fails too the thumbnail stays
                            // empty.
                            try{
                                bmp=Tools.thumbnailOfVideo(getApplicationContext(),n.getUri().toString());
                                if(bmp==null){
                                    throw new IllegalStateException();
                                }
                                thumbv.setImageBitmap(bmp);
                            }catch (Exception e){
                                try {
                                    FileInputStream fis = new FileInputStream(getContentResolver().openFileDescriptor(n.getUri(), "r").getFileDescriptor());
                                    try {
                                        thumbv.setImageBitmap(BitmapFactory.decodeStream(fis)); }finally { fis.close(); }
                                }catch (Exception e1){}
                            }

                            try{
                                TextView tf=v.findViewById(R.id.name);
                                tf.setText(n.getName().replace("_"," "));
                            }catch (Exception e){}
                            group.addView(v);
                            v.findViewById(R.id.more).setOnClickListener(e->{
                                Intent intent = new Intent(getApplicationContext(), FileMoreInfoActivity.class);
                                intent.putExtra("d.file.path",n.getUri().toString());
                                isMoreActivityShown=true;
                                startActivity(intent);

                            });
                            // The copy-link button is removed when the history holds no link for
                            // this name; otherwise it copies the link and also makes it the
                            // current URL for the next task.
                            try {
                                String link=historyWrapper.getSourceLinkOf(n.getName());
                                if(link==null||link.trim().isEmpty()) {
                                    View vz = v.findViewById(R.id.copy_url);
                                    ViewGroup z = (ViewGroup) vz.getParent();
                                    z.removeView(vz);
                                }else{
                                    v.findViewById(R.id.copy_url).setOnClickListener(e->{
                                        try {
                                            ClipboardManager cm=(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                            cm.setPrimaryClip(ClipData.newPlainText(n.getName().replace("_", " "),link));
                                        }catch (Exception b){

                                        }
                                        Toast.makeText(Main.this, "link copied to clipboard", Toast.LENGTH_SHORT).show();
                                        UserUrlStateMonitorService.mInitialUrl=link;
                                    });
                                }
                            }catch (Exception e){}
                             v.findViewById(R.id.open).setOnClickListener(e->{
                                 isMoreActivityShown=true;
                                 new MediaLauncher(Main.this,bsheet,n);
                             });
                             // A failure while sharing clears isMoreActivityShown again, since no
                             // other screen opens; when no app accepts the file, a toast says so.
                             v.findViewById(R.id.share).setOnClickListener(e->{
                              try{
                              isMoreActivityShown=true;
                              String root=MainInit.getDownloadsRoot().getAbsolutePath();
                              FileExternalSender sender = new FileExternalSender(Main.this, getPackageName(),R.string.share_to,root);
                              sender.send(n, iswork -> {
                                  if (!iswork) {
                                      Toast.makeText(getApplicationContext(), R.string.no_available_apps, Toast.LENGTH_SHORT).show();
                                  }
                                  return Unit.INSTANCE;
                              });
                              }catch(Exception ee){ isMoreActivityShown=false;}
                           });

                    return Unit.INSTANCE;
                });
            });

            try{
                holder.date.setText("Size: " + BytesTools.format(n.getSize()));
            }catch (Exception e){}

        }
        /**
         * Underscores in file names show as spaces.
         */
        private void setUpText(TextView mTextView, ExternalDownloadsProvider.Media n){
            try{
                mTextView.setText(n.getName().replace("_"," "));
            }catch (Exception e){
                mTextView.setText(n.getName().replace("_"," "));
            }
        }
        @Override
        public int getItemCount() {
            return externalProvider.getMediaList().size();
        }
    }
    /**
     * Tracks one download for the in-progress panel. A plain download is read by its
     * DownloadManager id through progressTask1; a dash pair is read through progressTask2, which
     * adds the audio part's bytes to the video part's. getState delegates to whichever was chosen
     * at construction, and lastDownloadBytesCount keeps the previous reading so the panel can show
     * the change between polls.
     */
    class Progress{
        private boolean stopped=false;
        private long lastDownloadBytesCount=0;int bytes_downloaded=0,bytes_total=-1;
        private long downloadId;
        private String name;
        private YoutubeDashHandler.DashDownloadsConnection audioConnection=null;
        private ProgressSupplier progressTask;
        private ProgressListener listener =null;
        private String uri;
        private YoutubeDashHandler.DashDownloadsConnection connection;
        /**
         * The name is decoded with UTF8Decoder and kept raw when decoding throws.
         */
        Progress(long downloadId,String name){
            this.downloadId=downloadId;
            try{
                name= UTF8Decoder.decode(name);
            }catch (Exception e){}
            this.name=name;
            progressTask=this::progressTask1;
        }
        /**
         * The partner audio connection is found by the name of media2.
         */
        Progress(YoutubeDashHandler.DashDownloadsConnection connection){
            this.connection=connection;
            this.downloadId=connection.getDownloadId();
            audioConnection=dashHandler.getConnection(connection.getMedia2().getName());
            try{
                name=UTF8Decoder.decode(connection.getMediaName());
            }catch (Exception e){}
            name=connection.getMediaName();
            progressTask=this::progressTask2;
        }
        public ProgressState getState(){
            return progressTask.getProgress();
        }
        /**
         * A finished download returns a state with downloading false, which makes
         * DownloadingProgressUpdater rebuild the list. The total comes from DownloadManager and
         * may be -1 until known. When the query throws, the last known numbers are returned with
         * downloading still true, so the updater keeps polling.
         */
        private synchronized ProgressState progressTask1(){
            try {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                try (Cursor cursor = manager.query(query)) {
                    cursor.moveToFirst();
                    bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    ProgressState state=new ProgressState(bytes_downloaded, bytes_total, lastDownloadBytesCount);
                    if(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))==DownloadManager.STATUS_SUCCESSFUL){
                        state.downloading=false;
                        return state;
                    }
                    lastDownloadBytesCount=bytes_downloaded;
                    return state;
                }
            }catch (Exception e){
                return new ProgressState(bytes_downloaded, bytes_total, lastDownloadBytesCount);
            }
        }
        private class DashConnectionProgress{
            int total=-1,downloaded=-1;
            boolean status=false;
        }
        /**
         * A failed query returns the defaults: -1 for total and downloaded and false for finished.
         */
        private DashConnectionProgress getProgressOfAudio(){
            try {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(audioConnection.getDownloadId());
                try (Cursor cursor = manager.query(query)) {
                    cursor.moveToFirst();
                    int total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    boolean finished= cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))==DownloadManager.STATUS_SUCCESSFUL;
                    DashConnectionProgress ret=new DashConnectionProgress();
                    ret.total=total;
                    ret.downloaded=downloaded;
                    ret.status=finished;
                    return ret;
                }
            }catch (Exception e){
                return new DashConnectionProgress();
            }
        }
        /**
         * Sizes of both parts are summed. Example: video 6,000,000 of 10,000,000 bytes and audio
         * 1,000,000 of 2,000,000 give 7,000,000 of 12,000,000, shown as 58%. The pair counts as
         * finished only when both rows report STATUS_SUCCESSFUL; a failed audio query adds -1 to
         * each sum and keeps the pair downloading.
         */
        private ProgressState progressTask2(){
            try {

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                try (Cursor cursor = manager.query(query)) {
                    cursor.moveToFirst();
                    bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    DashConnectionProgress progressOfAudio= getProgressOfAudio();
                    bytes_downloaded+= progressOfAudio.downloaded;
                    bytes_total+= progressOfAudio.total;
                    ProgressState state=new ProgressState(bytes_downloaded, bytes_total, lastDownloadBytesCount);
                    if(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))==DownloadManager.STATUS_SUCCESSFUL
                            && progressOfAudio.status
                    ){
                        state.downloading=false;
                        return state;
                    }
                    lastDownloadBytesCount=bytes_downloaded;
                    return state;
                }
            }catch (Exception e){
                return new ProgressState(bytes_downloaded, bytes_total, lastDownloadBytesCount);
            }
        }
        public synchronized void setListener(ProgressListener listener){
            this.listener =listener;
        }
        /**
         * Called for every tracker through stopAll before the panel rebuilds its list.
         */
        public synchronized void stop(){
            stopped=true;
        }
    }
    /**
     * One progress reading; downloading stays true unless the tracker saw the download finish.
     */
    class ProgressState {
        boolean downloading = true;
        long lastBytesCount;
        long total, current;

        ProgressState(long current, long total, long lastByteCount) {
            this.current = current;
            this.total = total;
            this.lastBytesCount = lastByteCount;
        }

        ProgressState() {
        }

    }
    /**
     * Slide-in panel over main_view with two lists: progressList shows dash pairs not done yet,
     * and list shows each running download with percent, speed and bytes. setupTools creates one
     * per tap and hideProgressWindow hides it. width is the screen width in pixels, used for the
     * slide-out distance.
     */
    class InProgressDownloadsHandler{
        private Runnable hideAction;
        class DownloadingDialogWrapper{
            private ViewGroup stateWrap;
            MainInit.AppDialog dialog;
            DownloadingProgressUpdater progressUpdater;
            MonitorDashMuxing2 monitor=null;
            /**
             * Builds and shows the panel and then fills both lists through updateList. The empty
             * click listener keeps taps on the panel from reaching the screen below.
             */
            DownloadingDialogWrapper(){
                    ViewGroup mainv = findViewById(R.id.main_view);
                ViewGroup view=(ViewGroup) getLayoutInflater().inflate(R.layout.inpogress_downloads_wrapper,mainv,false);
                view.setOnClickListener(e->{});
                ViewGroup vView=view.findViewById(R.id.inprogress_content);
                View v= getLayoutInflater().inflate(R.layout.downloadings_dialog2,vView,false);
                View backBtn=view.findViewById(R.id.back);
                // Runs the current closing action and marks the panel closed under the lock, so a
                // rebuild that finishes later sees isClosed and stops its work instead of
                // attaching an adapter.
                hideAction=()->{
                    synchronized (this) {
                        try {
                            closingAction.run();
                        }catch (Exception e){}
                        isClosed=true;
                    }
                    // Example: on a 1080-pixel-wide screen at 3 pixels per dp, the panel slides
                    // 1080 - 300 = 780 pixels right before it is removed; a negative result is
                    // clamped to 0.
                    int pos=width - Tools.dpToPx(100);
                    if (pos <=0){
                        pos=0;
                    }
                    view.animate().setDuration(200).translationX(pos).setListener(new AnimationListener(()-> mainv.removeView(view))).start();
                };
                backBtn.setOnClickListener(e -> hide());
                vView.addView(v);
                mainv.addView(view);
                view.animate().setDuration(100).translationX(0).start();
                banner.loadAds((AdView) v.findViewById(R.id.adView));
                stateWrap=v.findViewById(R.id.state_wrapper);
                v.findViewById(R.id.list_view_wrapper).animate().setStartDelay(150).setDuration(200).scaleY(1).start();
                progressList = v.findViewById(R.id.progress_list_view);
                progressList.setHasFixedSize(true);
                progressList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                list= v.findViewById(R.id.list_view);
                list.setHasFixedSize(true);
                LinearLayoutManager llm=new LinearLayoutManager(getApplicationContext());
                list.setLayoutManager(llm);
                updateList();
            }
            /**
             * Shows the dash connections that are not done yet and keeps the current connection's
             * row updated from the muxer. stop is 0 while running; stop() sets 1 and the polling
             * loop ends at its next check.
             */
            private class DashTaskAdapterWrapper{
                private int stop=0;
                private class ProcessingProgress{
                    ProcessingProgress(){
                        try {
                            Async.run(() -> run());
                        } catch (Throwable e) {}
                    }
                    /**
                     * The percentage is clamped to 0..100, so 42.7 shows as "42%". The first
                     * update swaps the row's progress bar for a text view and later updates reuse
                     * it. A row that is off screen has no view and is skipped; a path missing from
                     * viewsMap throws, and the posted task's catch drops it.
                     */
                    private void updateView(YoutubeDashHandler.DashDownloadsConnection conn, double progress){
                        if(progress>100.0)progress=100.0;
                        if(progress<0.0)progress=0.0;
                        View view = progressList.getLayoutManager().findViewByPosition(viewsMap.get(conn.getMedia1().getAbsolutePath()));
                        if (view != null) {
                            ViewGroup vg = view.findViewById(R.id.progress_state_wrapper);
                            TextView progressTf;
                            if (vg.findViewById(R.id.progressbar) != null) {
                                vg.removeView(vg.findViewById(R.id.progressbar));
                                progressTf = (TextView) getLayoutInflater().inflate(R.layout.progress_state_wrapper_text, vg, false);
                               vg.addView(progressTf);
                            } else {
                                progressTf = vg.findViewById(R.id.progress_text);
                            }
                            progressTf.setText(progress>=0.0? ((int)progress)+ "%" : "0.0" + "%");
                        }
                    }
                    /**
                     * Every 500 ms reads the muxer's current connection and progress and posts the
                     * row update. The loop ends when stop is set or after the reading that reaches
                     * 100 percent; while handler is null each reading throws and the loop just
                     * waits.
                     */
                    private void run(){
                        try {
                            boolean done = false;
                            while (DashTaskAdapterWrapper.this.stop == 0) {
                                if (done) {
                                    break;
                                }
                                try {
                                    YoutubeDashHandler.DashDownloadsConnection conn = handler.getConnection();
                                    double progress = handler.getProgress();
                                    runOnUiThread(() -> {
                                        try {
                                            updateView(conn, progress);
                                        } catch (Throwable e) {}
                                    });
                                    done = progress >= 100.0;
                                } catch (Exception e) {

                                }
                                try {
                                    SystemClock.sleep(500);
                                } catch (Exception e) {
                                }
                            }
                        }catch (Throwable e){}
                    }
                }
                /**
                 * Absolute path of each connection's first media to its adapter position, filled
                 * as rows bind, so only rows bound at least once can be updated.
                 */
                private Map<String,Integer> viewsMap=new ConcurrentHashMap<>();
                void stop(){ stop=1; }
                private YoutubeDashHandler.DashDownloadsMuxer.MuxProgressHandler handler;
                final GeneralRecyclerViewAdapter<View, YoutubeDashHandler.DashDownloadsConnection> adapter;
                /**
                 * Polling starts only when there is at least one connection; if
                 * getCurrentMuxProgressHandler throws, handler stays null.
                 */
                DashTaskAdapterWrapper(List<YoutubeDashHandler.DashDownloadsConnection> connections){

                    try {
                        handler = muxer.getCurrentMuxProgressHandler();
                    } catch (Exception e) {
                    }
                    adapter=new GeneralRecyclerViewAdapter<>(connections.toArray(new YoutubeDashHandler.DashDownloadsConnection[0]),R.layout.downloading_processing,LayoutInflater.from(getApplicationContext()), viewHolder -> {
                        viewsMap.put(viewHolder.getItem().getMedia1().getAbsolutePath(),viewHolder.getPosition());
                        TextView name = viewHolder.getView().findViewById(R.id.name);
                        try {
                            name.setText(viewHolder.getItem().getMediaName().trim());
                        } catch (Exception e) {
                            name.setText("unkown");
                        }
                        return Unit.INSTANCE;
                    });
                    if(connections.size()>0){
                        try {
                            new ProcessingProgress();
                        }catch (Exception e){}
                    }
                }
            }
            /**
             * Wraps the trackers of one updateList pass in an adapter; each row bind creates a
             * ProgressView that wires its remove and more buttons, and all keeps the array so
             * stopAll can reach every tracker.
             */
            private class ProgressAdapterWrapper{
                class ProgressView{
                    GeneralRecyclerViewAdapter<View, Progress>.OnBindElement item;
                    ProgressView(GeneralRecyclerViewAdapter<View, Progress>.OnBindElement item){
                        this.item=item;
                        setMoreInfoSheet();
                        TextView name=item.getView().findViewById(R.id.name);
                        TextView v = item.getView().findViewById(R.id.progress);
                        v.setOnClickListener(e -> showRemoveDialog());
                        synchronized (item.getItem()) {
                            name.setText(item.getItem().name);
                        }
                    }
                    private void showNotFoundLink(){
                        Toast.makeText(getApplicationContext(), "not found", Toast.LENGTH_SHORT).show();
                    }
                    /**
                     * Both actions look up the source link by the download's name as
                     * DownloadManager reports it. go_website opens it, or shows "not found" when
                     * it is empty or the lookup throws; download_again makes it the current URL
                     * and starts a download.
                     */
                    private void setMoreInfoSheet(){
                        item.getView().findViewById(R.id.more).setOnClickListener(a->{
                            bsheet.show(g->{
                                View v = getLayoutInflater().inflate(R.layout.downloading_item_more, g,false);
                                v.findViewById(R.id.go_website).setOnClickListener(e->{
                                    bsheet.hide(m->Unit.INSTANCE);
                                    try {
                                        String url = historyWrapper.history.getLink(getDownloadName());
                                        if (!url.isEmpty()) {
                                            openWebsite(url);
                                        } else {
                                            showNotFoundLink();
                                        }
                                    }catch (Exception u){showNotFoundLink();}
                                });
                                v.findViewById(R.id.download_again).setOnClickListener(e->{
                                    bsheet.hide(m->Unit.INSTANCE);
                                    String u=historyWrapper.history.getLink(getDownloadName());
                                    if(u.isEmpty()){
                                        showNotFoundLink();
                                    }else{
                                        UserUrlStateMonitorService.mInitialUrl=u;
                                        startDownloadOperation();
                                    }
                                });
                                g.addView(v);
                                return Unit.INSTANCE;
                            });
                        });
                    }
                    private String getDownloadName(){
                        return Tools.findNameOfDownload(item.getItem().downloadId,manager);
                    }
                    /**
                     * The confirm button cancels both parts of a dash pair, or the single id
                     * otherwise, and then shows the canceled toast.
                     */
                    private void showRemoveDialog(){

                        bsheet.show(g->{
                            View v = getLayoutInflater().inflate(R.layout.remove_downloading_dialog,g,false);
                            ((TextView)v.findViewById(R.id.name)).setText(item.getItem().name.replace("_"," "));
                            v.findViewById(R.id.ok).setOnClickListener(e->{
                                bsheet.hide(m->Unit.INSTANCE);
                                if(item.getItem().connection!=null){
                                    removeConnection(item.getItem().connection,item.getItem().audioConnection);
                                }else {
                                    removeDownload(item.getItem().downloadId);
                                }
                                Toast.makeText(getApplicationContext(), R.string.download_canceled,Toast.LENGTH_SHORT).show();
                            });
                            v.findViewById(R.id.cancel).setOnClickListener(e->{ bsheet.hide(m->Unit.INSTANCE); });
                            g.addView(v);
                            return Unit.INSTANCE;
                        });
                    }
                }
                private Progress[] all;
                /**
                 * Cancels the download, stops every tracker and rebuilds the list; if the removal
                 * throws, nothing else happens.
                 */
                private void removeDownload(long id) {
                    try {
                        manager.remove(id);
                        try {
                            stopAll();
                        }catch (Exception l){}
                        updateList();
                    }catch (Exception e){}
                }
                void stopAll(){
                    for(Progress p : all){
                        p.stop();
                    }
                }
                /**
                 * A failure to remove the audio part does not keep the trackers from stopping or
                 * the list from rebuilding.
                 */
                private void removeConnection(YoutubeDashHandler.DashDownloadsConnection conn1,YoutubeDashHandler.DashDownloadsConnection conn2) {
                    try {
                        manager.remove(conn1.getDownloadId());
                        try {
                            manager.remove(conn2.getDownloadId());
                        }catch (Exception ax){}
                        try {
                            stopAll();
                        }catch (Exception l){}
                        updateList();
                    }catch (Exception e){}
                }
                final GeneralRecyclerViewAdapter<View, Progress> adapter;
                ProgressAdapterWrapper(  Progress[] progresses){
                    all=progresses;
                    adapter=new GeneralRecyclerViewAdapter<>(progresses,R.layout.downloading_item3,LayoutInflater.from(getApplicationContext()),viewHolder -> {
                        new ProgressView(viewHolder);
                        return Unit.INSTANCE;
                     });
                }
            }
            /**
             * Runs its action when the animation ends, so the panel is removed only after it has
             * slid out.
             */
            class AnimationListener extends AnimatorListenerAdapter {
                Runnable action;
                AnimationListener(Runnable action){
                    this.action=action;
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    action.run();
                }

            }
            /**
             * Polls every tracker in progressList on the thread that calls start, every 500 ms,
             * and posts row updates; the row for each tracker is found by its index, which matches
             * the adapter position because both come from the same list.
             */
            class DownloadingProgressUpdater{
                private volatile boolean stopped=false;
                private List<Progress> progressList;
                DownloadingProgressUpdater(List<Progress> progressList){this.progressList=progressList;}

                /**
                 * At 100 percent only the percent text is set and the list is rebuilt; below that,
                 * speed and bytes are set too, with the total left out when it is not positive.
                 */
                private void updateViewProgrss(View row, int progress, long bytes_downloaded, long bytes_total, long lastDownloadBytesCount) {
                    if(progress>100)progress=100;
                    if(progress < 0 ) progress=0;
                    TextView speedTv=row.findViewById(R.id.speed);
                    TextView progressTv=row.findViewById(R.id.progress);
                    TextView bytesTv=row.findViewById(R.id.bytes);
                    String bytes=BytesTools.format(bytes_downloaded);
                    String max= bytes_total<=0 ? "" : " - "+ BytesTools.format(bytes_total);
                    String speed=getSpeed(speedTv.getText().toString(),bytes_downloaded,lastDownloadBytesCount);
                    progressTv.setText((progress>=0? progress : "?")+"%");
                    if(progress>=100){
                        updateList();
                    }else{
                        speedTv.setText(speed);
                        bytesTv.setText(bytes+max);
                    }
                }
                void start(){
                    synchronized (this) {

                        while (true) {
                            // The loop ends in one of two ways. The first is stop(), and with a
                            // closed panel it also runs the closing action. The second comes when
                            // any tracked item reports it is no longer downloading. In that case
                            // updateList builds a fresh updater, and this one returns.
                            if (stopped) {
                                if (isClosed) {
                                    try {
                                        closingAction.run();
                                    } catch (Exception e) {
                                    }
                                }
                                return;
                            }
                            int count = 0;
                            for (Progress progress : progressList) {
                                try {
                                    ProgressState state = progress.getState();
                                    if (!state.downloading) {
                                        try{
                                            updateList();
                                        }catch (Exception e){}
                                        return;
                                    }
                                    if (state.downloading && state.total > 0) {
                                        // Example: 3,000,000 of 12,000,000 bytes gives 25. A total
                                        // of 0 or less, as when DownloadManager does not know it
                                        // yet, skips the row update for that round.
                                        final int progresValue = (int) ((double) state.current / state.total * 100.0);
                                        try {
                                            int index = count;
                                            runOnUiThread(() -> {
                                                try {
                                                    updateViewProgrss(list.getLayoutManager().findViewByPosition(index), progresValue, state.current, state.total, state.lastBytesCount);
                                                } catch (Exception e) {
                                                }
                                            });
                                        } catch (Exception e) {
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                count++;
                            }
                            try {
                                SystemClock.sleep(500);
                            } catch (Exception e) {

                            }
                        }
                    }
                }
                void stop(){
                    stopped=true;
                }
            }
            /**
             * isClosed turns true once hideAction runs and stays true; closingAction is replaced
             * on each rebuild and stops the trackers, updater, monitor and dash wrapper of the
             * latest one.
             */
            boolean isClosed=false;
            Runnable closingAction=null;
            private DashTaskAdapterWrapper wrapper;

            /**
             * Stops the current trackers, updater and dash wrapper, then refreshes the dash muxer
             * through MainInit. On Async it lists DownloadFile.downloads, keyed by id with the
             * name as value, and builds one tracker per entry: a name that has a dash connection
             * gets a pair tracker, anything else a plain tracker from the numeric key. The
             * not-done dash connections are read on the calling thread and shown on the UI thread,
             * and the monitor check follows.
             */
            private void updateList(){
                synchronized (this){
                    try{
                        progressAdapter.stopAll();
                    }catch(Exception e){}
                    try {
                        progressUpdater.stop();
                    }catch (Exception e){}
                    try {
                        wrapper.stop();
                    }catch (Exception e){}
                    Main.super.updateDashMuxer();
                    try{
                        Async.run(()->{
                            try{
                                List<KeyVal<String,String>> all= DownloadFile.downloads(getApplicationContext());
                                List<Progress> progressList=new ArrayList<>();
                                for(KeyVal<String,String> item : all) {
                                    try {
                                        YoutubeDashHandler.DashDownloadsConnection conn = dashHandler.getConnection(item.value);
                                        boolean suc=true;
                                        // An audio entry is swapped for the connection named by
                                        // its media2 and kept only when that connection's download
                                        // has finished by Tools.isDownloadFinished. A key that is
                                        // not a number throws in Long.valueOf and the entry is
                                        // skipped.
                                        if(conn!=null&& conn.getType().equals("audio")) {
                                            conn = dashHandler.getConnection(conn.getMedia2().getName());
                                            suc= Tools.isDownloadFinished(conn.getDownloadId(),manager);

                                        }
                                        if(suc)
                                        progressList.add(conn!=null? new Progress(conn) : new Progress(Long.valueOf(item.key),item.value));
                                    }catch (Exception e){}
                                }
                                // On the UI thread the empty-state view, the adapter and the
                                // closing action are replaced; a panel already closed runs the
                                // closing action instead of attaching the adapter.
                                runOnUiThread(()-> {

                                    updateStateView(progressList.size());
                                    progressAdapter=new ProgressAdapterWrapper(progressList.toArray(new Progress[0]));
                                    synchronized (this) {
                                        closingAction = () -> {
                                            progressAdapter.stopAll();
                                            try {
                                                progressUpdater.stop();
                                            } catch (Exception e) {
                                            }
                                            synchronized (this) {
                                                try {
                                                    monitor.stop();
                                                } catch (Exception e) {
                                                }
                                                try {
                                                    wrapper.stop();
                                                } catch (Throwable e) {
                                                }
                                            }
                                        };
                                    }
                                    if (isClosed){
                                        try{
                                            closingAction.run();
                                        }catch (Exception e){}
                                        return;
                                    }
                                    list.setAdapter(progressAdapter.adapter);

                                });
                                // start blocks this Async thread until the updater is stopped or a
                                // tracker finishes; with no trackers no updater runs.
                                if (progressList.size()>0) {
                                    try {
                                        progressUpdater.stop();
                                    } catch (Exception e) {
                                    }

                                    synchronized (this){
                                        progressUpdater = new DownloadingProgressUpdater(progressList);
                                    }
                                    progressUpdater.start();
                                }
                            }catch (Exception e) {}
                        });
                    }catch (Throwable e){}
                    List<YoutubeDashHandler.DashDownloadsConnection> connections= dashHandler.getNotDoneConnections();
                    runOnUiThread(()->{
                        wrapper=new DashTaskAdapterWrapper(connections);
                        progressList.setAdapter(wrapper.adapter);
                    });

                    // A new monitor starts only while the muxer is neither finished nor stopped
                    // and no running monitor exists; each time it sees another muxed file it calls
                    // updateList again.
                    synchronized (this){
                        try {
                            if (!muxer.getFinished()
                                    && !muxer.getStop()
                                    && (monitor == null || monitor.stop)
                            ) {
                                monitor = new MonitorDashMuxing2(() -> updateList());
                            }
                        }catch (Throwable e){}
                    }
                }
            }
            /**
             * Shows the downloadings_state view when there are no trackers and removes it when
             * there are; the lookup first keeps the view from being added twice.
             */
            private void updateStateView(int progressCount){
                try {
                    View state = stateWrap.findViewById(R.id.state);
                    if (progressCount > 0) {
                        if (state != null) {
                            stateWrap.removeView(state);
                        }
                    } else {
                        if (state == null) {
                            stateWrap.addView(LayoutInflater.from(stateWrap.getContext()).inflate(R.layout.downloadings_state, stateWrap, false));
                        }
                    }
                }catch (Exception e){}
            }
            /**
             * Returns the old text when the count did not grow, so the shown speed holds between
             * samples. Example: 2,500,000 now and 2,000,000 before give the formatted 500,000
             * lowercased with "/s" added.
             */
            private String getSpeed(String speed,Long bytes_downloaded,Long lastDownloadBytesCount){
                try{
                    long speedValue=bytes_downloaded- lastDownloadBytesCount;
                    if(speedValue>0)
                    speed=BytesTools.format( speedValue).toLowerCase()+"/s";
                }catch (Exception e){
                }
                return speed;
            }
            /**
             * Builds a listener that writes percent, speed and bytes into the given views. With
             * all at 0 and some bytes done, the double division gives infinity, which casts to
             * Integer.MAX_VALUE and triggers updateList; with a negative total and some bytes done
             * the percent is negative and shows as "?%".
             */
            private ProgressListener buildListener(TextView progressTv, TextView speedTv, TextView bytesTv){
                return (doneBytes,all,lastDoneBytes)->{
                    int progress=(int)((double)doneBytes / all*100);
                    String doneBytesStr=BytesTools.format(doneBytes);
                    String max= all<=0 ? "" : " - "+ BytesTools.format(all);

                    String speed=getSpeed(speedTv.getText().toString(),doneBytes,lastDoneBytes);

                    runOnUiThread(()-> {
                        progressTv.setText((progress>=0? progress : "?")+"%");
                        if (progress>=100) {
                            updateList();
                        }else{

                            speedTv.setText(speed);
                            bytesTv.setText(doneBytesStr + max);
                        }
                    });
                };
            }
            private ProgressAdapterWrapper progressAdapter;
            RecyclerView list,progressList;
        }
        /**
         * Screen width in pixels, read once when the panel is created.
         */
        int width;
        InProgressDownloadsHandler(){
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width=metrics.widthPixels;
            new DownloadingDialogWrapper();
        }
        /**
         * hideAction is null if the panel failed to build before it was set; the exception is
         * dropped.
         */
        void hide(){
            try{
                hideAction.run();
            }catch (Exception e){}
        }
    }
    /**
     * Receives bytes done, total bytes and the count from the previous reading; buildListener
     * supplies one.
     */
    interface ProgressListener{
        void onChange(long doneBytes, long allBytes, long doneBefore);
    }
    /**
     * The reading chosen in Progress's constructor, either progressTask1 or progressTask2.
     */
    interface ProgressSupplier{
        ProgressState getProgress();
    }
    /**
     * Polls the muxer once a second on Async. When the muxer has finished and has nothing in
     * progress, it stops and runs doneTask one last time; otherwise it runs doneTask each time
     * getDoneCount grows, so going from 2 to 3 done files runs it once.
     */
    class MonitorDashMuxing2{
        private boolean stop=false;
        private int lastDoneCount=0;
        MonitorDashMuxing2(Runnable doneTask){
            try {
                lastDoneCount = muxer.getDoneCount();
            } catch (Exception e) {
            }
            Async.run(() -> {
                while (true) {
                    if (stop) break;
                    try {
                        if (muxer.getFinished() && !muxer.hasAlreadyInProgress()) {
                            stop = true;
                            doneTask.run();
                            break;
                        }
                        Thread.sleep(1000);
                        int current = muxer.getDoneCount();
                        if (lastDoneCount < current) {
                            lastDoneCount = current;
                            doneTask.run();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
        void stop(){
            stop=true;
        }
    }
    /**
     * Opening the dialog first syncs it with the service: a running, reachable service with an
     * address shows that address and sets the switch on, and any other running state destroys the
     * service. The switch listener is attached only after that setChecked, so the initial state
     * does not start anything.
     */
    private void showWifiServiceDialog(){
        MainInit.AppDialogParams params=new MainInit.AppDialogParams(R.string.close_text);
        params.title=R.string.wifi_service_title;
        MainInit.AppDialog dialog=showAlertDialog(R.layout.wifi_service_dialog,params);
        View view=dialog.getContent();
        TextView status=view.findViewById(R.id.status);
        CompoundButton sw=view.findViewById(R.id.switch_btn);

        synchronized (this) {
            if (DownloadsWifiServiceManager.isWifiServiceOn()) {
                if (DownloadsWifiServiceManager.isServiceReachable()) {
                    String address = DownloadsWifiServiceManager.getServiceHostAddress();
                    if (!address.isEmpty()) {
                        status.setText("Serving on : " + address);
                        sw.setChecked(true);
                    } else {
                        DownloadsWifiServiceManager.destroyWifiService();
                        sw.setChecked(false);
                    }
                } else {
                    DownloadsWifiServiceManager.destroyWifiService();
                }
            }
        }

        sw.setOnCheckedChangeListener((e, b) -> {
            if (!b) {
                DownloadsWifiServiceManager.destroyWifiService();
                status.setText("");

            } else {
                // The switch stays unclickable until startWifiService reports; every report posts
                // the switch back to clickable. Setting the switch off inside the callback fires
                // the listener with false, which destroys a service that started without an
                // address.
                sw.setClickable(false);
                DownloadsWifiServiceManager.startWifiService(this, started -> {
                    if(!started){
                        runOnUiThread(()->{
                            sw.setChecked(false);
                            status.setText(R.string.wifi_service_fail_text);
                        });
                    }else {
                        synchronized (this) {
                            if (DownloadsWifiServiceManager.isWifiServiceOn()) {
                                String address = DownloadsWifiServiceManager.getServiceHostAddress();
                                if (!address.isEmpty()) {
                                    runOnUiThread(()->{
                                        status.setText("Serving on : " + address);
                                    });
                                }else{
                                    runOnUiThread(()->{
                                        sw.setChecked(false);
                                        status.setText(R.string.wifi_service_fail_text);
                                    });
                                }
                            }
                        }
                    }

                    runOnUiThread(()->{
                        sw.setClickable(true);
                    });
                });

            }

        });
        sw.setClickable(true);
    }
    /**
     * Adds the installed versionName after the app name text; lookup failures leave the text as it
     * was.
     */
    private void showMoreDialog(){
        MainInit.AppDialogParams params=new MainInit.AppDialogParams(R.string.close_text);
        params.title=R.string.about_title;
        MainInit.AppDialog dialog=showAlertDialog(R.layout.about_dialog,params);

        try {
            TextView textView = dialog.getContent().findViewById(R.id.app_name);
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            String version = info.versionName;
            textView.setText(textView.getText() + " " + version);
        }catch (Exception e){}
        try{
            ((TextView)dialog.getContent().findViewById(R.id.year)).setText("2018-"+ Calendar.getInstance().get(Calendar.YEAR));
        }catch (Exception e){}
    }
    private void showHelpDialog(){
        MainInit.AppDialogParams params=new MainInit.AppDialogParams(R.string.close_text);
        params.title=R.string.help_title;
        params.height=MAX_HEIGHT;
        MainInit.AppDialog dialog=showAlertDialog(R.layout.help,params);
    }
    /**
     * Uses its own adapter over ALL_FILES, so its selection is separate from the main list's. The
     * clear button label shows clear_all_text when every row is explicitly selected and
     * clear_selected otherwise, with a short slide-up only when the state changes; curr starts
     * true, so the first change comes with a false report.
     */
    private void showDownloadsFolderDialog(){
        MainInit.AppDialogParams params=new MainInit.AppDialogParams(R.string.close_text);
        params.title=R.string.downloads_title;
        params.height=MAX_HEIGHT;
        MainInit.AppDialog dialog=showAlertDialog(R.layout.downloads_dialog,params);
        View c=dialog.getContent();
        c.findViewById(R.id.list_view_wrapper).animate().setStartDelay(150).setDuration(200).scaleY(1).start();
        RecyclerView rcv=c.findViewById(R.id.list_view);
        rcv.setHasFixedSize(true);
        LinearLayoutManager lm=new LinearLayoutManager(this);
        rcv.setLayoutManager(lm);
        DownloadsFolderAdapter adapter=new DownloadsFolderAdapter(ExternalDownloadsProviderKt.ALL_FILES,lm,rcv);
        rcv.setAdapter(adapter);
        TextView clearAll=c.findViewById(R.id.clear_all);
        clearAll.setOnClickListener(e->{
        });
        adapter.setOnCheckChange(new BooleanStateConsumer() {
            boolean curr=true;
            @Override
            public void accept(boolean a) {
                if(curr==a) return;
                if(a){
                    clearAll.setText(R.string.clear_all_text);
                }else{
                    clearAll.setText(R.string.clear_selected);
                }

                clearAll.setTranslationY(100);
                clearAll.animate().setDuration(200).translationY(0).start();
                curr=a;
            }
        });
    }

    private void showClearAllDownloadsDialog(String[] fnames){
        MainInit.AppDialogParams params=new MainInit.AppDialogParams(R.string.ok_text);
        params.title=R.string.remove_all_downloads_title;

        // showDownloadsFolderDialog runs in both branches, so the folder dialog comes back whether
        // or not files were deleted.
        MainInit.AppDialog dialog=showOperationDialog(R.layout.remove_all_downloads_dialog,params);
        dialog.setOnDoneListener((a,d)->{
            // STATE_OK confirms the deletion. The folder dialog reopens either way.
            if(a==STATE_OK){
                clearSelectedDownloads(fnames);
                showDownloadsFolderDialog();
            }else{
                showDownloadsFolderDialog();
            }
        });
    }
    /**
     * The cancel button's done event is what lets callers stop their work.
     */
    public MainInit.AppDialog showLoadingDialog(){

        MainInit.AppDialogParams params=new MainInit.AppDialogParams(R.string.cancel_text);
        params.title= R.string.discover_resource_title;
        return showAlertDialog(R.layout.loading,params);
    }
    /**
     * The done listener is attached before the task starts, and any close of the dialog cancels
     * the task.
     */
    public void showAsyncLoadingDialog(Async async){
        MainInit.AppDialog dialog=showLoadingDialog();
        dialog.setOnDoneListener((a,d)->{
            async.cancel();
        });
        async.start();
    }
    /**
     * The size from the remote info decides the storage state; with enough space, OK downloads the
     * URL, and otherwise no done listener is attached.
     */
    private void showDownloadInfoDialog(RemoteFileTools.RemoteFileInfo info){
        MainInit.AppDialogParams param=new MainInit.AppDialogParams(R.string.download_text);
        param.title=R.string.resource_info_title;
        MainInit.AppDialog dialog= showOperationDialog(R.layout.download_info_dialog_wrapper,param);

        ViewGroup v=(ViewGroup) dialog.getContent();
        DownloadInfoViewStateController infow=new DownloadInfoViewStateController(v,info.name);
        infow.updateState(info.length);
        // No storage space disables the download button.
        if(infow.getStorageState()==StorageState.STORAGE_HAVE_NO_SPACE){
            dialog.disable(STATE_OK);
        }else {

            dialog.setOnDoneListener((a, b) -> {
                if (a == STATE_OK) {
                    download(info.url);
                }
            });
        }
        v.addView(infow.getView());
    }

    public void showStackDownloadInfoDialog(RemoteFileTools.RemoteFileInfo info,Runnable action){
        MainInit.AppDialogParams param=new MainInit.AppDialogParams(R.string.download_text);
        param.height=MAX_HEIGHT;
        param.title=R.string.resource_info_title;
        MainInit.AppDialog dialog= showOperationDialog(R.layout.download_info_dialog_wrapper,param);
        // The cancel button gets the back_text label.
        dialog.setCancelText(R.string.back_text);
        ViewGroup v=(ViewGroup) dialog.getContent();
        DownloadInfoViewStateController infow=new DownloadInfoViewStateController(v,info.name);
        infow.updateState(info.length);
        if(infow.getStorageState()==StorageState.STORAGE_HAVE_NO_SPACE){
            dialog.disable(STATE_OK);
        }
        // STATE_OK downloads the file, using the server name when one is known. Any other state
        // runs the back action.
        dialog.setOnDoneListener((a, b) -> {
            if (a == STATE_OK ){
                if(info.name==null){
                    download(info.url);
                }else{
                    download(info.name,info.url);
                }
            }else{
                action.run();
            }
        });
        v.addView(infow.getView());
    }
    /**
     * OK runs the site checks again on the URL as edited, since the text watcher writes every edit
     * into mInitialUrl; only when none matches does it fetch file info. Setting the initial text
     * also fires the watcher, so a current value that is not a URL becomes an empty string.
     */
    private void showNormalTask(){
        MainInit.AppDialogParams params=new MainInit.AppDialogParams(R.string.discover_text);
        params.title=R.string.new_download;
        MainInit.AppDialog dialog=showOperationDialog(R.layout.download_request_view,params);
        dialog.setOnDoneListener((a,b)->{
            if(a==STATE_OK){
                if(!showOtherTasks()){
                    initDownload();
                }}
        });

        View mainView=dialog.getContent();
        View clear=mainView.findViewById(R.id.clear);
        EditText address=mainView.findViewById(R.id.url_input);
        clear.setOnClickListener(e->address.setText(""));
        address.addTextChangedListener(new TextWatcherImp(address));
        address.setText(ClipboardUrlDataListener.isUrl(UserUrlStateMonitorService.mInitialUrl)?UserUrlStateMonitorService.mInitialUrl:"");
    }
    /**
     * The loading dialog stays while InfoGetClient queries the current URL; a non-null result
     * opens the info dialog on the UI thread, and closing the loading dialog stops the client.
     */
    private void initDownload(){
        MainInit.AppDialog dialog = showLoadingDialog();
        final InfoGetClient client = new InfoGetClient(UserUrlStateMonitorService.mInitialUrl,i->{
            if(i!=null){
                runOnUiThread(()->{ showDownloadInfoDialog(i);});
            }
        });
        dialog.setOnDoneListener((a, q) -> {
            client.stop();
        });
        client.start();
    }
    /**
     * Copies every edit of the URL field into mInitialUrl; the other two callbacks do nothing.
     */
    private class TextWatcherImp implements TextWatcher{
        private EditText editText;
        private TextWatcherImp(EditText editText){
            this.editText=editText;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            UserUrlStateMonitorService.mInitialUrl=editText.getText().toString();
        }
    }
    /**
     * Group URLs go through the web view with request code 15, whose reply onActivityResult passes
     * to FacebookRequestTask.getFromData; other URLs go straight to FacebookRequestTask.get.
     */
    private void showFacebookTask(){
        if(Facebook.isFacebookGroup(UserUrlStateMonitorService.mInitialUrl)){
            showWebView();
        }else{
            FacebookRequestTask.get(this, UserUrlStateMonitorService.mInitialUrl);
        }

    }
    private void showInstagramTask(){
        InstagramRequestTask.get(this, UserUrlStateMonitorService.mInitialUrl);
    }
    /**
     * Error dialogs for the request tasks, each a title string with its own body layout.
     */
    private void showFailToDownloadDialog(){
        showAlert(R.string.fail_to_download_title,R.layout.fail_to_download_dialog);
    }
    private void showRestrictedYoutubeUrlDialog(){
        showAlert(R.string.restricted_title,R.layout.restricted_download_dialog);
    }
    /**
     * These wrappers post the dialogs to the UI thread, so the request-task callbacks can call
     * them from any thread.
     */
    private void showFailOnUiThread(){
        runOnUiThread(()->{
            showFailToDownloadDialog();
        });
    }
    private void showRestrictedOnUiThread(){
        runOnUiThread(()->{
            showRestrictedYoutubeUrlDialog();
        });
    }
    private void showTooManyRequestMessageDialog(){
        showAlert(R.string.youtube_paused,R.layout.youtube_toomany_request_dialog);
    }
    private void showTooManyRequestMessage(){
        runOnUiThread(()->{
            showTooManyRequestMessageDialog();
        });
    }
    /**
     * Only the three listed end codes show a dialog; any other code is ignored.
     */
    private void showYoutubeTask(){
        YoutubeRequestTask.get(this,UserUrlStateMonitorService.mInitialUrl, err -> {
            switch (err){
                case YoutubeRequestTask.YOUTUBE_END_FAIL:
                    showFailOnUiThread();break;
                case YoutubeRequestTask.YOUTUBE_END_RESTRICTED:
                    showRestrictedOnUiThread();break;
                case YoutubeRequestTask.YOUTUBE_TOO_MANY_REQUESTS:
                    showTooManyRequestMessage();
                break;
            }
        });
    }
    class LinksHistoryWrapper {
        private LinksHistory history;

        /**
         * This blocks until DownloadManager reports a local URI, polling every second. It returns
         * without recording anything if the download failed, or was removed so that it has no row.
         * The key is the last path segment, so ".../clip.mp4" is stored as "clip.mp4".
         */
        void updateLinksHistory(long downloadId, String sourceUrl) {
            // The outer loop restarts the whole poll after any exception, such as a failed query
            // or an interrupted sleep, and ends only through a return or a recorded link.
            while (true) {
                try {
                    String localUri = null;
                    while (true) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        try (Cursor cursor = manager.query(query)) {
                            if (!cursor.moveToFirst()) {
                                return;
                            }
                            if (DownloadManager.STATUS_FAILED == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                                return;
                            }
                            localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if (localUri != null) {
                                String name = localUri.substring(localUri.lastIndexOf("/") + 1);
                                history.putLink(name, sourceUrl);
                                break;
                            }
                        }
                        Thread.sleep(1000);
                    }
                    break;
                } catch (Exception e) {}
            }
        }

        /**
         * When the exact name has no link, the part before the last "(" is tried, trimmed.
         * Example: "clip (1).mp4" is looked up as "clip". A name without "(" throws in substring,
         * and the first result is returned.
         */
        String getSourceLinkOf(String name) {
            String link = history.getLink(name);
            if (link == null || link.trim().isEmpty()) {
                try {
                    link = history.getLink(name.substring(0, name.lastIndexOf("(")).trim());
                } catch (Exception e) {
                }
            }
            return link;
        }

        /**
         * Removes the history entry for each file name; the first failure ends the loop.
         */
        void deleteOfMedia(List<ExternalDownloadsProvider.Media> list) {
            try {
                for (ExternalDownloadsProvider.Media i : list) {
                    history.delete(i.getName());
                }
            } catch (Exception e) {
            }
        }

        LinksHistoryWrapper() {
            history = new LinksHistory(Main.this);
        }
    }




    /**
     * With checkExists false, mCheckBox starts null and DownloadsFolderAdapter adds or removes the
     * box per row.
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public CheckBox mCheckBox;
        public TextView date;
        public View view;
        public ViewGroup container;
        public TextView prevTf;
        public ImageView thumb;
        public FolderViewHolder(View v,boolean checkExists) {
            super(v);
            mTextView = (TextView) v.findViewById(R.id.name_text);
            mCheckBox = checkExists ? (CheckBox)v.findViewById(R.id.check) : null;
            date = (TextView)v.findViewById(R.id.date);
            view=v;
            container=v.findViewById(R.id.container);
            prevTf=v.findViewById(R.id.status);
            thumb= v.findViewById(R.id.thumb);
        }
    }

    /**
     * True from a handled web view result until the next useClipData, so that pass does not open
     * the prepare dialog.
     */
    private boolean isOnResultOk=false;
    /**
     * With firstTry false only the flag is reset. Otherwise the first clip item's text becomes
     * mInitialUrl when it differs from the current one, and a new URL opens PrepareDownloadDialog
     * unless a web view result was just handled. A clip without text throws and is ignored; the
     * flag is reset either way.
     */
    private void useClipData(boolean firstTry){
        if (!firstTry) {
            isOnResultOk=false;
            return;
        }
        try {
            ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cb.hasPrimaryClip()) {
                String txt = cb.getPrimaryClip().getItemAt(0).getText().toString();
                if (!txt.equals(UserUrlStateMonitorService.mInitialUrl)) {
                    UserUrlStateMonitorService.mInitialUrl = txt;
                    if (!isOnResultOk && ClipboardUrlDataListener.isUrl(UserUrlStateMonitorService.mInitialUrl)) {
                        prepareDialog = new PrepareDownloadDialog(this, () -> new TaskView());
                    }
                }
            }
        } catch (Exception e) {
        }
        isOnResultOk=false;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * wifi_tool and more_tool open their dialogs; all other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId()==R.id.wifi_tool){ showWifiServiceDialog(); return true; }
        if(item.getItemId()!=R.id.more_tool){
            return super.onOptionsItemSelected(item);
        }
        showMoreDialog();
        return true;
    }
    /**
     * Storing the new intent lets the next handleIntentIfExist, run on window focus, see a share
     * that arrives while the activity exists.
     */
    @Override
    public void onNewIntent(Intent i){
        super.onNewIntent(i);
        setIntent(i);
    }
    /**
     * Each resume runs the PublishChecker, refreshes the update banner, cancels earlier
     * notifications and reloads ads. With storage permission the list is either refreshed in place
     * after a detail screen or rebuilt after stopping the old thumbnail loader; without it the
     * permission dialog shows.
     */
    @Override
    public void onResume(){
        super.onResume();
        checker.check();
        new UpdateCheckerHandler();
        try{
            new UserNotifier(this).cancelAllPrevNotifications();
        }catch (Exception e){}
        try {
            banner.loadAds((AdView) findViewById(R.id.adView));
            adsWindow.load();
        }catch (Exception e){}
        try{ RecyclerView rcv = findViewById(R.id.list_view);
                if(haveStoragePermission()){
                    if(isMoreActivityShown){
                        isMoreActivityShown=false;
                        refreshListData();
                        ((DownloadsFolderAdapter) rcv.getAdapter()).refreshThumbsLoader();
                    }else{
                        try{((DownloadsFolderAdapter)rcv.getAdapter()).stopThumbsLoader(); }catch (Exception e){}
                        refreshList();
                    }
                }else{
                   showStoragePermisionDialog2();
                }

        }catch(Exception c){}
    }


    /**
     * The intent is cleared before it is read so it is handled once. Only ACTION_SEND with
     * text/plain goes to handleSendText; anything else, including the null intent left by an
     * earlier pass, throws and falls back to the clipboard. A false from handleSendText does not
     * fall back.
     */
    private boolean handleIntentIfExist(){
        try{
        Intent intent=getIntent();
        setIntent(null);
        String action=intent.getAction();
        String type=intent.getType();
        if(Intent.ACTION_SEND.equals(action)&&type!=null){
            if("text/plain".equals(type)) {
                return handleSendText(intent);
            }
            }
        throw new IllegalStateException();
        }catch (Exception e){
            //falls back to the link in the clipboard
            useClipData(true);
        }
        return false;
    }
    /**
     * Opens the task view when UserUrlStateMonitorService.markAsRead returns true.
     */
    private void useClipboardDataToStartDownload() {
        try {
            if(UserUrlStateMonitorService.markAsRead()){
                showTaskView();
            }
        }catch (Exception e){}
    }
    /**
     * Runs only on gaining focus with storage permission, so each return to the window checks the
     * shared intent or, once that is used, the clipboard.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus ) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
        }else if(!haveStoragePermission()){

        }else{
            handleIntentIfExist();
        }
    }

    /**
     * A current value that is not a URL is cleared; notifications are re-enabled and the thumbnail
     * loader stops while the screen is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(!ClipboardUrlDataListener.isUrl(UserUrlStateMonitorService.mInitialUrl)){
            UserUrlStateMonitorService.mInitialUrl = "";
        }
        UserUrlStateMonitorService.enableNotifications();
        try{((DownloadsFolderAdapter)((RecyclerView) findViewById(R.id.list_view)).getAdapter()).stopThumbsLoader();}catch (Exception e){}
    }
    /**
     * Posts notification id 1, so each new one replaces the last. Tapping it sends an ACTION_SEND
     * text/plain intent to Main with a fixed marker text that handleSendText recognizes, so the
     * app uses the URL already in mInitialUrl.
     */
    private static class UserNotifier {
        NotificationManager mNotificationManager;
        private Context cont;
        private String channelId = null;
        private UserNotifier(Context cont) {
            this.cont = cont;
            mNotificationManager = (NotificationManager) cont.getSystemService(NOTIFICATION_SERVICE);
        }
        /**
         * On API 26 and above the builder gets the channel from buildNotificationChannel. The
         * custom layout shows "from" plus the source name when one is found; if building the
         * custom view throws, a plain title and text are used.
         */
        public void sendNotification() {
            NotificationCompat.Builder mBuilder = null;
            if(Build.VERSION.SDK_INT>=26){
                mBuilder = new NotificationCompat.Builder(cont,buildNotificationChannel());
            }else {
                mBuilder = new NotificationCompat.Builder(cont);
            }
            mBuilder.setSmallIcon(R.drawable.ic_stat_name);
          try {
               RemoteViews mContentView = new RemoteViews(cont.getPackageName(), R.layout.notification_view);
               try{
                   String src=getUrlSourceName().trim();
                   if(src.length()>0){ mContentView.setCharSequence(R.id.download_url,"setText","from "+src); }
               }catch(Exception e){}
                mBuilder.setContent(mContentView)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }catch (Exception e){
                mBuilder.setContentTitle(cont.getResources().getString(R.string.notification_title))
                        .setContentText(cont.getResources().getString(R.string.notification_text));
            }
            Intent resultIntent = new Intent(cont, Main.class);
            resultIntent.putExtra(Intent.EXTRA_TEXT, "https://clipboard");
            resultIntent.setType("text/plain");
            resultIntent.setAction(Intent.ACTION_SEND);
            PendingIntent resultPendingIntent =  PendingIntent.getActivity(cont, 0, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT );
            mBuilder.setContentIntent(resultPendingIntent);
            mNotificationManager.notify( 1, mBuilder.build());
        }
        private String getUrlSourceName(){
            try {
                String url = UserUrlStateMonitorService.mInitialUrl;
                String name = new URL(url).getHost().trim().toLowerCase();
                if (name.startsWith("http://")) {
                    name = name.substring("http://".length());
                }
                if (name.startsWith("https://")) {
                    name = name.substring("https://".length());
                }
                int index=name.indexOf("/");
                if(index<0){ }else{ throw new IllegalStateException(); }
                if(name.startsWith("m.")){
                    name=name.substring("m.".length());
                }
                if(name.startsWith("www.")){
                    name=name.substring("www.".length());
                }
                name=name.split("\\.")[0];
                return name;
            }catch (Exception e){
                return  "";
            }
        }
        private void over26Send() {
            NotificationCompat.Builder mBuilder = null;
                   mBuilder.setSmallIcon(R.drawable.ic_add_white_48dp)
                    .setContentTitle(cont.getResources().getString(R.string.notification_title))
                    .setContentText(cont.getResources().getString(R.string.notification_text));
            Intent resultIntent = new Intent(cont, Main.class);
            resultIntent.putExtra(Intent.EXTRA_TEXT, "https://clipboard");
            resultIntent.setType("text/plain");
            resultIntent.setAction(Intent.ACTION_SEND);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP );
            PendingIntent resultPendingIntent =  PendingIntent.getActivity(cont, 0, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            mNotificationManager.notify( 1, mBuilder.build());

        }
        /**
         * Creates the channel once per notifier and caches its id; below API 26 it stays null.
         */
        private String buildNotificationChannel(){
            if(channelId!= null){
                return channelId;
            }
            if (Build.VERSION.SDK_INT >=26) {
                channelId = "downit_app_notification_channel";
                CharSequence name = cont.getResources().getString(R.string.notitification_channel_name);
                String des = cont.getResources().getString(R.string.notitification_channel_description);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
                notificationChannel.setDescription(des);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            return channelId;
        }
        /**
         * Deletes the channel only when this notifier created it. onResume uses a fresh notifier
         * each time, so there only cancelAll takes effect.
         */
        public void cancelAllPrevNotifications(){
            mNotificationManager.cancelAll();
            if (Build.VERSION.SDK_INT >=26) {
                if(channelId != null){
                    mNotificationManager.deleteNotificationChannel(channelId);
                    channelId = null;
                }

            }
        }
    }

    /**
     * Anything before the first "http" is dropped; text without "http" makes substring throw and
     * is kept whole. A null extra returns false. The marker text keeps the current URL and needs
     * it to be a URL; any other text becomes the current URL. Then the task view opens.
     */
    private boolean handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        try{
            sharedText=sharedText.substring(sharedText.indexOf("http"));
        }catch (Exception a){}
        if(sharedText==null)return false;
        if(sharedText.equals("https://clipboard")){
            if(!ClipboardUrlDataListener.isUrl(UserUrlStateMonitorService.mInitialUrl)){ return false; }
        }else {
            UserUrlStateMonitorService.mInitialUrl = sharedText;
        }

        new TaskView();
        return true;
    }
    /**
     * Hides the prepare dialog when the screen pauses; if hiding throws, the reference is dropped.
     */
    @Override protected void onPause(){
            super.onPause();
            try {
                if (prepareDialog != null) {
                    prepareDialog.hide();
                }
            }catch (Exception e){prepareDialog=null;}
    }
    /**
     * Back hides a visible bottom sheet first; with the sheet hidden it closes an open progress
     * panel and rebuilds the list; only then does the default back handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if ((keyCode == KeyEvent.KEYCODE_BACK)&&event.getAction() == KeyEvent.ACTION_DOWN) {
            if(!bsheet.isHiding()){
                bsheet.hide(a->Unit.INSTANCE);
                return true;
            }else{
                if(hideProgressWindow()){
                    try{
                        refreshList();
                    }catch (Exception e){}
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The field is cleared before hiding, so the next back press finds no panel and falls through
     * to default handling.
     */
    private boolean hideProgressWindow(){
        boolean wasOpen=progressDownloadsHandler!=null;
        InProgressDownloadsHandler openHandler=this.progressDownloadsHandler;
        this.progressDownloadsHandler=null;
        try{
            openHandler.hide();
        }catch (Throwable e){}
        return wasOpen;
    }
    private InProgressDownloadsHandler progressDownloadsHandler;
    /**
     * Wires the four main-screen buttons. Each in-progress tap builds a new panel and replaces the
     * field, and delete_selected opens DeleteDownlaods only when the list has rows.
     */
    private void setupTools(){
        findViewById(R.id.add_tool).setOnClickListener(e->{
            new TaskView();
        });

        findViewById(R.id.extra_info_tap).setOnClickListener(v->{
            Intent intent = new Intent(this, ExtraInfoActivity.class);
            intent.putExtra(EXTRA_DOWNLOADS_SIZE,getDownloadsSize());
            intent.putExtra(EXTRA_DOWNLOADS_COUNT,getDownloadsCount());
            startActivity(intent);
        });
        findViewById(R.id.inprogress_tap).setOnClickListener(e->{
            e.setBackground(null);
            progressDownloadsHandler=new InProgressDownloadsHandler();
        });
        findViewById(R.id.delete_selected).setOnClickListener(e->{
            try {
                DownloadsFolderAdapter adapter=(DownloadsFolderAdapter)((RecyclerView) findViewById(R.id.list_view)).getAdapter();
                if(adapter.getItemCount()>0) {
                    new DeleteDownlaods(this, adapter);
                }
            }catch (Exception q){}
        });
    }
    /**
     * getFrameAtTime without arguments returns a frame the retriever chooses.
     */
    public static Bitmap getVideoFrame(Uri videoUri, Context c){
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(c, videoUri);
        return mmr.getFrameAtTime();
    }
    /**
     * On API 29 and above the total comes from the sizes in the main list's media, and any failure
     * returns 0; below that MainInit's value is used.
     */
    @Override
    public long getDownloadsSize(){
        long res=0;
        if(Tools.isApi29OrMore(this)){
            try {
                for(ExternalDownloadsProvider.Media m : ((DownloadsFolderAdapter)((RecyclerView) findViewById(R.id.list_view)).getAdapter()).externalProvider.getMediaList())
                    res+=m.getSize();
            }catch (Exception e){ return 0;}
            return res;
        }
        return super.getDownloadsSize();
    }
    /**
     * Same split as getDownloadsSize, counting the main list's media.
     */
    @Override
    public int getDownloadsCount() {
        if(Tools.isApi29OrMore(this)){
            try {
                return ((DownloadsFolderAdapter)((RecyclerView) findViewById(R.id.list_view)).getAdapter()).externalProvider.getMediaList().size();
            }catch (Exception e){return 0;}
        }
        return super.getDownloadsCount();
    }

    /**
     * Downloads with a failure callback that shows the fail dialog on the UI thread.
     */
    @Deprecated
    public void download(String url){
        download(url, () -> runOnUiThread(() -> {
            showFailToDownloadDialog();
        }));
    }


    /**
     * Request code to the consumer waiting for that web view's reply; each entry is removed when
     * its result arrives.
     */
    private Map<Integer,WebViewDataConsumer> webviewMap=new ConcurrentHashMap<>();

    private void initRevenueSources(){
    }
    private void showDownloadingsDialog(){
    }
}
