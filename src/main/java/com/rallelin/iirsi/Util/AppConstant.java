/*
 * Static helpers shared across screens, plus a few static fields that act as process-wide state.
 * The network check pairs with the alert helpers. The date helpers turn the server's ISO-8601 UTC
 * strings into device-local display text through the private parseIsoDate. The intent helpers hand
 * numbers, addresses and links to other apps. expand and collapse animate a view's layout height,
 * and copyImageStream writes the image file the profile screens read. The static lists and flags
 * last as long as the process, so anything put in them stays until a caller removes or resets it.
 */
package com.rallelin.iirsi.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.example.user.customwidgets.TypefaceSpan;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Events.EventDayFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppConstant {

    // Corner radius in pixels for rounded profile images.
    public static final int smallSpacing = 10;

    // Height in dp of one row of the group grid.
    public static final int defaultSpacing = 50;

    // Result code for a screen closed without a fragment position.
    public static final int unsetValue = -1;

    // While set, EventDayFragment skips its automatic load in onCreateView.
    public static boolean flagTwo;

    public static boolean flagOne, flagThree;

    // The day pages of the events pager, refreshed after an attend change.
    public static ArrayList<EventDayFragment> eventDayFragments = new ArrayList<>();

    public interface DataListener {
        void onDataChanged();
    }

    /**
     * A static list, so a registered listener is held for the life of the process until a caller
     * removes it; adding the same listener twice keeps both entries.
     */
    public static ArrayList<DataListener> dataListeners = new ArrayList<>();

    /**
     * getActiveNetworkInfo returns null when there is no default network, so the null check makes
     * that case false; true means a connected network exists, not that the server answers.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Both error dialogs go through showAlert with fixed text, so they look and close the same
     * way.
     */
    public static void showNoInternetDialog(Context context) {
        showAlert(context, "No Internet", "No internet connection.\nPlease check your network and try again.");
    }

    public static void showServerError(Context context) {
        showAlert(context, "Error", "Unable to connect server.\nPlease try again.");
    }

    /**
     * The OK button only dismisses the dialog; AlertDialog needs a context that can show a window,
     * normally an Activity.
     */
    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * With setCancelable(false), back and outside taps do not close the dialog, so closing it by
     * either button runs that button's callback. Each button dismisses the dialog before calling
     * back.
     */
    public static void showConfirmDialog(Context context, String message, final TwoBtnClick callback) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onPositiveClick();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onNegativeClick();
                    }
                })
                .show();
    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    // Title text in the bold font from assets/fonts.
    public static SpannableString boldText(String text, Context context) {
        SpannableString title = new SpannableString(text);
        // The span runs from 0 to the full length, so the whole string takes the font; an empty
        // string gives an empty span.
        title.setSpan(new TypefaceSpan(context, "bold"), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }

    // Called before setContentView.
    public static void clearActivityState(Activity activity) {
        // Despite its name, the only thing this does is lock the activity to portrait.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Called after setContentView; colours the status bar from colorPrimaryDark on Lollipop and up.
    public static void setTransparentStatusBar(Activity activity) {
        if (isLollipopOrAbove()) {
            Window window = activity.getWindow();
            // The translucent flag is cleared because, while it is set, the window draws its own
            // translucent bar and ignores setStatusBarColor.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // setStatusBarColor only takes effect while the window draws the system bar
            // backgrounds itself.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            TypedValue value = new TypedValue();
            // With resolveRefs true, a colour reference is followed to its final value, so
            // value.data holds the colour itself.
            activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true);
            window.setStatusBarColor(value.data);
        }
    }

    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static int dpToPixels(int dp) {
        // Uses the system display density, not a context's. At density 2.0, 50 dp gives 100 px; at
        // 1.5, 10 dp gives 15 px, with Math.round taking fractions to the nearest pixel.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int height = 0;
        // getIdentifier returns 0 when the platform has no such dimension, so the height stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits, so screens of size large and also xlarge count as
        // tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies its window token, so any view in the window with the keyboard
        // will do.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static long getCurrentMillis() {
        return System.currentTimeMillis();
    }

    // Day level, e.g. "15 Mar 2016"; callers compare these strings to find the same day.
    public static String formatDate(long millis) {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        // The device's locale and time zone are used, so the day shown depends on the device's
        // zone.
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(millis));
    }

    // e.g. "Tuesday, 15 March 2016"
    public static String formatLongDate(long millis) {
        return new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()).format(new Date(millis));
    }

    // e.g. "09:30 AM"
    public static String formatTime(long millis) {
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The server sends dates as ISO-8601 in UTC, e.g. "2016-03-15T04:00:00.000Z". Text that does
     * not parse gives "" from the format methods and 0 from parseDateToMillis.
     */
    public static String formatDateString(String isoDate) {
        try {
            return formatDate(parseIsoDate(isoDate).getTime());
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Example: "2016-03-15T04:00:00.000Z" is read as 04:00 UTC; on a device at UTC+5:30 this gives
     * "09:30 AM".
     */
    public static String formatTimeString(String isoDate) {
        try {
            return formatTime(parseIsoDate(isoDate).getTime());
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * 0 is the start of 1970, so a date that fails to parse makes minutesSinceDate count the
     * minutes since then.
     */
    public static long parseDateToMillis(String isoDate) {
        try {
            return parseIsoDate(isoDate).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static Date parseIsoDate(String isoDate) throws ParseException {
        // The 'Z' is quoted as literal text, not read as a zone, so the UTC zone must be set here.
        // Locale.US keeps the digits and separators fixed whatever the device's locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(isoDate);
        } catch (ParseException e) {
            // Text without milliseconds, such as "2016-03-15T04:00:00Z", fails the first pattern
            // and is tried again with this one.
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A second failure is thrown on to the public callers, which turn it into "" or 0.
            return format.parse(isoDate);
        }
    }

    public static long minutesSinceDate(String isoDate) {
        return minutesSinceMillis(parseDateToMillis(isoDate));
    }

    public static long minutesSinceMillis(long millis) {
        // Integer division truncates: 150000 ms ago gives 2 minutes. A time in the future gives a
        // negative count.
        return (getCurrentMillis() - millis) / 60000;
    }

    public static void dialNumber(Context context, String number) {
        // ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public static void sendEmail(Context context, String address) {
        // ACTION_SENDTO with a mailto: URI is matched only by apps that handle that scheme,
        // normally mail apps.
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    // A link without a scheme, e.g. "www.example.com", is opened as http.
    public static void openUrl(Context context, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openPlayStore(Context context) {
        try {
            // The market: scheme opens the store app. When no app handles it, startActivity throws
            // ActivityNotFoundException, and the store's web page is opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    public static void setLinkText(TextView textView, String text) {
        SpannableString content = new SpannableString(text);
        // A flags value of 0 is passed where Spanned flags are expected; the underline covers the
        // whole text.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textView.setText(content);
    }

    public static void expand(final View view) {
        // The view is measured at exactly the parent's current width and with unbounded height, to
        // learn its full content height before it is shown. The parent must be a View that has
        // been laid out, or the width is 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();
        // Starts at 1 px, so the view shows up collapsed when it is made visible.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // With a target of 200 px, the halfway frame sets 100 px. The last frame switches
                // to WRAP_CONTENT, so the view still resizes when its content changes after the
                // animation.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Both animations run for 300 ms.
        animation.setDuration(300);
        view.startAnimation(animation);
    }

    public static void collapse(final View view) {
        // Starts from the last measured height, so the view must have been laid out. With 200 px,
        // the frame at 0.25 sets 150 px.
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    // The last frame hides the view instead of setting height 0. The reduced
                    // layout height is left in place, which is why expand measures again before it
                    // grows the view.
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(300);
        view.startAnimation(animation);
    }

    // Returns 0 if the package cannot be found.
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Copies a picked image into profilePic.jpg, the file the profile screens crop: on external
     * storage when it is mounted, otherwise in getFilesDir().
     */
    public static void copyImageStream(Context context, InputStream in) throws IOException {
        File file;
        // The same file name that InternalStorageContentProvider serves, so a camera write through
        // the provider and a copied gallery pick land in the same internal file.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = new File(Environment.getExternalStorageDirectory(), "profilePic.jpg");
        } else {
            file = new File(context.getFilesDir(), "profilePic.jpg");
        }
        // FileOutputStream replaces any existing file of that name.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[1024];
            int count;
            // Copies 1 KB at a time until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed, including the caller's input stream, so the caller must not
            // read from it afterwards.
            out.close();
            in.close();
        }
    }
}
