/*
 * Static lists of itag numbers grouped by stream kind, which YoutubeItags uses for membership
 * checks and for choosing an audio itag to pair with a video. Each call allocates a new array, so
 * a caller can change the result without affecting later calls. The lists overlap: the audio-only
 * list is the MP4 and WebM audio lists together, and the all-video-only list is exactly the MP4
 * and WebM video-only lists together. Order matters where a caller scans for the first match.
 */
package com.altedor.youtube;

public final class ItagsIDs {

    /**
     * Muxed ids checked by YoutubeItags.isMuxedVideoItag and copied by getMuxedVideoFrom; each of
     * them has a VideoItagInfo entry in VideoYoutubeItags.
     */
    public static int[] getVideoURLsItags() {
        return new int[]{
                5,
                13,
                17,
                18,
                22,
                34,
                35,
                36,
                37,
                38,
                43,
                44,
                45,
                46,
                59,
                78
        };
    }

    /**
     * None of these ids has an entry in VideoYoutubeItags, so YoutubeItags.getVideoCategoryOfItag
     * returns null for them.
     */
    public static int[] get3DItags() {
        return new int[]{
                82,
                83,
                84,
                85,
                100,
                101,
                102
        };
    }

    public static int[] getAudioOnlyItags() {
        return new int[]{
                139,
                140,
                141,
                599,
                171,
                172,
                249,
                250,
                251,
                600
        };
    }

    /**
     * getAudioItagOfVideoFrom scans this list in order, so 139 wins over 140 and 141 when several
     * are present.
     */
    public static int[] getMp4AudioItags() {
        return new int[]{
                139,
                140,
                141,
                599
        };
    }

    /**
     * Also scanned in order, so Vorbis 171 wins over Opus 251 when both are present.
     */
    public static int[] getWebmAudioItags() {
        return new int[]{
                171,
                172,
                249,
                250,
                251,
                600
        };
    }

    /**
     * Includes 394 to 399 and 597, which have no VideoItagInfo entry.
     */
    public static int[] getMp4VideoOnlyItags() {
        return new int[]{
                133,
                134,
                135,
                136,
                137,
                160,
                264,
                266,
                298,
                299,
                400,
                401,
                394,
                395,
                396,
                397,
                398,
                399,
                597
        };
    }

    /**
     * Same result as getAllVideoOnlyItags; YoutubeItags.isVideoOnlyItag scans it.
     */
    public static int[] getVideoOnlyItags() {
        return getAllVideoOnlyItags();
    }

    /**
     * Every id except 598 has a VideoItagInfo entry.
     */
    public static int[] getWebmOnlyItags() {
        return new int[]{
                242,
                243,
                244,
                245,
                246,
                247,
                248,
                271,
                272,
                278,
                302,
                303,
                313,
                315,
                598
        };
    }

    public static int[] getAllVideoOnlyItags() {
        return new int[]{
                133,
                134,
                135,
                136,
                137,
                160,
                264,
                266,
                298,
                299,
                400,
                401,
                242,
                243,
                244,
                245,
                246,
                247,
                248,
                271,
                272,
                278,
                302,
                303,
                313,
                315,
                394,
                395,
                396,
                397,
                398,
                399,
                597,
                598
        };
    }
}
