/*
 * Stand-in for io.techery.properratingbar.ProperRatingBar (not served by Maven Central). A row of five
 * tappable ticks: tapping the n-th sets the rating to n and tells the listener; ticks up to the rating
 * are drawn in the selected colour. setRating only redraws. Only the members the app calls.
 */
package io.techery.properratingbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ProperRatingBar extends LinearLayout {

    private static final int TOTAL_TICKS = 5;
    private static final int SELECTED_COLOR = Color.parseColor("#FFA000"), NORMAL_COLOR = Color.parseColor("#BDBDBD");

    private int rating;
    private RatingListener listener;

    public ProperRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < TOTAL_TICKS; i++) {
            final int tickRating = i + 1;
            TextView tick = new TextView(context);
            tick.setText("\u2605");
            tick.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            tick.setPadding(4, 0, 4, 0);
            tick.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRating(tickRating);
                    if (listener != null) {
                        listener.onRatePicked(ProperRatingBar.this);
                    }
                }
            });
            addView(tick);
        }
        redrawTicks();
    }

    public void setListener(RatingListener listener) {
        this.listener = listener;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
        redrawTicks();
    }

    private void redrawTicks() {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i < rating ? SELECTED_COLOR : NORMAL_COLOR);
        }
    }
}
