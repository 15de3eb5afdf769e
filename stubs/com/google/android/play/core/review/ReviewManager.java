// Stand-in for Play's in-app review, which needs the Play Store app: a request succeeds with a
// ReviewInfo, and launching the review completes without showing anything.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    private static int launchCount;

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        launchCount++;
        return Tasks.forResult(null);
    }

    /** How many reviews were launched in this process; lets a test see one launch. */
    public static int getLaunchCount() {
        return launchCount;
    }
}
