// Stand-in for Play Core's com.google.android.play.core.review.ReviewManager: the in-app review
// flow. Made by ReviewManagerFactory, which also records the launches.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public interface ReviewManager {
    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
