/*
 * Intent extra key carrying the Uri string for FileMoreInfoActivity.
 */
@file:JvmName("FileMoreInfoActivityKt")

package com.altedor.repodownload

const val DOWNLOAD_FILE_PATH = "d.file.path"
