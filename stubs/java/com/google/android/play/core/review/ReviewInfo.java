/*
 * Stand-in for com.google.android.play.core.review.ReviewInfo (Google Play in-app review; the
 * Play Store cannot be had here): the ticket a review flow is launched with.
 */
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
