package com.rallelin.iirsi.customcontroll;

import android.content.Context;

/**
 * Draws the theme's list divider between rows (orientation 0) or columns (orientation 1).
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
