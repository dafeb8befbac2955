/*
 * Stand-in for com.szugyi.circlemenu.view.CircleLayout (Android-CircleMenu), with the listener
 * method names the app calls. Its children are laid out on a circle; dragging turns the circle and,
 * on release, the child nearest the top becomes the selected one; tapping a child turns it to the
 * top; tapping the middle is a centre click.
 */
package com.szugyi.circlemenu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class CircleLayout extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(View view, String name);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(View view, String name);
    }

    public interface OnCenterClickListener {
        void onCenterClick();
    }

    public interface OnRotationFinishedListener {
        void onRotationFinished(View view, String name, int position);
    }

    public interface OnRotationStartListener {
        void onRotationStart();
    }

    private OnItemClickListener itemClickListener;
    private OnItemSelectedListener itemSelectedListener;
    private OnCenterClickListener centerClickListener;
    private OnRotationFinishedListener rotationFinishedListener;
    private OnRotationStartListener rotationStartListener;

    // Angle of child 0, in degrees; 270 is the top of the circle
    private double angle = 270;
    private int selected;
    private double touchAngle;
    private boolean rotating;

    public CircleLayout(Context context) {
        super(context);
    }

    public CircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setOnCenterClickListener(OnCenterClickListener listener) {
        centerClickListener = listener;
    }

    public void setOnRotationFinishedListener(OnRotationFinishedListener listener) {
        rotationFinishedListener = listener;
    }

    public void setOnRotationStartListener(OnRotationStartListener listener) {
        rotationStartListener = listener;
    }

    public View getSelectedItem() {
        return getChildAt(selected);
    }

    public int getSelectedItemPosition() {
        return selected;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        int child = MeasureSpec.makeMeasureSpec(size / 5, MeasureSpec.EXACTLY);
        measureChildren(child, child);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int size = Math.min(r - l, b - t);
        int radius = size / 2 - size / 10;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            double a = Math.toRadians(angle + 360.0 * i / count);
            int x = (int) ((r - l) / 2 + radius * Math.cos(a)) - child.getMeasuredWidth() / 2;
            int y = (int) ((b - t) / 2 + radius * Math.sin(a)) - child.getMeasuredHeight() / 2;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    private double angleAt(float x, float y) {
        return Math.toDegrees(Math.atan2(y - getHeight() / 2, x - getWidth() / 2));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchAngle = angleAt(event.getX(), event.getY());
                rotating = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                double now = angleAt(event.getX(), event.getY());
                if (!rotating && Math.abs(now - touchAngle) > 5) {
                    rotating = true;
                    if (rotationStartListener != null) rotationStartListener.onRotationStart();
                }
                if (rotating) {
                    angle += now - touchAngle;
                    touchAngle = now;
                    requestLayout();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (rotating) {
                    select(nearestToTop());
                } else {
                    tap(event.getX(), event.getY());
                }
                return true;
        }
        return false;
    }

    private int nearestToTop() {
        int count = getChildCount();
        int best = 0;
        double bestDistance = 360;
        for (int i = 0; i < count; i++) {
            double a = ((angle + 360.0 * i / count - 270) % 360 + 360) % 360;
            double distance = Math.min(a, 360 - a);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private void tap(float x, float y) {
        double dx = x - getWidth() / 2, dy = y - getHeight() / 2;
        if (Math.sqrt(dx * dx + dy * dy) < Math.min(getWidth(), getHeight()) / 4) {
            if (centerClickListener != null) centerClickListener.onCenterClick();
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                if (rotationStartListener != null) rotationStartListener.onRotationStart();
                select(i);
                if (itemClickListener != null) itemClickListener.onItemClick(child, nameOf(child));
                return;
            }
        }
    }

    /** Turns the circle so that the child at position is at the top, and reports it. */
    private void select(int position) {
        // This stub sets the new angle in one step, with no animation or fling, unlike the
        // library's CircleLayout, which turns the chosen child to the top over time.
        angle = 270 - 360.0 * position / getChildCount();
        selected = position;
        requestLayout();
        View child = getChildAt(position);
        if (itemSelectedListener != null) itemSelectedListener.onItemSelected(child, nameOf(child));
        if (rotationFinishedListener != null) rotationFinishedListener.onRotationFinished(child, nameOf(child), position);
    }

    private String nameOf(View child) {
        return child instanceof CircleImageView ? ((CircleImageView) child).getName() : null;
    }
}
