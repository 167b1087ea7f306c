/*
 * Resolves a watch page into itag-to-URL maps of video and audio streams and hands the outcome to
 * a listener. The constructors normalise the URL through YoutubeLinks.watchUrlOf. start() runs the
 * lookup on a daemon thread, while startOnCurrentThread() runs it inline. The volatile stopped
 * flag, set by stop() and read by run(), holds back the listener call once it is set. Failures
 * reach the listener as an empty result carrying a status instead of stream maps.
 */
package com.altedor.youtubeclient;

import android.util.Log;

import com.altedor.kt.tools.Tools;
import com.altedor.repodownload.FeedbackKt;
import com.altedor.repodownload.Main;
import com.altedor.tools.RemoteFileTools;
import com.altedor.youtube.YoutubeURLTranslator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper which handles translations from youtube pages to real links of videos
 * which user wants to download
 */

public class YoutubeInfoGet {
    public static String TAG="Main.MeteorD";
    public static void log(String msg){
        Log.d(TAG,msg);
    }
    private String url;
    private String body;
    private YoutubeInfoGetListener listener;
    private Thread thread;
    private volatile boolean stopped;
    private Main owner;

    public YoutubeInfoGet(String url, YoutubeInfoGetListener listener){
        this.listener = listener;
        try {
            // Short-link forms are rewritten to a full watch URL, and input that watchUrlOf
            // rejects is kept unchanged.
            this.url = YoutubeLinks.watchUrlOf(url);
        }catch(Exception err){this.url=url;}
    }

    public YoutubeInfoGet(String url,String body,YoutubeInfoGetListener listener){
        this(url,listener);
        this.body = body;
    }

    public YoutubeInfoGet(Main owner,String url,String body,YoutubeInfoGetListener listener){
        this(url,body,listener);
        this.owner = owner;
    }


    /**
     * Constructs video map including muxable items if any
     * @param translator The object containing video data
     * @return A map from itags to video urls
     */
    private Map<Integer,String> buildVideoMap(YoutubeURLTranslator translator) {
        // Adds video-only streams that have a matching audio stream, but only on API 21+ devices
        // that are not low-RAM. An empty muxable set or an exception sends a feedback message and
        // returns the translator's map as it is.
        Map<Integer, String> videoMap = translator.getVideoURLs();
        try {
            if(!Tools.isApi21OrMore(owner))return videoMap;
            if(owner.actMan.isLowRamDevice()){
                return videoMap;
            }
            Map<Integer, String> muxables = YoutubeLinks.buildMuxableVideoMap(translator);
            if(muxables.size()==0){
                try{
                    FeedbackKt.sendFeedBackMessage(owner,"no muxable|",""+translator.getSourceURL());
                }catch (Exception har){}
            }else videoMap.putAll(muxables);
        }catch (Exception err){
            try {
                FeedbackKt.sendFeedBackMessage(owner, "failed check for muxables|", "" + translator.getSourceURL());
            }catch (Exception har){}
        }
        return videoMap;
    }

    /**
     * Resolves the video and audio links and passes the result to the listener,
     * used by start() on another thread
     */
    private void run(){
        try {
            YoutubeURLTranslator translator = new YoutubeURLTranslator(url, body, 0);
            Map<Integer, String> videoMap = buildVideoMap(translator);
            Map<Integer, String> audioMap = translator.getAudioOnlyURLs();
            // Checked after the slow lookup, so a stop() during it skips the listener call.
            if(stopped)return;
            String name = translator.getTitle();
            listener.accept(new YoutubeInfoGetResult(name,url,videoMap,audioMap));
        }catch(Exception err){
            if(stopped)return;
            YoutubeInfoGetResult er=new YoutubeInfoGetResult();
            // An IllegalStateException's message becomes the status, and any other failure reports
            // "404".
            er.status= (err instanceof IllegalStateException)?err.getMessage():"404";
            listener.accept(er);
        }
    }

    /**
     * Collects remote file info per itag, dropping entries whose lookup throws and ending early
     * once stopped, so the map may be partial.
     */
    private Map<Integer,RemoteFileTools.RemoteFileInfo> infoOfUrls(Map<Integer,String> source){
        Map<Integer,RemoteFileTools.RemoteFileInfo> result = new ConcurrentHashMap<>();
        for (Map.Entry<Integer,String> entry: source.entrySet()){
            if (stopped)break;
            try{
                RemoteFileTools.RemoteFileInfo info = RemoteFileTools.info(entry.getValue());
                result.put(entry.getKey(),info);
            }catch(Exception err){}
        }
        return result;
    }

    public void start(){
        synchronized (this) {
            // Reset so that a stopped instance can be started again; the daemon thread does not
            // keep the process alive.
            stopped = false;
            thread = new Thread(this::run);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Runs the lookup on the calling thread
     */
    public void startOnCurrentThread(){
        run();
    }
    public void stop(){
        synchronized (this) {
            stopped=true;
            if(thread!=null){
                thread.interrupt();
            }
            thread=null;
        }
    }
}
