/*
 * Stand-in for com.google.android.play.core.review.ReviewManager (Google Play in-app review; the
 * Play Store cannot be had here). Requesting a flow gives a ticket; launching it logs and
 * completes, as the store does without saying whether the user rated. Answers use the real Task
 * API.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("ReviewManager", "Review flow shown over " + activity.getClass().getSimpleName() + " and closed.");
        return Tasks.forResult(null);
    }
}
