/*
 * Holds the update storage sheet name and an update request code.
 */
@file:JvmName("UpdateCheckerKt")

package com.altedor.repodownload

const val UPDATE_CHECKER_SHEET = "app.example.APPS_INFO"
const val UPDATE_REQUEST_CODE = 1000
