/*
 * Builds a new map from video itag number to VideoItagInfo by running five fillers in turn: muxed
 * MP4, muxed WebM, 3GP, FLV and video-only streams. Each id is put only once, so the order has no
 * effect; a repeated id would keep the entry from the later filler. Each call returns a new
 * ConcurrentHashMap, and YoutubeItags.getVideoCategoryOfItag rebuilds it on every lookup.
 */
package com.altedor.youtube;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VideoYoutubeItags {

    public static Map<Integer, ItagInfo> buildInfo() {
        Map<Integer, ItagInfo> iTagsInfoMap = new ConcurrentHashMap<>();

        addViewItagsTo(iTagsInfoMap);
        addWebmItagsTo(iTagsInfoMap);
        add3gpItagsTo(iTagsInfoMap);
        addFLVItagsTo(iTagsInfoMap);
        addVideoOnlyItags(iTagsInfoMap);

        return iTagsInfoMap;
    }

    /**
     * add to [videoItagsInfoMap]
     * no 3D video itags,
     * no 4k itags !
     */
    private static void addViewItagsTo(final Map<Integer, ItagInfo> videoItagsInfoMap) {
        /// Video view itags
        videoItagsInfoMap.put(18, new VideoItagInfo(18, ItagCategory.MP4, 640, 360, 30));
        videoItagsInfoMap.put(22, new VideoItagInfo(22, ItagCategory.MP4, 1280, 720, 30));
        // From here on the frame rate is omitted, so fps stays 0 for 37, 38, 59 and 78.
        videoItagsInfoMap.put(37, new VideoItagInfo(37, ItagCategory.MP4, 1920, 1080));
        videoItagsInfoMap.put(38, new VideoItagInfo(38, ItagCategory.MP4, 2048, 1080));
        videoItagsInfoMap.put(59, new VideoItagInfo(59, ItagCategory.MP4, 640, 480));
        // 59 and 78 have the same size and category, so only their ids tell them apart.
        videoItagsInfoMap.put(78, new VideoItagInfo(78, ItagCategory.MP4, 640, 480));
    }

    /**
     * Muxed WebM entries; none of them sets a frame rate.
     */
    private static void addWebmItagsTo(final Map<Integer, ItagInfo> videoItagsInfoMap) {
        // webm
        videoItagsInfoMap.put(43, new VideoItagInfo(43, ItagCategory.WEBM, 480, 360));
        videoItagsInfoMap.put(44, new VideoItagInfo(44, ItagCategory.WEBM, 640, 480));
        videoItagsInfoMap.put(45, new VideoItagInfo(45, ItagCategory.WEBM, 1280, 720));
        videoItagsInfoMap.put(46, new VideoItagInfo(46, ItagCategory.WEBM, 1920, 1080));
    }

    /**
     * 13 and 17 are both 176 by 144 in 3GP, so only their ids tell them apart.
     */
    private static void add3gpItagsTo(final Map<Integer, ItagInfo> videoItagsInfoMap) {
        // 3gp
        videoItagsInfoMap.put(13, new VideoItagInfo(13, ItagCategory.CATEGORY_3GP, 176, 144));
        videoItagsInfoMap.put(17, new VideoItagInfo(17, ItagCategory.CATEGORY_3GP, 176, 144));
        videoItagsInfoMap.put(36, new VideoItagInfo(36, ItagCategory.CATEGORY_3GP, 320, 240));
    }

    /**
     * FLV uses the one-argument category constructor, so its extension falls back to the label
     * flv.
     */
    private static void addFLVItagsTo(final Map<Integer, ItagInfo> videoItagsInfoMap) {
        videoItagsInfoMap.put(5, new VideoItagInfo(5, ItagCategory.FLV, 320, 240));
        videoItagsInfoMap.put(34, new VideoItagInfo(34, ItagCategory.FLV, 480, 360));
        videoItagsInfoMap.put(35, new VideoItagInfo(35, ItagCategory.FLV, 640, 480));
    }

    /**
     * add video only (videos without audio stream, need mux)
     */
    private static void addVideoOnlyItags(final Map<Integer, ItagInfo> videoItagsInfoMap) {
        // mp4
        videoItagsInfoMap.put(133, new VideoItagInfo(133, ItagCategory.MP4, 426, 240, 30));
        videoItagsInfoMap.put(134, new VideoItagInfo(134, ItagCategory.MP4, 480, 360, 30));
        videoItagsInfoMap.put(135, new VideoItagInfo(135, ItagCategory.MP4, 854, 480, 30));
        videoItagsInfoMap.put(136, new VideoItagInfo(136, ItagCategory.MP4, 1280, 720, 30));
        videoItagsInfoMap.put(137, new VideoItagInfo(137, ItagCategory.MP4, 1920, 1080, 30));
        videoItagsInfoMap.put(160, new VideoItagInfo(160, ItagCategory.MP4, 256, 144, 30));
        // 264 and 266 omit the frame rate, so fps stays 0; the 2160-line MP4 entries use MP4_4K,
        // while the 1440-line ones stay MP4.
        videoItagsInfoMap.put(264, new VideoItagInfo(264, ItagCategory.MP4, 2560, 1440));
        videoItagsInfoMap.put(266, new VideoItagInfo(266, ItagCategory.MP4_4K, 3840, 2160));
        // 298, 299, 400 and 401 are the 60 fps MP4 entries; they are put out of id order, which
        // has no effect on a map.
        videoItagsInfoMap.put(298, new VideoItagInfo(298, ItagCategory.MP4, 1280, 720, 60));
        videoItagsInfoMap.put(401, new VideoItagInfo(401, ItagCategory.MP4_4K, 3840, 2160, 60));
        videoItagsInfoMap.put(400, new VideoItagInfo(400, ItagCategory.MP4, 2560, 1440, 60));
        videoItagsInfoMap.put(299, new VideoItagInfo(299, ItagCategory.MP4, 1920, 1080, 60));

        // webm
        videoItagsInfoMap.put(242, new VideoItagInfo(242, ItagCategory.WEBM, 320, 240, 30));
        videoItagsInfoMap.put(243, new VideoItagInfo(243, ItagCategory.WEBM, 480, 360, 30));
        videoItagsInfoMap.put(244, new VideoItagInfo(244, ItagCategory.WEBM, 640, 480, 30));
        // 245 and 246 have the same size as 244 but no frame rate.
        videoItagsInfoMap.put(245, new VideoItagInfo(245, ItagCategory.WEBM, 640, 480));
        videoItagsInfoMap.put(246, new VideoItagInfo(246, ItagCategory.WEBM, 640, 480));
        videoItagsInfoMap.put(247, new VideoItagInfo(247, ItagCategory.WEBM, 1280, 720, 30));
        videoItagsInfoMap.put(248, new VideoItagInfo(248, ItagCategory.WEBM, 1920, 1080, 30));
        videoItagsInfoMap.put(271, new VideoItagInfo(271, ItagCategory.WEBM, 2560, 1440, 30));
        // 272 is the only WebM 4K entry without a frame rate; 313 and 315 differ only in 30 versus
        // 60 fps.
        videoItagsInfoMap.put(272, new VideoItagInfo(272, ItagCategory.WEBM_4K, 3840, 2160));
        videoItagsInfoMap.put(278, new VideoItagInfo(278, ItagCategory.WEBM, 256, 144, 30));
        // 302 and 303 are the 60 fps WebM entries at 720 and 1080 lines.
        videoItagsInfoMap.put(302, new VideoItagInfo(302, ItagCategory.WEBM, 1280, 720, 60));
        videoItagsInfoMap.put(303, new VideoItagInfo(303, ItagCategory.WEBM, 1920, 1080, 60));
        videoItagsInfoMap.put(313, new VideoItagInfo(313, ItagCategory.WEBM_4K, 3840, 2160, 30));
        videoItagsInfoMap.put(315, new VideoItagInfo(315, ItagCategory.WEBM_4K, 3840, 2160, 60));
    }
}
