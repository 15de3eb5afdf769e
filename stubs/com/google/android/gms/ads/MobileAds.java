// Stand-in for Google's Mobile Ads SDK, which is not served here: initialising completes at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static volatile boolean initialized;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initialized = true;
        if (listener != null) listener.onInitializationComplete(new InitializationStatus());
    }

    /** True once initialize has run; lets a test see the warm-up happen. */
    public static boolean isInitialized() {
        return initialized;
    }
}
