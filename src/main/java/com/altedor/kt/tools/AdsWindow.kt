/*
 * Wraps one interstitial ad for a fixed unit id: construction initializes the ads SDK and binds
 * the unit, and load and show act only while Logger.isLoggingState() returns false.
 */
package com.altedor.kt.tools

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.altedor.tools.Logger

class AdsWindow(val context: Context, val unitId: String) {
    var ad: InterstitialAd

    init {
        MobileAds.initialize(context) {}

        ad = InterstitialAd(context)
        ad.adUnitId = unitId
    }

    fun load(){
        if (!Logger.isLoggingState()){
            ad.loadAd(AdRequest.Builder().build())
        }
    }

    fun show(){
        if (!Logger.isLoggingState()){
            ad.show()
        }
    }
}
