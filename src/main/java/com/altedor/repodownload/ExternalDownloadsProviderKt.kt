/*
 * Distinct negative Int constants, exposed to Java callers as static fields of
 * ExternalDownloadsProviderKt.
 */
@file:JvmName("ExternalDownloadsProviderKt")

package com.altedor.repodownload

const val NEW_DOWNLOADS = -1
const val OLD_DOWNLOADS = -12
const val VIDEO_DOWNLOADS = -13
const val AUDIO_DOWNLOADS = -14
const val IMAGE_DOWNLOADS = -15
const val ALL_FILES = -16
