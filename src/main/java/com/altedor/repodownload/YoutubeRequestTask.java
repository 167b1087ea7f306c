/*
 * Fetches the stream links of a YouTube URL, lets the user choose a video or audio format, and
 * starts the download. There are two paths. The static get without a sheet uses dialogs:
 * startYoutubeDownload, then showYoutubeDownloadList. The sheet overloads use a bottom sheet:
 * startYoutubeDownload2, then showYoutubeDownloadList2, and get2 first loads the page in a web
 * view and passes its body into that path. Both list builders call linkViewsWithControls, which
 * builds the format lists from result, creates the MoreInfoHandler that fetches each stream's
 * remote file info, and returns the download action. The show methods must start
 * loadingMoreInfoThread only after linkViewsWithControls has assigned it. Each fetch outcome is
 * reported once or more through OnYoutubeInfoGetEnd with one of the YOUTUBE_ codes.
 */
package com.altedor.repodownload;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.altedor.kt.tools.Tools;
import com.altedor.tools.BooleanStateConsumer;
import com.altedor.tools.BytesTools;
import com.altedor.tools.RemoteFileTools;
import com.altedor.tools.ThreadController;
import com.altedor.youtube.ItagType;
import com.altedor.youtube.YoutubeItags;
import com.altedor.youtube.YoutubeURLTranslator;
import com.altedor.youtubeclient.YoutubeInfoGet;
import com.altedor.youtubeclient.YoutubeInfoGetResult;
import com.altedor.youtubeclient.YoutubeLinks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

/**
 * Instances are built only through the static get and get2 factories, and each instance serves one
 * URL and keeps the fetched result, page body and loader for it.
 */
public final class YoutubeRequestTask
{
    public static String TAG = "Main.MeteorD";

    public static void log(String str) {
        Log.d(TAG, str);
    }

    private Main owner;
    private LayoutInflater inf;
    private String url;
    private OnYoutubeInfoGetEnd onEndListener;
    /**
     * Codes passed to OnYoutubeInfoGetEnd.onEnd: OK once a list is queued, RESTRICTED when no
     * usable stream was found, TOO_MANY_REQUESTS for status "429", and FAIL for any other status
     * or a null result.
     */
    public final static int YOUTUBE_END_OK = 0;
    public final static int YOUTUBE_END_FAIL = -1;
    public final static int YOUTUBE_END_RESTRICTED = -2;
    public final static int YOUTUBE_TOO_MANY_REQUESTS = -3;

    /**
     * Dialog path: body stays null and sheet is unused.
     */
    public static void get(Main main, String url, OnYoutubeInfoGetEnd onEnd)
    {
        new YoutubeRequestTask(main, url, onEnd).startYoutubeDownload();
    }

    /**
     * Page text delivered by the web view in get2, and null on the other paths; it is handed to
     * YoutubeInfoGet and scanned by getForRestricted.
     */
    private String body;
    private BottomSheet sheet;
    /**
     * Assigned by the fetch callbacks only when the status is "200"; the list views,
     * getForRestricted and MoreInfoHandler all read it afterwards.
     */
    private YoutubeInfoGetResult result;

    private void setBody(String body) {
        this.body = body;
    }

    /**
     * Sheet path with no web view step, so body is null when startYoutubeDownload2 builds its
     * fetch.
     */
    public static void get(Main main, BottomSheet sheet, String url, OnYoutubeInfoGetEnd onEnd) {
        new YoutubeRequestTask(main, sheet, url, onEnd).startYoutubeDownload2();
    }

    /**
     * The page is first loaded in a web view, and its data reaches the task through DataConsumer,
     * which then runs the sheet flow; the numeric and raw resource arguments are passed on
     * unchanged.
     */
    public static void get2(Main main, BottomSheet sheet, String url, OnYoutubeInfoGetEnd onEnd)
    {
        YoutubeRequestTask task = new YoutubeRequestTask(main, sheet, url, onEnd);
        DataConsumer dataConsumer = new DataConsumer();
        dataConsumer.task = task;
        main.showYoutubeWebView(16, R.raw.yi, dataConsumer);
    }

    public interface OnYoutubeInfoGetEnd
    {
        void onEnd(int errorCode);
    }

    /**
     * task must be set before the web view delivers data. The url argument of consume is ignored
     * and only the page data is kept as body.
     */
    private static class DataConsumer extends WebViewDataConsumer
    {
        YoutubeRequestTask task;

