package com.altedor.repodownload

/**
 * Request code for Pinterest results; must stay distinct from other codes such as 1900.
 */
const val REQUEST_CODE_PINTEREST=17
