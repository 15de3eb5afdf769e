/*
 * Counts finished matches and, once gating allows, sets a pending flag instead of prompting at
 * once. A later activity calls scheduleLaunchIfPending, which after a short delay calls
 * maybeLaunchPending. That method re-checks gating, asks Play for a ReviewInfo, then launches the
 * review flow with it. All state lives in default shared preferences: the completed count, the
 * pending flag, the last attempt time, and the last prompt time with its version code. The attempt
 * time is stamped before each request, while the prompt time and version are written only after
 * the launch completes.
 */
package com.PrileTo.ChainReaction;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Google Play In-App Review (post-match CTA).
 *
 * Requirements:
 * - Prompt only after a completed match.
 * - Never interrupt game flow; best-effort, single-attempt scheduling.
 * - Rate limits to avoid spamming.
 */
final class InAppReview {

    private static final String TAG = "ChainReaction";

    /**
     * Running count of completed matches, incremented once per onGameCompleted; this class never
     * resets it.
     */
    private static final String PREF_KEY_COMPLETED_GAMES = "review_completed_games";
    /**
     * Set by onGameCompleted when gating passes. Cleared by maybeLaunchPending on every path after
     * its pending check, but left set when it returns early for an unfocused or finishing
     * activity, so a later call can retry.
     */
    private static final String PREF_KEY_PENDING = "review_pending";

    /**
     * Written only by recordPrompt after launchReviewFlow completes; drives the 14-day cooldown
     * and, with the version key, the once-per-version rule.
     */
    private static final String PREF_KEY_LAST_PROMPT_MS = "review_last_prompt_ms";
    private static final String PREF_KEY_LAST_PROMPT_VERSION_CODE = "review_last_prompt_version_code";
    /**
     * Stamped before every review request whether it succeeds or not, so a failing request is
     * retried at most once a day.
     */
    private static final String PREF_KEY_LAST_ATTEMPT_MS = "review_last_attempt_ms";

    // Conservative gating.
    private static final int MIN_COMPLETED_GAMES_BEFORE_PROMPT = 3;

    // Avoid prompting repeatedly.
    private static final long SUCCESS_COOLDOWN_MS = 14L * 24L * 60L * 60L * 1000L; // 14 days
    private static final long FAILURE_COOLDOWN_MS = 1L * 24L * 60L * 60L * 1000L; // 1 day

    private InAppReview() {
        // Utility class.
    }

    /**
     * Increments before gating so the current match counts: on the third completion it reads 2,
     * stores 3 and meets the minimum of 3. It only ever sets the pending flag, so a stale flag is
     * dropped later by the re-check in maybeLaunchPending.
     */
    static void onGameCompleted(Context context) {
        if (context == null) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int completed = prefs.getInt(PREF_KEY_COMPLETED_GAMES, 0) + 1;
        prefs.edit().putInt(PREF_KEY_COMPLETED_GAMES, completed).apply();

        if (shouldRequestReview(context, prefs, completed)) {
            // Defer until an activity launches the pending request.
            prefs.edit().putBoolean(PREF_KEY_PENDING, true).apply();
        }
    }

