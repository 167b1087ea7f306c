package com.altedor.youtubeclient;

import com.altedor.youtube.AudioItagInfo;
import com.altedor.youtube.ItagInfo;
import com.altedor.youtube.VideoItagInfo;
import com.altedor.youtube.YoutubeItags;
import com.altedor.youtube.YoutubeURLTranslator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class YoutubeLinks {
    /**
     * Each table is built on first use and then reused by later calls.
     */
    private static Map<Integer, ItagInfo> videoInfos;
    private static Map<Integer, ItagInfo> audioInfos;

    public static String descriptionOfVideoItag(int itag){
        if(videoInfos==null)videoInfos= YoutubeItags.buildVideoItagsInfo();
        VideoItagInfo info = (VideoItagInfo)videoInfos.get(itag);
        if(info!=null){
            StringBuilder b=new StringBuilder();
            b.append(info.category.toString().toUpperCase()).append(" ")
                    .append(info.height);
            // Only heights 720 and 1080 get " HD", and only 2160 gets " 4K". For example, 1080 at
            // 60 fps gives "<CATEGORY> 1080 HD (60fps)".
            switch(info.height){
                case 720:
                case 1080:{b.append(" HD");break;}
                case 2160:{b.append(" 4K");break;}
            }
            if(info.fps>0){
                b.append(" (").append(info.fps).append("fps)");
            }

            return b.toString();
        }
        // Unknown itags give an empty string, not null.
        return "";
    }

    public static String descriptionOfAudioItag(int itag){
        if(audioInfos==null)audioInfos= YoutubeItags.buildAudioItagsInfo();
        AudioItagInfo info=(AudioItagInfo)audioInfos.get(itag);
        if(info!=null){
            return info.bitrate.toString();
        }
        return "";
    }

    public static String extensionOf(int itag) {
        if(videoInfos==null)videoInfos= YoutubeItags.buildVideoItagsInfo();
        if(audioInfos==null)audioInfos= YoutubeItags.buildAudioItagsInfo();
        // The video table is checked first, so an itag present in both tables gets the video
        // extension.
        ItagInfo info=videoInfos.get(itag);
        if(info!=null){
            return "."+info.category.asExtension();
        } else {
            ItagInfo info2=audioInfos.get(itag);
            if(info2!=null)
                return "."+((AudioItagInfo)info2).bitrate.asExtension();
        }
        return "";
    }

    /**
     * Itags ordered by priority
     * @return Of available video choices, the itag which should be downloaded by default
     */
    public static int findPreferableVideoChoice(Map<Integer,String> choices){
        // The earliest itag in this list that has a non-null url wins. When none matches, -1 is
        // returned, so callers must handle -1.
        final int[] priorities=
            new int[]{38, 37, 22, 78, 59, 18, 46, 45, 44, 43, 36, 17, 13, 35, 34, 5};
        return findPreferableChoice(choices, priorities);
    }
    public static int findPreferableAudioChoice(Map<Integer,String> choices){
        final int[] priorities=
            new int[]{172, 171, 250, 249, 251, 141, 140, 139};
        return findPreferableChoice(choices, priorities);
    }

    private static int findPreferableChoice(Map<Integer, String> choices, int[] priorities) {
        for (int itag: priorities){
            if(choices.get(itag)!=null)
                return itag;
        }
        return -1;
    }

    /**
     * @param url The string containing supposed url for check
     * @return True if url is possible to be youtube url to a watch video
     */
    public static boolean isYoutubeWatchUrl(String url){
        try {
            // Whitespace is removed before matching. Any exception, such as a null url, gives
            // false.
            url=url.trim();
            url = removeSpacesFrom(url);
            String[] validHosts=new String[]{"youtube.com/watch?","youtu.be/","y2u.be/"};

            return isYoutubeWatchValidUrl(url, validHosts);
        }catch(Exception err){}
        return false;
    }

    private static boolean isYoutubeWatchValidUrl(String url, String[] validHosts) {
        String[] prefixes=buildHttpPrefixes();
        for (String host : validHosts) {
            for (String prefix : prefixes) {
                // Only the prefix is checked, and matching is case-sensitive. Whatever follows the
                // host is not validated.
                if (url.startsWith(prefix + host))
                    return true;
            }
        }
        return false;
    }

    private static String[] buildHttpPrefixes() {
        return new String[] {"http://www.", "http://", "http://m.", "https://www.", "https://", "https://m."};
    }

    private static String removeSpacesFrom(String url) {
        String[] parts = url.split(" ");
        url = "";
        for(String part : parts){
            part = part.trim();
            if(!part.isEmpty()) url+=part;
        }
        return url;
    }

    /**
     * @return Array containing prefixes of shortened youtube urls
     */
    public static String[] youtubeShortenHosts(){
        return new String[]{"youtu.be/","y2u.be/"};
    }
    public static boolean isShortenedYoutubeWatchUrl(String url){
        // Unlike isYoutubeWatchUrl, this strips no spaces, and a null url throws.
        return isYoutubeWatchValidUrl(url,youtubeShortenHosts());
    }

    public static String buildYoutubeWatchUrl(String videoId){
        return "https://www.youtube.com/watch?v="+videoId;
    }

    /**
     * @param url The url for which is converted to normal youtube watch url; spaces are dropped
     *            as isYoutubeWatchUrl drops them
     * @return The converted url
     * @throws IllegalArgumentException When url is not of known type
     */
    public static String watchUrlOf(String url){
        url = removeSpacesFrom(url.trim());
        if(isShortenedYoutubeWatchUrl(url)){
            String[] parts=url.split("/");
            if(parts.length>0){
                return buildYoutubeWatchUrl(parts[parts.length-1].split("[?&]")[0]);
            }
            throw new IllegalArgumentException();
        } else if(isYoutubeWatchUrl(url)){
            // Full watch urls are returned as passed in, without their spaces.
            return url;
        } else throw new IllegalArgumentException();
    }

    public static Map<Integer,String> buildMuxableVideoMap(YoutubeURLTranslator data) {
        return buildMuxableVideoMap(data.getVideoOnlyURLs(), data.getAudioOnlyURLs());
    }

    /**
     * Goes trough all videos and finds if any suitable audio
     * for each video exists in audioMap and if there is
     * adds the video to resulting map
     * @param videoMap
     * @param audioMap
     * @return The map containing items of videoMap possible to combine with some audio of audioMap
     */
    public static Map<Integer,String> buildMuxableVideoMap(Map<Integer,String> videoMap, Map<Integer,String> audioMap) {
        Map<Integer, String> result = new ConcurrentHashMap<>();
        for (Map.Entry<Integer,String> entry : videoMap.entrySet()){
            try{
                // A video itag is kept only when a positive audio itag is found for its category.
                // An exception skips that itag alone, not the whole map.
                int muxable = YoutubeItags.getAudioItagOfVideoFrom(YoutubeItags.getVideoCategoryOfItag(entry.getKey()),audioMap);
                if(muxable > 0){
                    result.put(entry.getKey(),entry.getValue());
                }
            }catch(Exception err){}
        }
        return result;
    }

    public static String getVideoId(String url) {
        // Throws IllegalArgumentException for urls that watchUrlOf does not recognise.
        return YoutubeURLTranslator.getVideoId(YoutubeLinks.watchUrlOf(url));
    }
}
