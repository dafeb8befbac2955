/*
 * Shows the floor-plan images of one venue as swipeable, zoomable pages. onCreate reads the stored
 * conference locations as a JSON array, picks each location whose id equals the "address_id"
 * extra, and appends that location's "layouts" entries to imagePaths. ImageAdapter then builds one
 * TouchImageView per path and loads it through loadImage. When no path is found, the pager and
 * indicator are left unconfigured.
 */
package com.rallelin.iirsi.MyAgenda;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cepheuen.progresspageindicator.ProgressPageIndicator;
import com.example.user.customwidgets.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.UserDataPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloorPlan extends AppCompatActivity {

    ViewPager pager;
    JSONArray locations;
    String addressId;
    /**
     * Filled only in onCreate before the adapter is created; the adapter reads it for its count
     * and for each page.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstant.clearActivityState(this);
        setContentView(R.layout.activity_floorplan);

        addressId = getIntent().getStringExtra("address_id");

        try {
            locations = new JSONArray(UserDataPreferences.getConferenceLocation(this));
            if (locations != null) {
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject jsonObject = locations.getJSONObject(i);
                    // A missing extra makes addressId null, so this throws; the general catch
                    // below logs it and the list stays empty. If several locations share the id,
                    // all their layouts are appended in order. An exception partway keeps the
                    // paths already added.
                    if (addressId.equals(jsonObject.getString("id"))) {
                        JSONArray layouts = jsonObject.getJSONArray("layouts");
                        Log.d("Location Array", layouts.toString());
                        for (int j = 0; j < layouts.length(); j++) {
                            Log.d("Image", layouts.getString(j) + "");
                            imagePaths.add(layouts.getString(j) + "");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imagePaths.size() > 0) {
            pager = (ViewPager) findViewById(R.id.pagerFloorPlanImg);
            pager.setClipToPadding(false);
            pager.setPageMargin(10);
            ImageAdapter adapter = new ImageAdapter();
            pager.setAdapter(adapter);
            // Keeping every page alive off-screen means swiping back never rebuilds a page or
            // reloads its image.
            pager.setOffscreenPageLimit(imagePaths.size());
            pager.setCurrentItem(0);

            ProgressPageIndicator indicator = (ProgressPageIndicator) findViewById(R.id.floorPlanIndicator);
            indicator.setViewPager(pager);
            indicator.setRadius(18);
            indicator.setDotGap(6);
            indicator.setFillColor(getResources().getColor(android.R.color.black));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish() runs before the default handling, which still runs because the method always
        // falls through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadImage(String imageUrl, ImageView imageView) {
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.nav_header_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // No separator is added, so the path is joined to the base exactly as stored; the options
        // are rebuilt on each call.
        String url = "https://api.eventapp.example:1344";

        Log.d("ImageUrl", imageUrl);
        // The literal "false" leaves the page without an image.
        if (!imageUrl.equals("false")) {
            ImageLoader.getInstance().displayImage(url + imageUrl, imageView, imageOptions);
        }
    }

    public class ImageAdapter extends PagerAdapter {
        ImageAdapter() {
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes the full pager width.
            return 1f;
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            TouchImageView touchImageView = new TouchImageView(FloorPlan.this);
            touchImageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            loadImage(imagePaths.get(position), touchImageView);

            // Inserts at the page's position when enough children exist, otherwise appends; for
            // position 3 with two children, the view goes to index 2.
            container.addView(touchImageView, container.getChildCount() > position ? position
                    : container.getChildCount());
            return touchImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added, which is paired with it through
            // the key object.
            container.removeView((ImageView) object);
        }
    }
}