        @Override
        void consume(String url, String data) {
            task.setBody(data);
            task.startYoutubeDownload2();
        }
    }

    private YoutubeRequestTask(Main owner, BottomSheet sheet, String url, OnYoutubeInfoGetEnd onEndListener) {
        this(owner, url, onEndListener);
        this.sheet = sheet;
    }

    /**
     * The inflater is taken from owner once and reused for every list, item and status view.
     */
    private YoutubeRequestTask(Main owner, String url, OnYoutubeInfoGetEnd onEndListener) {
        this.owner = owner;
        this.url = url;
        this.inf = owner.getLayoutInflater();
        this.onEndListener = onEndListener;
    }

    /**
     * Set only on the dialog path; setNewOnDoneListenerToDialog, animateDialogControls and the
     * report in OnNextActionImp depend on it.
     */
    private MainInit.AppDialog youtubeDownloadDialog;
    
    /**
     * Shows a cancelable loading dialog, then fetches without a page body; the callback sorts the
     * response by its status string.
     */
    private void startYoutubeDownload() {
        MainInit.AppDialogParams params = new MainInit.AppDialogParams(R.string.cancel_text);
        params.title = R.string.discover_resource_title;
        MainInit.AppDialog pd = owner.showAlertDialog(R.layout.loading, params);
        // The listener gets OK once the list is queued on the UI thread, and RESTRICTED when both
        // maps are empty.
        YoutubeInfoGet get = new YoutubeInfoGet(url, res -> {
            // Status is compared as the string "200", so a null result or any other code falls to
            // the later branches.
            if (res != null && "200".equals(res.status)) {
                result = res;
                if (res.videoMap.size() > 0 || res.audioMap.size() > 0) {
                    // The list is built on the UI thread through runOnUiThread, and onEnd(OK) on
                    // the next line runs right after posting, not after the list appears.
                    owner.runOnUiThread(() -> {
                        try
                        {
                            showYoutubeDownloadList();
                        }
                        catch (Exception e) 
                        {
                            onEndListener.onEnd(YOUTUBE_END_RESTRICTED);
                        }
                    });
                    onEndListener.onEnd(YOUTUBE_END_OK);
                } else {
                    onEndListener.onEnd(YOUTUBE_END_RESTRICTED);
                }
            } else if (res != null && "429".equals(res.status)) {
                onEndListener.onEnd(YOUTUBE_TOO_MANY_REQUESTS);
            } else
                onEndListener.onEnd(YOUTUBE_END_FAIL);
        });
        // Any button on the loading dialog stops the fetch.
        pd.setOnDoneListener((ci, v) -> {
            get.stop();
        });

        // The fetch starts only after the done listener is set, so cancelling works from the first
        // moment.
        get.start();
    }
    
    // marker that separates the stream link blocks in the page body
    private String LINK_RES = "COM.ALTEDOR.DOWNIT.youtube_RESTRICTED_CONTENT";
    
