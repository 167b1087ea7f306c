/*
 * Failure codes that Downloader passes to its onFail listener; Java sees them as static fields of
 * DownloaderKt.
 */
@file:JvmName("DownloaderKt")

package com.altedor.repodownload

const val INVALID_STORAGE = 123
const val STORAGE_PERMISSION = 222
