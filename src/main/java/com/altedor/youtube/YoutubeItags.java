/*
 * Queries over the itag tables: membership tests against ItagsIDs lists, map builders that
 * delegate to the audio and video table classes, choice of an audio itag to pair with a video
 * container, and filtering of muxed URLs. The static methods rebuild their list or map on every
 * call instead of caching it; only AudioOnlyItagsValidator keeps its own copy of a list.
 */
package com.altedor.youtube;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class YoutubeItags {
    /**
     * Holds one copy of the audio-only list, so repeated checks do not reallocate it; instances
     * come only from getAudioOnlyItagsValidator.
     */
    public static class AudioOnlyItagsValidator {
        private int[] itags;

        private AudioOnlyItagsValidator() {
            itags = ItagsIDs.getAudioOnlyItags();
        }

        public boolean isAudioOnlyItag(final int tag) {
            for (final int itag : itags) {
                if (itag == tag) {
                    return true;
                }
            }

            return false;
        }
    }

    public static AudioOnlyItagsValidator getAudioOnlyItagsValidator() {
        return new AudioOnlyItagsValidator();
    }

    public static Map<Integer, ItagInfo> buildVideoItagsInfo() {
        return VideoYoutubeItags.buildInfo();
    }

    public static Map<Integer, ItagInfo> buildAudioItagsInfo() {
        return AudioYoutubeItags.buildInfo();
    }

    /**
     * Scans the combined MP4 and WebM video-only list, including ids that have no VideoItagInfo
     * entry.
     */
    public static boolean isVideoOnlyItag(final int itag) {
        for (final int tag : ItagsIDs.getVideoOnlyItags()) {
            if (tag == itag) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAudioOnlyItag(final int itag) {
        final int[] itags = ItagsIDs.getAudioOnlyItags();

        for (final int tag : itags) {
            if (tag == itag) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the whole video map on each call; returns null for ids it lacks, such as the 3D and
     * audio ids.
     */
    public static ItagCategory getVideoCategoryOfItag(final int itag) {
        final ItagInfo itagInfo = buildVideoItagsInfo().get(itag);
        if (itagInfo == null) {
            return null;
        }

        return itagInfo.category;
    }

    /**
     * Returns the first audio itag, in ItagsIDs order, that has a key in urlsMap and matches the
     * video's container; for example, MP4 with keys 140 and 141 gives 140. A null, FLV or 3GP
     * category, or no match, gives -1.
     */
    public static int getAudioItagOfVideoFrom(final ItagCategory category, final Map<Integer, String> urlsMap) {
        if (category == ItagCategory.MP4 || category == ItagCategory.MP4_4K) {
            for (final int itag : ItagsIDs.getMp4AudioItags()) {
                if (urlsMap.containsKey(itag)) {
                    return itag;
                }
            }
        }

        if (category == ItagCategory.WEBM || category == ItagCategory.WEBM_4K) {
            for (final int itag : ItagsIDs.getWebmAudioItags()) {
                if (urlsMap.containsKey(itag)) {
                    return itag;
                }
            }
        }

        return -1;
    }

    public static boolean isMuxedVideoItag(final int itag) {
        for (final int tag : ItagsIDs.getVideoURLsItags()) {
            if (tag == itag) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies only muxed itags whose URL is non-null and not blank; for example, 18 mapped to u, 22
     * mapped to a space and 137 mapped to v yield only 18 mapped to u.
     */
    public static Map<Integer, String> getMuxedVideoFrom(final Map<Integer, String> srcMap) {
        final Map<Integer, String> dstMap = new ConcurrentHashMap<>();

        for (final int itag : ItagsIDs.getVideoURLsItags()) {
            final String url = srcMap.get(itag);
            if (url != null && !url.trim().isEmpty()) {
                dstMap.put(itag, url);
            }
        }

        return dstMap;
    }

}
