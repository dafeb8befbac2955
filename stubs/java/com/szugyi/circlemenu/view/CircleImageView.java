/*
 * Stand-in for com.szugyi.circlemenu.view.CircleImageView (Android-CircleMenu): an ImageView with a
 * name, set from the layout attribute `name` (text or a string resource) or in code. Only the members the app calls.
 */
package com.szugyi.circlemenu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {

    private String name;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("name")) {
                int resource = attrs.getAttributeResourceValue(i, 0);
                name = resource != 0 ? context.getString(resource) : attrs.getAttributeValue(i);
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