    /**
     * Parses the page body: text after the first marker is split on the marker into blocks, each
     * with a type word, an itag line and a URL line. For example, the block "AUDIO\n140\n<url>"
     * puts 140 → <url> into result.audioMap. Returns true when the marker is found and every block
     * parses, even if no stream was added. Returns false when the marker is absent or at index 0,
     * when body is null, or when an itag line is not an integer.
     */
    private boolean getForRestricted() {
        try {
            int posI = body.indexOf(LINK_RES);
            if (posI <= 0) throw new IllegalStateException();
            posI += LINK_RES.length();
            String linksTxt = body.substring(posI).trim();
            String[] lines = linksTxt.split(LINK_RES);
            // Video links are gathered apart so they can be checked for muxed streams or paired
            // with audio before entering result.videoMap.
            Map<Integer, String> videosMap = new ConcurrentHashMap<Integer, String>();
            for (String text : lines) {
                text = text.trim();
                if (text.startsWith("AUDIO")) {
                    String[] ls = text.split("\n");
                    result.audioMap.put(Integer.valueOf(ls[1]), ls[2]);
                } else if (text.startsWith("VIDEO")) {
                    // VIDEO blocks are skipped when Tools.isApi21OrMore(owner) is false, so only
                    // audio can be offered there.
                    if (!Tools.isApi21OrMore(owner))
                        continue;
                    String[] ls = text.split("\n");
                    videosMap.put(Integer.valueOf(ls[1]), ls[2]);
                }
            }
            // If the title lookup throws, result.name keeps the value from the fetch.
            try {
                result.name = YoutubeURLTranslator.titleOf(body);
            } catch (Exception e) {}
            try {
                // Streams that YoutubeItags treats as muxed are used first. If there are none,
                // YoutubeLinks builds pairs from the video and audio maps. If that is also empty,
                // a feedback message is sent and videoMap stays unchanged.
                Map<Integer, String> muxedMap = YoutubeItags.getMuxedVideoFrom(videosMap);
                if (muxedMap.size() <= 0)
                    muxedMap = YoutubeLinks.buildMuxableVideoMap(videosMap, result.audioMap);
                if (muxedMap.size() > 0) {
                    result.videoMap.putAll(muxedMap);
                } else
                    FeedbackKt.sendFeedBackMessage(owner, "no muxabled on restricted|" + result.name, url);
            } catch (Exception e) {
                FeedbackKt.sendFeedBackMessage(owner, "fail get vid restricted|" + result.name, url);
            }

            return true;
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Sheet flow: YoutubeInfoGet receives owner, url and body. LoadingDialog gets a cancel lambda
     * that stops the fetch and ignores errors, and a start lambda; the fetch begins only when
     * LoadingDialog calls that second lambda. Both lambdas return Unit.INSTANCE because they
     * implement Kotlin function types.
     */
    private void startYoutubeDownload2() {
        YoutubeInfoGet get = new YoutubeInfoGet(owner, url, body, res -> {
            if (res != null && "200".equals(res.status)) {
                result = res;
                // The || short-circuits, so getForRestricted runs only when both maps are empty,
                // and it fills those same maps from body.
                if (res.videoMap.size() > 0 || res.audioMap.size() > 0 || getForRestricted()) {
                    owner.runOnUiThread(() -> showYoutubeDownloadList2());
                    onEndListener.onEnd(YOUTUBE_END_OK);
                } else
                    onEndListener.onEnd(YOUTUBE_END_RESTRICTED);
            } else if (res != null && "429".equals(res.status)) {

                onEndListener.onEnd(YOUTUBE_TOO_MANY_REQUESTS);
            } else
                onEndListener.onEnd(YOUTUBE_END_FAIL);
        });
        
        new LoadingDialog(owner, sheet, ()->{
            try
            {get.stop();}
            catch (Exception e) {}
            return Unit.INSTANCE;
        },()->{
            get.start();
            return Unit.INSTANCE;
        });
    }

    /**
     * Replaces the sheet's content with the format list. Cancel calls stop on the size loader and
     * hides the sheet. OK calls stop, runs the download and then hides.
     */
    private void showYoutubeDownloadList2() {
        sheet.replace((ViewGroup parent)->{
            View vw = inf.inflate(R.layout.youtube_downloads_wrapper2, parent, false);
            View dlist = vw.findViewById(R.id.dlist);
            ((TextView) dlist.findViewById(R.id.name)).setText(result.name != null ? result.name : "");
            Runnable r = linkViewsWithControls((ViewGroup) dlist, result);
            vw.findViewById(R.id.cancel).setOnClickListener(x->{
                if(loadingMoreInfoThread != null)
                    loadingMoreInfoThread.stop();
                sheet.hide(hd -> Unit.INSTANCE);
            });
            vw.findViewById(R.id.ok).setOnClickListener(x->{
                if(loadingMoreInfoThread != null)
                    loadingMoreInfoThread.stop();
                r.run();
                sheet.hide(hd -> Unit.INSTANCE);
            });
            parent.addView(vw);
            // loadingMoreInfoThread was assigned by linkViewsWithControls above, and it starts
            // only after the view is attached so its callback finds the loading view in place.
            loadingMoreInfoThread.start();
            return Unit.INSTANCE;
        });
    }

    /**
     * Dialog counterpart of showYoutubeDownloadList2, opened at MainInit.MAX_HEIGHT with the
     * download label on its OK button.
     */
    private void showYoutubeDownloadList() {
        MainInit.AppDialogParams params = new MainInit.AppDialogParams(R.string.download_text);
        params.height = MainInit.MAX_HEIGHT;
        params.title = R.string.youtube_download_text;
        youtubeDownloadDialog = owner.showOperationDialog(R.layout.youtube_downloads_wrapper, params);
        
        View dlist = youtubeDownloadDialog.getContent();
        
        ((TextView) dlist.findViewById(R.id.name)).setText(result.name != null ? result.name : "");
        
        Runnable r = linkViewsWithControls((ViewGroup) dlist, result);
        
        youtubeDownloadDialog.setOnDoneListener((ci, v) -> {
            // Every button calls stop on the size loader, so no size fetch is left running once
            // the dialog is done.
            if (loadingMoreInfoThread != null)
                loadingMoreInfoThread.stop();
            // The download runs only for STATE_OK, whether or not the sizes have loaded.
            if (ci == MainInit.STATE_OK)
                r.run();
        });

        loadingMoreInfoThread.start();
    }

    /**
     * Builds one radio list per map through fillWith. A null list means an empty map, and its
     * radio button is made unclickable. Video is selected when both lists exist. For example, with
     * an empty video map and two audio itags, videoView is null and the audio radio is checked
     * with its list shown. The loader is created but not started, and the returned runnable
     * performs the download.
     */
    private Runnable linkViewsWithControls(ViewGroup dlist, YoutubeInfoGetResult result) {
        Map<Integer, String> videoMap = result.videoMap;
        Map<Integer, String> audioMap = result.audioMap;

        View videoView = fillWith(dlist, videoMap, ItagType.VIDEO);
        RadioButton radioVideo = (RadioButton) dlist.findViewById(R.id.video);
        if (videoView != null) {
            dlist.addView(videoView);
            radioVideo.setChecked(true);
            videoView.setVisibility(View.VISIBLE);

        } else
            radioVideo.setClickable(false);

        View audioView = fillWith(dlist, audioMap, ItagType.AUDIO);
        RadioButton radioAudio = (RadioButton) dlist.findViewById(R.id.audio);
        if (audioView != null) {
            dlist.addView(audioView);
            if (videoView == null) {
                radioAudio.setChecked(true);
                audioView.setVisibility(View.VISIBLE);
            }

        } else
            radioAudio.setClickable(false);

        // Only the checked event acts: each listener hides the other list and shows its own,
        // skipping lists that are null.
        radioAudio.setOnCheckedChangeListener((comp, state) -> {
            if (state) {
                if (videoView != null)
                    videoView.setVisibility(View.GONE);

                if (audioView != null)
                    audioView.setVisibility(View.VISIBLE);
            }
        });

        radioVideo.setOnCheckedChangeListener((comp, state) -> {
            if (state) {
                if (audioView != null)
                    audioView.setVisibility(View.GONE);
                if (videoView != null)
                    videoView.setVisibility(View.VISIBLE);
            }
        });

        //load more info
        View loadingMoreInfoView = inf.inflate(R.layout.youtube_loading_more_info_view, dlist, false);
        // The status view is added last, so it sits below the format lists until
        // moreInfoViewListener removes it.
        dlist.addView(loadingMoreInfoView);

        Runnable downloadAction = getDownloadRunnable(radioVideo, videoView, audioView, result);
        // Errors while updating the views from the loader's result are swallowed here.
        loadingMoreInfoThread = new MoreInfoHandler(succeeded -> {
            try
            {moreInfoViewListener(succeeded, dlist, loadingMoreInfoView, videoView, audioView);}
            catch (Exception e) 
            {}
        });

        return downloadAction;
    }

    /**
     * Runs on the UI thread once the loader finishes. On success it appends sizes to every format
     * button. The status text slides in from -400 px over 200 ms. The whole status view then
     * slides down 400 px over 400 ms after 1200 ms (success) or 5000 ms (failure), and is removed
     * from dlist at the end.
     */
    private void moreInfoViewListener(boolean succeeded, ViewGroup dlist, View loadingMoreInfoView, View videoView, View audioView) {
        ViewGroup lmView = (ViewGroup) loadingMoreInfoView;
        lmView.removeViewAt(1);//remove ProgressBar
        TextView textState = (TextView) loadingMoreInfoView.findViewById(R.id.state);
        if (succeeded) {
            textState.setText(R.string.youtube_loading_more_info_done);
            if (videoView != null)
                loadMoreInfoToViews((RadioGroup) videoView.findViewById(R.id.group), loadingMoreInfoThread.videoInfoMap);
            if (audioView != null)
                loadMoreInfoToViews((RadioGroup) audioView.findViewById(R.id.group), loadingMoreInfoThread.audioInfoMap);
        } else
            textState.setText(R.string.youtube_loading_more_info_fail);

        textState.setTranslationX(-400);
        int anDur = 200;
        textState.animate().setDuration(anDur)
                .translationX(0)
                .start();

        loadingMoreInfoView.animate()
                .setStartDelay(succeeded ? 1200 : 5000)
                .setDuration(400)
                .translationY(400)
                .withEndAction(() -> dlist.removeView(loadingMoreInfoView))
                .start();
    }

    /**
     * Each button's view id is its itag, set in fillWith, so it looks up that stream's info.
     * Buttons slide in with staggered durations of i*100+200 ms: 200 ms for the first and 400 ms
     * for the third.
     */
    private void loadMoreInfoToViews(RadioGroup group, Map<Integer, RemoteFileTools.RemoteFileInfo> infoMap) {
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            RadioButton childRb = (RadioButton) group.getChildAt(i);
            childRb.setTranslationX(-400);
            int idx = childRb.getId();
            RemoteFileTools.RemoteFileInfo rfi = infoMap.get(idx);
            childRb.setText(childRb.getText() + buildFormatedLengthView(rfi.length));
            childRb.animate().setDuration(i * 100 + 200)
                    .translationX(0)
                    .start();
        }
    }

    /**
     * Two-step flow. The first STATE_OK press shows the size report and relabels the controls
     * to download/back. In that second step, STATE_OK hides the dialog and downloads, while the
     * other button restores the list and reinstalls this first-step listener. Auto-hide is off so
     * the dialog stays open between steps.
     */
    private void setNewOnDoneListenerToDialog(BooleanStateConsumer onNextAction, Runnable actionDownload) {
        // Auto-hide is turned off here and the labels are changed to next and cancel before the
        // first-step listener is installed.
        youtubeDownloadDialog.setAutoHideOnAction(false);
        animateDialogControls(R.string.next_text, R.string.cancel_text);

        MainInit.OnDoneListener doneListener = (which, view) -> {
            if (which == MainInit.STATE_OK) {
                animateDialogControls(R.string.download_text, R.string.back_text);
                youtubeDownloadDialog.setOnDoneListener((w1, v1) -> {
                    // The second-step listener removes itself before acting, so one press is
                    // handled once and the back branch can install a fresh first step.
                    youtubeDownloadDialog.setOnDoneListener(null);
                    if (w1 == MainInit.STATE_OK) {
                        youtubeDownloadDialog.hide(false);
                        actionDownload.run();
                    } else {
                        onNextAction.accept(false);
                        setNewOnDoneListenerToDialog(onNextAction, actionDownload);
                    }
                });

                // The report is requested after the second-step listener is in place, so a press
                // during its animation already goes to the second step.
                onNextAction.accept(true);

            } else {
                youtubeDownloadDialog.hide(false);
            }
        };

        youtubeDownloadDialog.setOnDoneListener(doneListener);
    }

    /**
     * The controls slide 200 px down over 200 ms, their labels change while they are out of place,
     * and they slide back over 200 ms.
     */
    private void animateDialogControls(int okText, int cancelText) {
        youtubeDownloadDialog.animateControls()
                .setStartDelay(0)
                .setDuration(200)
                .translationY(200)
                .withEndAction(() -> {
            youtubeDownloadDialog.setOkText(okText);
            youtubeDownloadDialog.setCancelText(cancelText);
            youtubeDownloadDialog.animateControls()
                    .setDuration(200)
                    .translationY(0)
                    .start();
        })
                .start();
    }

    /**
     * The selection is read when the runnable runs, not when it is built, so it follows the user's
     * latest choice. The checked button's id is the itag, which picks the URL and the file
     * extension. Errors are swallowed and nothing is downloaded.
     */
    private Runnable getDownloadRunnable(RadioButton radioVideo, View videoView, View audioView, YoutubeInfoGetResult result) {
        Map<Integer, String> videoMap = result.videoMap;
        Map<Integer, String> audioMap = result.audioMap;
        return () -> {
            try {
                int id;
                String url;
                if (radioVideo.isChecked()) {
                    RadioGroup group = (RadioGroup) videoView.findViewById(R.id.group);
                    id = group.getCheckedRadioButtonId();
                    url = videoMap.get(id);
                } else {
                    RadioGroup group = (RadioGroup) audioView.findViewById(R.id.group);
                    id = group.getCheckedRadioButtonId();
                    url = audioMap.get(id);
                }
                String name = result.name + YoutubeLinks.extensionOf(id);
                // Video-only itags take the dash path: an audio itag is chosen from audioMap by
                // the video's category, and both URLs are downloaded under one name.
                if (YoutubeItags.isVideoOnlyItag(id)) {
                    // video-only stream: pair it with a matching audio stream
                    String urlAudio = audioMap.get(YoutubeItags.getAudioItagOfVideoFrom(YoutubeItags.getVideoCategoryOfItag(id), audioMap));
                    String urlVideo = videoMap.get(id);
                    owner.dashDownload(urlVideo, urlAudio, name, YoutubeLinks.extensionOf(id));
                } else {
                    owner.download(name, url);
                }
            } catch (Exception e) {

            }
        };
    }

    private BooleanStateConsumer getOnNextAction(ViewGroup dlist, RadioButton radioVideo, View videoView, View audioView) {
        return new OnNextActionImp(dlist, radioVideo, videoView, audioView);
    }

    /**
     * Switches the list area between the format choices and a size report. prev records whether
     * the report is showing, so repeated accept(true) or accept(false) calls do nothing more.
     */
    private class OnNextActionImp implements BooleanStateConsumer {

        private View reportView;
        private ViewGroup dlist;
        private RadioButton radioVideo;
        private View videoView;
        private View audioView;

        public OnNextActionImp(ViewGroup dlist, RadioButton radioVideo, View videoView, View audioView) {
            super();
            this.radioVideo = radioVideo;
            this.dlist = dlist;
            this.videoView = videoView;
            this.audioView = audioView;
        }

        @Override
        public void accept(boolean b) {
            if (b) {
                if (!prev)
                    show();
                prev = true;
            } else {
                if (prev)
                    hide();
                prev = false;
            }
        }

        private boolean prev;

        /**
         * Hides child 1 of dlist, the container holding the video radio, and both format lists,
         * leaving room for the report.
         */
        private void hideContainerOldContent() {
            dlist.getChildAt(1).setVisibility(View.GONE);
            ((ViewGroup) radioVideo.getParent()).setVisibility(View.GONE);

            if (videoView != null) videoView.setVisibility(View.GONE);
            if (audioView != null) audioView.setVisibility(View.GONE);
        }

        /**
         * Restores the hidden views, shows only the list matching the radio choice, and removes
         * the report view.
         */
        private void showContainerOldContent() {
            dlist.getChildAt(1).setVisibility(View.VISIBLE);
            ((ViewGroup) radioVideo.getParent()).setVisibility(View.VISIBLE);
            if (radioVideo.isChecked()) {
                if (videoView != null) videoView.setVisibility(View.VISIBLE);
            } else {
                if (audioView != null) audioView.setVisibility(View.VISIBLE);
            }
            if (reportView != null)
                dlist.removeView(reportView);
            reportView = null;
        }

        /**
         * Adds the report 400 px to the left and fills it from the loader's info for the checked
         * itag. It slides in over 200 ms only if the lookup succeeds, because any exception skips
         * the animation.
         */
        private void show() {
            hideContainerOldContent();

            DownloadInfoViewStateController infoShow = new DownloadInfoViewStateController(dlist);
            reportView = infoShow.getView();
            int anDur = 200;
            reportView.setTranslationX(-400);
            dlist.addView(reportView);

            //update report
            try {
                int id;
                RemoteFileTools.RemoteFileInfo rfi;
                if (radioVideo.isChecked()) {
                    RadioGroup group = (RadioGroup) videoView.findViewById(R.id.group);
                    id = group.getCheckedRadioButtonId();
                    rfi = loadingMoreInfoThread.videoInfoMap.get(id);
                } else {
                    RadioGroup group = (RadioGroup) audioView.findViewById(R.id.group);
                    id = group.getCheckedRadioButtonId();
                    rfi = loadingMoreInfoThread.audioInfoMap.get(id);
                }

                infoShow.updateState(rfi.length);
                // No storage space disables the download button.
                if (infoShow.getStorageState() == StorageState.STORAGE_HAVE_NO_SPACE)
                    youtubeDownloadDialog.disable(MainInit.STATE_OK);

                reportView.animate()
                        .setDuration(anDur)
                        .translationX(0)
                        .start();
            } catch (Exception e) {
            }
        }

        /**
         * Slides the report out and restores the list only when that animation ends; it does
         * nothing if no report is showing.
         */
        private void hide() {
            if (reportView == null)
                return;
            int anDur = 200;
            reportView.animate()
                    .setDuration(anDur)
                    .translationX(-400)
                    .withEndAction(() -> showContainerOldContent())
                    .start();
        }

    }


    /**
     * Inflates a radio list and adds one button per map entry, with the button's view id set to
     * the itag so a checked id maps back to a map key. For example, for {18, 22} with a preferred
     * id of 22, button 22 is checked; with a preferred id of -1, the first button in map iteration
     * order is checked. Returns null when the map is empty.
     */
    private View fillWith(ViewGroup dlist, Map<Integer, String> map, ItagType type) {
        final ViewGroup list = (ViewGroup) inf.inflate(R.layout.youtube_downloads_list, dlist, false);
        ViewGroup group = (ViewGroup) list.findViewById(R.id.group);
        int preferableId;
        if (type == ItagType.VIDEO)
            preferableId = YoutubeLinks.findPreferableVideoChoice(map);
        else
            preferableId = YoutubeLinks.findPreferableAudioChoice(map);
        int pos = 0;
        for (Map.Entry<Integer, String> e : map.entrySet()) {
            int id = e.getKey();
            String text;
            if (type == ItagType.VIDEO)
                text = YoutubeLinks.descriptionOfVideoItag(id);
            else
                text = YoutubeLinks.descriptionOfAudioItag(id);
            View v = inf.inflate(R.layout.youtube_download_item, group, false);
            v.setId(id);
            ((TextView) v).setText(text);
            if (id == preferableId)
                ((RadioButton) v).setChecked(true);
            group.addView(v);
            pos++;
        }

        if (pos > 0) {
            if (preferableId < 0)
                ((RadioButton) group.getChildAt(0)).setChecked(true);
            return list;
        }
        return null;
    }

    /**
     * Suffix appended to a format button's label, with the byte count formatted by BytesTools.
     */
    private String buildFormatedLengthView(long length) {
        return " - " + BytesTools.format(length);
    }

    /**
     * Assigned in linkViewsWithControls, started by the show methods, and read by the size views
     * and the report.
     */
    private MoreInfoHandler loadingMoreInfoThread;

    /**
     * Fetches remote file info for every video stream, then every audio stream, into concurrent
     * maps keyed by itag, and reports true on the UI thread. The first exception ends the run and
     * reports false instead. isDone is set only when both passes complete.
     */
    private final class MoreInfoHandler extends ThreadController {
        private boolean isDone;
        private Map<Integer, RemoteFileTools.RemoteFileInfo> videoInfoMap = new ConcurrentHashMap<>();
        private Map<Integer, RemoteFileTools.RemoteFileInfo> audioInfoMap = new ConcurrentHashMap<>();
        private BooleanStateConsumer onDone;

        private MoreInfoHandler(BooleanStateConsumer onDone) {
            isDone = false;
            this.onDone = onDone;
        }

        @Override
        protected void run() {
            try {
                infoOf(result.videoMap, videoInfoMap);
                infoOf(result.audioMap, audioInfoMap);
                isDone = true;
                synchronized (this) {
                    if (onDone != null)
                        owner.runOnUiThread(() -> onDone.accept(true));
                }
            } catch (Exception e) {
                if (onDone != null)
                    owner.runOnUiThread(() -> onDone.accept(false));
            }
        }
        
        public synchronized boolean isDone() {
            return isDone;
        }

        /**
         * Makes one RemoteFileTools.info call per stream, one after another, so a throwing call
         * stops the remaining ones.
         */
        private void infoOf(Map<Integer, String> map, Map<Integer, RemoteFileTools.RemoteFileInfo> infoMap) {
            for (Map.Entry<Integer, String> e : map.entrySet()) {
                String url = e.getValue();
                RemoteFileTools.RemoteFileInfo rfi = RemoteFileTools.info(url);
                infoMap.put(e.getKey(), rfi);
            }
        }

    }
}
