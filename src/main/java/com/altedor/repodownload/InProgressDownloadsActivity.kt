package com.altedor.repodownload

/**
 * Storage name. Changing it leaves data saved under the old name unread.
 */
const val DOWNLOADS_INFO_SHEET = "com.altedor.repo_ds_info"
