// Stand-in for ProgressPageIndicator (com.cepheuen.progresspageindicator, not served by Maven
// Central). A row of dots, one per page of a ViewPager: the current page's dot filled, the others
// outlined. Only the members the app calls; radius and gap are in pixels.
package com.cepheuen.progresspageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ProgressPageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private float radius = 8, dotGap = 8;
    private int fillColor = Color.BLACK, strokeColor = Color.GRAY;

    private final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public ProgressPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        if (pager != null) {
            pager.removeOnPageChangeListener(pageListener);
        }
        pager = viewPager;
        pager.addOnPageChangeListener(pageListener);
        requestLayout();
        invalidate();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setDotGap(int dotGap) {
        this.dotGap = dotGap;
        requestLayout();
        invalidate();
    }

    public void setFillColor(int color) {
        fillColor = color;
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    private int pageCount() {
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        int width = (int) (count * 2 * radius + Math.max(0, count - 1) * dotGap) + getPaddingLeft() + getPaddingRight() + 2;
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom() + 2;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pageCount();
        float total = count * 2 * radius + Math.max(0, count - 1) * dotGap;
        float x = (getWidth() - total) / 2 + radius;
        float y = getHeight() / 2f;
        paint.setStrokeWidth(2);
        for (int i = 0; i < count; i++) {
            if (i == pager.getCurrentItem()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(strokeColor);
            }
            canvas.drawCircle(x, y, radius - 1, paint);
            x += 2 * radius + dotGap;
        }
    }
}