    static void scheduleLaunchIfPending(final Activity activity) {
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            // Launch after a short delay on the decor view; fall back to launching directly.
            try {
                // The 650 ms delay matters because maybeLaunchPending does nothing unless the
                // window has focus; if posting throws, the direct call may still return early for
                // that reason.
                activity.getWindow().getDecorView().postDelayed(() -> maybeLaunchPending(activity), 650);
            } catch (Throwable ignored) {
                maybeLaunchPending(activity);
            }
        });
    }

    static void maybeLaunchPending(final Activity activity) {
        if (activity == null) return;
        // These early returns keep the pending flag set.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (!activity.hasWindowFocus()) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!prefs.getBoolean(PREF_KEY_PENDING, false)) return;

        // Re-check gating right before requesting (could have changed since queued).
        final int completed = prefs.getInt(PREF_KEY_COMPLETED_GAMES, 0);
        // Cooldowns or a version prompt may have been recorded since the flag was queued, so a
        // stale request is discarded here.
        if (!shouldRequestReview(activity, prefs, completed)) {
            prefs.edit().putBoolean(PREF_KEY_PENDING, false).apply();
            return;
        }

        final long nowMs = System.currentTimeMillis();
        // Stamped before the request so the 1-day cooldown applies even if the request fails or
        // its callbacks never run.
        prefs.edit().putLong(PREF_KEY_LAST_ATTEMPT_MS, nowMs).apply();

        ReviewManager manager;
        try {
            manager = ReviewManagerFactory.create(activity);
        } catch (Throwable t) {
            // Review manager unavailable on this device.
            Log.w(TAG, "In-app review init failed", t);
            prefs.edit().putBoolean(PREF_KEY_PENDING, false).apply();
            return;
        }

        // Two asynchronous Play Core steps: requestReviewFlow yields the ReviewInfo that
        // launchReviewFlow needs. The listeners run after this method returns and write to the
        // captured prefs then.
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.d(TAG, "In-app review request failed", task.getException());
                prefs.edit().putBoolean(PREF_KEY_PENDING, false).apply();
                return;
            }

            ReviewInfo reviewInfo = task.getResult();
            if (reviewInfo == null) {
                prefs.edit().putBoolean(PREF_KEY_PENDING, false).apply();
                return;
            }

            // Launching is best-effort.
            manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(done -> {
                // We treat the API call as a "shown" attempt (Google may not show the dialog).
                recordPrompt(activity);
                // Cleared after recordPrompt whatever the launch result, since the listener never
                // inspects done.
                prefs.edit().putBoolean(PREF_KEY_PENDING, false).apply();
            });
        });
    }

    /**
     * Makes no writes. It checks in order: engagement, the 14-day prompt cooldown, the 1-day
     * attempt cooldown, then the version; a zero timestamp means never. Example: a prompt 10 days
     * ago gives 10 < 14 days, so false. A prompt under version code 42 blocks while the app is
     * still on 42 even after both cooldowns, and an update to 43 allows it.
     */
    private static boolean shouldRequestReview(Context context, SharedPreferences prefs, int completedGames) {
        if (context == null || prefs == null) return false;

        // Gate on meaningful engagement.
        if (completedGames < MIN_COMPLETED_GAMES_BEFORE_PROMPT) {
            return false;
        }

        final long nowMs = System.currentTimeMillis();
        final long lastPromptMs = prefs.getLong(PREF_KEY_LAST_PROMPT_MS, 0L);
        final long lastAttemptMs = prefs.getLong(PREF_KEY_LAST_ATTEMPT_MS, 0L);

        // Cooldowns after any real prompt.
        if (lastPromptMs != 0L && (nowMs - lastPromptMs) < SUCCESS_COOLDOWN_MS) {
            return false;
        }
        // Cooldown after attempts regardless of whether the dialog is shown.
        if (lastAttemptMs != 0L && (nowMs - lastAttemptMs) < FAILURE_COOLDOWN_MS) {
            return false;
        }

        // Max once per app version code.
        long versionCode = getVersionCode(context);
        long lastVersionCode = prefs.getLong(PREF_KEY_LAST_PROMPT_VERSION_CODE, -1L);
        // Requiring lastPromptMs means the version check blocks only once a prompt has actually
        // been recorded.
        if (lastVersionCode == versionCode && lastPromptMs != 0L) {
            return false;
        }

        return true;
    }

    /**
     * Time and version go through one editor so they are applied together; the only caller is the
     * launch listener.
     */
    private static void recordPrompt(Context context) {
        if (context == null) return;
        final long nowMs = System.currentTimeMillis();
        final long versionCode = getVersionCode(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putLong(PREF_KEY_LAST_PROMPT_MS, nowMs)
                .putLong(PREF_KEY_LAST_PROMPT_VERSION_CODE, versionCode)
                .apply();
    }

    /**
     * Returns -1 for a null context, null info or unknown package. API 28+ reads the full 64-bit
     * getLongVersionCode; earlier versions widen the int versionCode.
     */
    private static long getVersionCode(Context context) {
        if (context == null) return -1L;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            if (info == null) return -1L;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            //noinspection deprecation
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1L;
        }
    }
}
