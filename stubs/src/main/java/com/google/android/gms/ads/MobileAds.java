package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads SDK entry point (com.google.android.gms:play-services-ads is not served by
 * any registry here). Nothing is initialised and no network is used.
 */
public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once, while the SDK reports an InitializationStatus asynchronously.
        listener.onInitializationComplete();
    }

    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }
}
