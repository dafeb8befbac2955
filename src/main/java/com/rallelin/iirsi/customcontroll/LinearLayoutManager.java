package com.rallelin.iirsi.customcontroll;

import android.content.Context;

/**
 * Vertical list layout of the hall session list; the support library's manager under the app's
 * own name.
 */
public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }
}
