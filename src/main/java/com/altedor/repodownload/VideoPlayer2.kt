package com.altedor.repodownload

const val LOG_TAG = "acme.player"
const val MEDIA_TITLE = "memustaapps.downit.TITLE"
/**
 * Request code for starting the video player for a result.
 */
const val VIDEO_PLAYER_REQUEST_CODE = 1900
