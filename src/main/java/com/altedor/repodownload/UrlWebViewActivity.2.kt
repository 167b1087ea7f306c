package com.altedor.repodownload

const val WEB_VIEW_URL = "wvurl.musta.donwit"
const val WEB_VIEW_RAW = "wvurl.raw..downit"
const val WEB_VIEW_BODY = "wvurl.body.downit"
const val WEB_VIEW_TITLE = "wvurl.title.downit"
const val WEB_VIEW_DATA = "wvurl.data.downit"
