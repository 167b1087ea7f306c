package com.altedor.repodownload

/**
 * Copying counts for 25% of progress and muxing for the remaining 75%.
 */
internal const val COPY_PROGRESS_PERCENT = 25.0
internal const val MUXING_PROGRESS_PERCENT = 100.0 - COPY_PROGRESS_PERCENT
