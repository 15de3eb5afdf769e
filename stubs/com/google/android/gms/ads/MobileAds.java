// Stand-in for Google's Mobile Ads SDK, which is not served here: initialising completes at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.concurrent.atomic.AtomicInteger;

public class MobileAds {
    private static final AtomicInteger INITIALIZE_COUNT = new AtomicInteger();

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        INITIALIZE_COUNT.incrementAndGet();
        if (listener != null) listener.onInitializationComplete(new InitializationStatus());
    }

    /** How often initialize ran in this process; lets a test see the warm-up happen. */
    public static int getInitializeCount() {
        return INITIALIZE_COUNT.get();
    }
}
