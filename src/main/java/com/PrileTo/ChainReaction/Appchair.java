/*
 * Keeps at most one interstitial ad ready for the app: a delayed runnable on the main looper loads
 * it, showInterstitial displays it, and dismissing it or failing to show it triggers the next
 * load. The single instance comes from getInstance and holds the activity only weakly; each step
 * asks getActivity, which gives null once that activity is finishing or destroyed. Each public
 * entry point checks BillingManager's purchase flag and sets adsDisabled, which stays set for the
 * life of the instance and stops all scheduling. Shows are spaced by a 45-second gap, checked both
 * against elapsed realtime in memory and against wall-clock time saved in default shared
 * preferences. setActivity has to come before init, because init schedules nothing without a live
 * activity.
 */
package com.PrileTo.ChainReaction;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.lang.ref.WeakReference;

public class Appchair {
    private static final String ADMOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Shared-preferences key for the wall-clock time of the last dismissed interstitial, read and
     * written only by readLastShownWallMs and persistLastShownWallMs.
     */
    private static final String PREF_KEY_LAST_INTERSTITIAL_WALL_MS = "ads_last_interstitial_wall_ms";
    /**
     * Minimum gap in milliseconds, compared with both the in-memory elapsed time and the saved
     * wall time whenever showInterstitial is not forced.
     */
    private static final long MIN_MS_BETWEEN_INTERSTITIALS = 45000;
    /**
     * Used as the delay for every scheduled load; because scheduleLoadInterstitial cancels any
     * pending load first, several requests within this window end up as one load.
     */
    private static final long INTERSTITIAL_LOAD_DELAY_MS = 1500;

    /**
     * The loaded ad waiting to be shown; null means nothing is ready, which makes showInterstitial
     * schedule a load instead of showing.
     */
    private InterstitialAd interstitialAd = null;
    /**
     * True from the start of InterstitialAd.load until a load callback or a thrown exception;
     * together with interstitialAd it prevents overlapping loads.
     */
    private boolean isLoading = false;
    /**
     * Nothing in this class sets this back to false, so once disabled, loading and showing stop
     * until the process restarts.
     */
    private boolean adsDisabled = false;
    /**
     * Elapsed realtime of the last dismissal; 0 means no show yet in this process and skips the
     * in-memory gap check.
     */
    private long lastShownElapsedMs = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared runnable instance, so removeCallbacks can find and cancel a pending load.
     */
    private final Runnable loadInterstitialRunnable = new Runnable() {
        @Override
        public void run() {
            loadInterstitial();
        }
    };
    /**
     * Starts empty, so getActivity returns null until setActivity has been called.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    public void setActivity(Activity _activity) {
        activityRef = new WeakReference<>(_activity);
    }

    /**
     * Acts only when the given activity is the current live one, so a late call from an older
     * activity keeps a newer one registered; the pending load is cancelled because it could find
     * no activity to load with.
     */
    public void clearActivity(Activity _activity) {
        if (getActivity() == _activity) {
            WeakReference<Activity> ref = activityRef;
            if (ref != null) {
                ref.clear();
                mainHandler.removeCallbacks(loadInterstitialRunnable);
            }
        }
    }

    // Returns the current activity only while it is still alive.
    private Activity getActivity() {
        WeakReference<Activity> ref = activityRef;
        if (ref == null) return null;
        Activity act = ref.get();
        if (act == null) return null;
        if (act.isFinishing()) return null;
        if (act.isDestroyed()) return null;
        return act;
    }

    /**
     * Schedules a delayed load only when ads are enabled, no ad is held or loading, and a live
     * activity exists; otherwise it returns without doing anything.
     */
    public void init() {
        Activity activity = getActivity();
        if (activity != null && BillingManager.isAdsRemoved(activity)) {
            adsDisabled = true;
        }
        if (adsDisabled) return;
        if (interstitialAd != null || isLoading) return;
        if (activity == null) return;
        scheduleLoadInterstitial(INTERSTITIAL_LOAD_DELAY_MS);
    }

