// Stand-in for Play's in-app review, which needs the Play Store app: what a review request hands back.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
