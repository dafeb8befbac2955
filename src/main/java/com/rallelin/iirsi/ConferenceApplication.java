package com.rallelin.iirsi;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * Configures the shared image loader once when the process starts.
 */
public class ConferenceApplication extends Application {

	public static Tracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		initImageLoader(getApplicationContext());
	}
	
	/**
	 * Synchronized lazy creation, so concurrent callers get a single Tracker. The field is static
	 * and shared by all instances.
	 */
	synchronized public Tracker getTracker() {
        if (tracker == null) {
        	tracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_GA_TRACKING_ID");
            tracker.enableExceptionReporting(true);
            tracker.enableAutoActivityTracking(true);
        }
        return tracker;
    }
	
	public static void initImageLoader(Context context) {
		// Loads run below normal thread priority. Disk cache file names are MD5 hashes, and the
		// disk cache is capped at 50 MB. The newest requests are served first (LIFO).
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory() //Do not store several copies of the image for each of its size in memory, and Load and display image with different size using the same image key
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
}
