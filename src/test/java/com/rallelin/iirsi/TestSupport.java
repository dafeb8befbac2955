/*
 * Shared Robolectric helpers. waitUntil polls a condition while draining the main looper, so
 * results that background threads post back to the main thread get delivered between checks. show
 * renders an activity's window at a fixed size to a PNG and prints every visible text or hint for
 * a person reading the test log.
 */
package com.rallelin.iirsi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Helpers the tests share: waiting for the app's background work, and showing a screen to a person. */
public class TestSupport {

    /** Runs the main looper until the condition holds, while AsyncTasks work on their own threads. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds of wall-clock time, because the background work runs on real
        // threads.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs every task already posted to the main thread, such as completion
            // callbacks, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // The condition is checked before the deadline, so one that becomes true on the last
            // pass still counts; otherwise the test fails with an AssertionError.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // The short sleep leaves the worker threads time between polls.
            Thread.sleep(20);
        }
    }

    /** Writes the activity's window to target/screens/NAME.png and prints the texts it shows. */
    public static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 480 by 800 pixels fixes the picture size whatever
        // size the window has, and draw() needs a laid-out tree.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs creates target/screens on first
        // use and does nothing when it already exists.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen " + name + " (" + file + "):" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not VISIBLE hides its whole subtree, so the walk returns here without
        // visiting its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText and Button extend TextView, so typed fields and buttons are listed as well.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, and "" + null becomes the string "null", which is
            // why that value is dropped below. For example, an empty field with no hint adds
            // nothing, while an empty field with the hint Mobile adds Mobile.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "" + text.getHint();
            if (!shown.isEmpty() && !shown.equals("null")) texts.append("\n  ").append(shown);
        }
        if (view instanceof ViewGroup) {
            // Children are visited in order, so texts are printed in the order of the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
