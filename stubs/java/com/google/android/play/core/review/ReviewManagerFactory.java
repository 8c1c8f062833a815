/*
 * Stand-in for com.google.android.play.core.review.ReviewManagerFactory (Google Play in-app
 * review; the Play Store cannot be had here).
 */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