    private void loadInterstitial() {
        Activity activity = getActivity();
        if (activity != null && BillingManager.isAdsRemoved(activity)) {
            adsDisabled = true;
        }
        if (adsDisabled) return;
        if (activity == null) return;
        // Without window focus the same load is posted again after the same delay, so it keeps
        // retrying until focus returns or ads are disabled.
        if (!activity.hasWindowFocus()) {
            scheduleLoadInterstitial(INTERSTITIAL_LOAD_DELAY_MS);
            return;
        }
        if (isLoading || interstitialAd != null) return;
        isLoading = true;
        try {
            InterstitialAd.load(
                    activity,
                    ADMOB_INTERSTITIAL_UNIT_ID,
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@androidx.annotation.NonNull InterstitialAd ad) {
                            isLoading = false;
                            interstitialAd = ad;
                            // Dismissal and failed show both drop the ad and queue a fresh load;
                            // only dismissal records times, so a failed show does not start the
                            // 45-second gap.
                            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    lastShownElapsedMs = SystemClock.elapsedRealtime();
                                    // Wall-clock time is saved because elapsedRealtime restarts
                                    // from zero after a reboot and lastShownElapsedMs is lost when
                                    // the process restarts.
                                    persistLastShownWallMs(System.currentTimeMillis());
                                    interstitialAd = null;
                                    scheduleLoadInterstitial(INTERSTITIAL_LOAD_DELAY_MS);
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(@androidx.annotation.NonNull AdError adError) {
                                    interstitialAd = null;
                                    scheduleLoadInterstitial(INTERSTITIAL_LOAD_DELAY_MS);
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@androidx.annotation.NonNull LoadAdError loadAdError) {
                            // No retry is scheduled here; the next load comes from init or from
                            // showInterstitial finding no ad.
                            isLoading = false;
                            interstitialAd = null;
                        }
                    }
            );
        } catch (Throwable t) {
            // Only an exception thrown by the load call itself disables ads; a load failure
            // reported through the callback does not.
            isLoading = false;
            interstitialAd = null;
            adsDisabled = true;
            Log.w("ChainReaction", "InterstitialAd.load failed; disabling ads for this session", t);
        }
    }

    /**
     * Shows an interstitial, rate-limited to a minimum of 45 seconds between shows unless forced.
     */
    public void showInterstitial(boolean force) {
        Activity activity = getActivity();
        if (activity != null && BillingManager.isAdsRemoved(activity)) {
            adsDisabled = true;
        }
        if (adsDisabled) return;
        final Activity uiActivity = getActivity();
        if (uiActivity == null) return;
        // The work is posted with runOnUiThread, so the checks and the show may run later than
        // this call, and the activity is fetched again before showing.
        uiActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd == null) {
                    // Kick off a load so the next eligible moment can show.
                    scheduleLoadInterstitial(INTERSTITIAL_LOAD_DELAY_MS);
                    return;
                }
                long elapsed = SystemClock.elapsedRealtime();
                if (!force) {
                    // Example: last dismissal at elapsed 100000 ms and now 130000 ms gives 30000 <
                    // 45000, so it returns and keeps the ad for a later call.
                    if (lastShownElapsedMs != 0 && (elapsed - lastShownElapsedMs) < MIN_MS_BETWEEN_INTERSTITIALS) {
                        return;
                    }
                }

                // Also enforce across app restarts using a wall-clock timestamp.
                long lastWallMs = readLastShownWallMs();
                long nowWallMs = System.currentTimeMillis();
                // Example: saved 1000000 and now 1050000 gives 50000 ≥ 45000, so showing proceeds;
                // if the clock was set back, the difference is negative and the show is skipped.
                if (!force && lastWallMs != 0 && (nowWallMs - lastWallMs) < MIN_MS_BETWEEN_INTERSTITIALS) {
                    return;
                }
                // The finally block runs even on the early return, so once this point is reached
                // the held ad is discarded and a reload is queued, whether or not it was shown.
                try {
                    Activity act = getActivity();
                    if (act == null) {
                        return;
                    }
                    interstitialAd.show(act);
                } catch (Throwable t) {
                    // scheduleLoadInterstitial in the finally block then returns at once, because
                    // adsDisabled is already set.
                    adsDisabled = true;
                    Log.w("ChainReaction", "InterstitialAd.show failed; disabling ads for this session", t);
                } finally {
                    interstitialAd = null;
                    scheduleLoadInterstitial(INTERSTITIAL_LOAD_DELAY_MS);
                }
            }
        });
    }

    /**
     * Cancelling before posting keeps at most one load pending; a negative delay is clamped to 0.
     */
    private void scheduleLoadInterstitial(long delayMs) {
        if (adsDisabled) return;
        mainHandler.removeCallbacks(loadInterstitialRunnable);
        mainHandler.postDelayed(loadInterstitialRunnable, Math.max(0, delayMs));
    }

    /**
     * Returns 0 without a live activity; showInterstitial treats 0 as never shown and skips the
     * wall-clock check.
     */
    private long readLastShownWallMs() {
        Activity act = getActivity();
        if (act == null) {
            return 0;
        }
        return PreferenceManager.getDefaultSharedPreferences(act)
                .getLong(PREF_KEY_LAST_INTERSTITIAL_WALL_MS, 0);
    }

    /**
     * Without a live activity the time is not saved, and only the in-memory gap applies.
     */
    private void persistLastShownWallMs(long wallMs) {
        Activity act = getActivity();
        if (act == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(act)
                .edit()
                .putLong(PREF_KEY_LAST_INTERSTITIAL_WALL_MS, wallMs)
                .apply();
    }

    private static Appchair mInstance;

    protected Appchair() {
    }

    /**
     * Synchronized, so concurrent first calls create a single instance; the instance fields
     * themselves are not synchronized.
     */
    public static synchronized Appchair getInstance() {
        if (mInstance == null) {
            mInstance = new Appchair();
        }
        return mInstance;
    }
}
