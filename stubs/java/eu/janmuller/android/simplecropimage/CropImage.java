/*
 * Stand-in for eu.janmuller.android.simplecropimage.CropImage (the simple-crop-image library's
 * crop activity; not served by any registry). Only the members RegisterActivity and
 * UpdateProfileActivity use: the four extra names, and the activity itself.
 * No interactive UI: onCreate decodes the image at IMAGE_PATH, cuts the largest centred
 * rectangle of aspect ASPECT_X:ASPECT_Y out of it, writes it back to the same path as JPEG,
 * and finishes with RESULT_OK and the path under "image-path" (RESULT_CANCELED on failure).
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity {

    public static final String IMAGE_PATH = "image-path";
    public static final String SCALE = "scale";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";

    private static final String TAG = "CropImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String path = in != null ? in.getStringExtra(IMAGE_PATH) : null;
        int aspectX = in != null ? in.getIntExtra(ASPECT_X, 0) : 0;
        int aspectY = in != null ? in.getIntExtra(ASPECT_Y, 0) : 0;
        if (path != null && crop(path, aspectX, aspectY)) {
            setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static boolean crop(String path, int aspectX, int aspectY) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            Log.w(TAG, "cannot decode " + path);
            return false;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int cw = w;
        int ch = h;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) {
                cw = (int) ((long) h * aspectX / aspectY);   // too wide: trim the sides
            } else {
                ch = (int) ((long) w * aspectY / aspectX);   // too tall: trim top and bottom
            }
        }
        cw = Math.max(1, cw);
        ch = Math.max(1, ch);
        Bitmap cropped = Bitmap.createBitmap(source, (w - cw) / 2, (h - ch) / 2, cw, ch);
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            boolean written = cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            out = null;
            return written;
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + path, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (cropped != source) {
                cropped.recycle();
            }
            source.recycle();
        }
    }
}
