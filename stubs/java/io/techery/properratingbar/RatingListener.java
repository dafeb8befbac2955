/*
 * Stand-in for io.techery.properratingbar.RatingListener (ProperRatingBar, not served by Maven
 * Central): told when the user picks a rating.
 */
package io.techery.properratingbar;

public interface RatingListener {

    void onRatePicked(ProperRatingBar ratingBar);
}
