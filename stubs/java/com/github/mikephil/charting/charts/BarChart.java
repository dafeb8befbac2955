// Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting, v2 API, not served by Maven
// Central). A plain view that draws the bars of the data it is given, with value texts, x labels,
// a description and a legend; only the members the app calls, under the names it calls them by
// (a(int) is animateY, t() is clear). It does not zoom.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {

    private static final int[] COLORS = {Color.rgb(26, 82, 118), Color.rgb(230, 126, 34), Color.rgb(39, 174, 96)};

    private final YAxis axisLeft = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private BarData data;
    private String description = "";
    private int maxVisibleValueCount = 100;
    private boolean drawBarShadow, drawGridBackground = true;
    private long animationStart, animationMillis;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    /** Value texts are drawn only while the chart has at most this many bars. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
        invalidate();
    }

    /** The stand-in does not zoom. */
    public void setPinchZoom(boolean enabled) {
    }

    /** A grey full-height bar behind each bar. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
        invalidate();
    }

    /** A light grey fill behind the bars. */
    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    /** animateY: the bars grow from the axis over the given milliseconds. */
    public void a(int millis) {
        animationStart = SystemClock.uptimeMillis();
        animationMillis = millis;
        invalidate();
    }

    /** clear: drops the data. */
    public void t() {
        data = null;
        invalidate();
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = 8 * density;
        float textSize = 10 * density;
        float left = pad, top = pad, right = getWidth() - pad;
        float bottom = getHeight() - pad - 3 * textSize;
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }
        paint.setColor(Color.GRAY);
        paint.setTextSize(textSize);
        if (axisLeft.drawGridLines) {
            for (int i = 1; i <= 4; i++) {
                float y = bottom - (bottom - top) * i / 4;
                canvas.drawLine(left, y, right, y, paint);
            }
        }
        canvas.drawLine(left, bottom, right, bottom, paint);
        if (description != null && description.length() > 0) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, right, getHeight() - pad, paint);
        }
        if (data == null || data.xVals.size() == 0) {
            return;
        }
        float max = 0;
        int bars = 0;
        for (BarDataSet set : data.dataSets) {
            for (BarEntry entry : set.entries) {
                max = Math.max(max, entry.value);
                bars++;
            }
        }
        if (max == 0) {
            max = 1;
        }
        float phase = 1f;
        if (animationMillis > 0) {
            phase = Math.min(1f, (SystemClock.uptimeMillis() - animationStart) / (float) animationMillis);
            if (phase < 1f) {
                postInvalidateOnAnimation();
            }
        }
        int groups = data.dataSets.size();
        float slot = (right - left) / data.xVals.size();
        for (int s = 0; s < groups; s++) {
            BarDataSet set = data.dataSets.get(s);
            float space = slot * set.barSpacePercent / 100f;
            float width = (slot - space) / groups;
            for (BarEntry entry : set.entries) {
                float x = left + entry.xIndex * slot + space / 2 + s * width;
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(x, top, x + width, bottom, paint);
                }
                float y = bottom - (bottom - top) * entry.value / max * phase;
                paint.setColor(COLORS[s % COLORS.length]);
                canvas.drawRect(x, y, x + width, bottom, paint);
                if (bars <= maxVisibleValueCount) {
                    paint.setColor(Color.DKGRAY);
                    paint.setTextSize(set.valueTextSize * density);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(String.valueOf(entry.value), x + width / 2, y - 2 * density, paint);
                }
            }
        }
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        float charWidth = paint.measureText("0");
        float lastEnd = -Float.MAX_VALUE;
        for (int i = 0; i < data.xVals.size(); i++) {
            String label = data.xVals.get(i);
            float centre = left + (i + 0.5f) * slot;
            float half = paint.measureText(label) / 2;
            if (xAxis.drawGridLines && i > 0) {
                canvas.drawLine(left + i * slot, top, left + i * slot, bottom, paint);
            }
            if (centre - half >= lastEnd + xAxis.spaceBetweenLabels * charWidth) {
                canvas.drawText(label, centre, bottom + textSize + 2 * density, paint);
                lastEnd = centre + half;
            }
        }
        if (legend.enabled) {
            paint.setTextAlign(Paint.Align.LEFT);
            float y = getHeight() - pad;
            for (int s = 0; s < groups; s++) {
                paint.setColor(COLORS[s % COLORS.length]);
                canvas.drawRect(left, y - textSize, left + textSize, y, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(data.dataSets.get(s).label, left + textSize * 1.5f, y, paint);
                left += textSize * 2 + paint.measureText(data.dataSets.get(s).label);
            }
        }
    }
}
