/*
 * Initializes the ads SDK per instance, then requests a fresh banner for a given AdView only while
 * Logger.isLoggingState() returns false.
 */
package com.altedor.kt.tools

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.altedor.tools.Logger

class BannerAdsLoader(context: Context) {

    init {
        MobileAds.initialize(context) {}
    }

    fun loadAds(adview: AdView) {
        if (!Logger.isLoggingState()) {
            adview.loadAd(AdRequest.Builder().build())
        }
    }
}
