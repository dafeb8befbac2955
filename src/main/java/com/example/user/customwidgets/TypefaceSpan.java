/*
 * A text span that measures and draws its text in a font loaded from the app's assets as
 * fonts/<baseName>.otf, with subpixel text positioning turned on. Loaded typefaces go into one
 * process-wide cache shared by every instance, so spans built with the same name reuse a single
 * Typeface.
 */
package com.example.user.customwidgets;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {
    /**
     * An <code>LruCache</code> for previously loaded typefaces.
     */
    private static LruCache<String, Typeface> fontCache = new LruCache<>(12);

    private Typeface typeface;

    /**
     * Load the {@link Typeface} and apply to a {@link Spannable}.
     */
    public TypefaceSpan(Context context, String baseName) {
         // A hit reuses the cached Typeface. The cache holds 12 names and evicts the least
         // recently used one first.
         typeface = fontCache.get(baseName);

        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext()
                    .getAssets(), String.format("fonts/%s.otf", baseName));

            // Cache the loaded Typeface
            fontCache.put(baseName, typeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);

        // The OR keeps the paint's existing flags and only adds subpixel positioning; measuring
        // and drawing set the same state, so measured widths match what is drawn.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);

        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
