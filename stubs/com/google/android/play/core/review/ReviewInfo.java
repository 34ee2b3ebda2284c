// Stand-in for Play Core's com.google.android.play.core.review.ReviewInfo: the ticket that
// requestReviewFlow hands out and launchReviewFlow takes.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
