package com.example.user.customwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress view: the done part of a grey disc is filled as a pie slice from twelve o'clock,
 * with the percentage or an image in the middle. Every setProgress tells the listener; reaching
 * the maximum (100) calls onProgressCompleted instead of onProgressChanged.
 */
public class ProgressPieView extends View {

    public interface OnProgressListener {
        void onProgressChanged(int progress, int max);

        void onProgressCompleted();
    }

    private static final int MAX = 100;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private boolean showText, showImage;
    private Drawable image;
    private OnProgressListener listener;

    public ProgressPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(Color.LTGRAY);
        progressPaint.setColor(Color.rgb(0x1A, 0x52, 0x76));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (listener != null) {
            if (progress == MAX) {
                listener.onProgressCompleted();
            } else {
                listener.onProgressChanged(progress, MAX);
            }
        }
        invalidate();
    }

    public boolean isTextShowing() {
        return showText;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        invalidate();
    }

    public boolean isImageShowing() {
        return showImage;
    }

    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
        invalidate();
    }

    public void setImageResource(int resId) {
        image = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        canvas.drawOval(bounds, backgroundPaint);
        canvas.drawArc(bounds, -90, 360f * progress / MAX, true, progressPaint);
        if (showText) {
            canvas.drawText(progress + "%", bounds.centerX(),
                    bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
        if (showImage && image != null) {
            int half = (int) (size / 4);
            image.setBounds((int) bounds.centerX() - half, (int) bounds.centerY() - half,
                    (int) bounds.centerX() + half, (int) bounds.centerY() + half);
            image.draw(canvas);
        }
    }
}
