// Stand-in for Play Core's com.google.android.play.core.review.ReviewManagerFactory: makes the
// ReviewManager. Here requestReviewFlow always succeeds with a ReviewInfo, and launchReviewFlow
// (given an activity and a ReviewInfo) counts the launch in the public static field launchCount,
// keeps the activity in lastLaunchActivity, and succeeds. No review screen is shown; as with the
// real API, the caller learns nothing of what the user did.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.CompletedTask;
import com.google.android.play.core.tasks.Task;

public final class ReviewManagerFactory {
    public static volatile int launchCount;
    public static volatile Activity lastLaunchActivity;

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                // Always succeeds here, whereas Play Core's request can fail, for example on a
                // device without the Play Store.
                return CompletedTask.success(new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                if (activity == null || reviewInfo == null) {
                    return CompletedTask.failure(new IllegalArgumentException("activity and reviewInfo are required"));
                }
                // Unlike Play Core, which shows the review card when its quota allows, this stub
                // shows nothing and only records the launch.
                synchronized (ReviewManagerFactory.class) {
                    launchCount++;
                    lastLaunchActivity = activity;
                }
                return CompletedTask.success(null);
            }
        };
    }
}
