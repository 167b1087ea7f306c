/*
 * Builds a new map from audio itag number to AudioItagInfo, which holds its container category and
 * quality tier, by filling it from an MP4 group and then a WebM group. Each call returns a new
 * ConcurrentHashMap, so a caller can change its copy without affecting other calls.
 */
package com.altedor.youtube;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioYoutubeItags {

    public static Map<Integer, ItagInfo> buildInfo() {
        final Map<Integer, ItagInfo> audioItagsInfoMap = new ConcurrentHashMap<>();

        // add summarized map parts
        addMp4AudioItagsTo(audioItagsInfoMap);
        addAudioWebmItagsTo(audioItagsInfoMap);
        return audioItagsInfoMap;
    }

    /**
     * AAC entries 139 to 141 from low to high; 599, which ItagsIDs lists as MP4 audio, has no
     * entry here, so looking it up returns null.
     */
    private static void addMp4AudioItagsTo(final Map<Integer, ItagInfo> audioItagsInfoMap) {
        audioItagsInfoMap.put(139, new AudioItagInfo(139, ItagCategory.MP4, AudioBitRate.MP4_ACC_LOW));
        audioItagsInfoMap.put(140, new AudioItagInfo(140, ItagCategory.MP4, AudioBitRate.MP4_ACC_MEDIUM));
        audioItagsInfoMap.put(141, new AudioItagInfo(141, ItagCategory.MP4, AudioBitRate.MP4_ACC_HIGH));
    }

    /**
     * Vorbis 171 and 172 and Opus 249 to 251; 600, which ItagsIDs lists as WebM audio, has no
     * entry here.
     */
    private static void addAudioWebmItagsTo(final Map<Integer, ItagInfo> audioItagsInfoMap) {
        audioItagsInfoMap.put(171, new AudioItagInfo(171, ItagCategory.WEBM, AudioBitRate.WEBM_VORBIS_MEDIUM));
        audioItagsInfoMap.put(172, new AudioItagInfo(172, ItagCategory.WEBM, AudioBitRate.WEBM_VORBIS_HIGH));
        audioItagsInfoMap.put(249, new AudioItagInfo(249, ItagCategory.WEBM, AudioBitRate.WEBM_OPUS_LOW));
        audioItagsInfoMap.put(250, new AudioItagInfo(250, ItagCategory.WEBM, AudioBitRate.WEBM_OPUS_MEDIUM));
        audioItagsInfoMap.put(251, new AudioItagInfo(251, ItagCategory.WEBM, AudioBitRate.WEBM_OPUS_HIGH));
    }
}
