/*
 * Shows the venue hall layout images as full-width, swipeable pages. onCreateView reads the stored
 * conference-location JSON array and collects every string from each entry's "layouts" array into
 * imageUrls, keeping their order. It then hands that list to ViewPagerAdapter. For each page, the
 * adapter creates a TouchImageView, loads the image through the ImageLoader singleton via
 * loadImage, and also wires up the ProgressPageIndicator and the pager's touch listener. The
 * options menu shows the notification item and hides search.
 */
package com.rallelin.iirsi.Location;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cepheuen.progresspageindicator.ProgressPageIndicator;
import com.example.user.customwidgets.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.UserDataPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HallLayoutFragment extends Fragment {



    private ViewPager viewPager;
    /**
     * Relative image paths, one per page. The adapter gets this same list as urls, and
     * instantiateItem reads this field directly.
     */
    private ArrayList<String> imageUrls;
    private DisplayImageOptions displayOptions;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null if the host activity's menu lacks these ids, so both items must be
        // in the menu the activity inflates.
        MenuItem menuItemNotification = menu.findItem(R.id.itemNotification);
        menuItemNotification.setVisible(true);

        MenuItem menuItemSearch = menu.findItem(R.id.itemSearch);
        menuItemSearch.setVisible(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating through a PollsTheme wrapper makes the layout resolve that theme's attributes
        // instead of the activity's theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.PollsTheme);
        inflater = inflater.cloneInContext(contextThemeWrapper);
        View rootView = inflater.inflate(R.layout.hall_layout, container, false);

        // Without this call the fragment never receives onCreateOptionsMenu.
        setHasOptionsMenu(true);

        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.app_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);


        imageUrls = new ArrayList<String>();
        // A null result leaves the list empty, so the pager gets zero pages.
        String data = UserDataPreferences.getConferenceLocation(getActivity());
        if(data!=null){
            try {
                JSONArray root = new JSONArray(data);
                if(root.length()>0){
                    for (int i = 0; i < root.length(); i++) {
                        // optJSONArray yields null when the key is missing or is not an array, so
                        // such entries add nothing. For example,
                        // [{"layouts":["/a.png","/b.png"]},{"name":"x"},{"layouts":["/c.png"]}]
                        // gives three pages: a, b, c.
                        JSONArray layouts = root.getJSONObject(i).optJSONArray("layouts");
                        if(layouts!=null){
                            for (int j = 0; j < layouts.length(); j++) {
                                Log.d("Image",layouts.getString(j));
                                imageUrls.add(layouts.getString(j));
                            }

                        }

                    }
                }
            } catch (JSONException e) {
                // A parse error stops collection, but the paths already added are kept and still
                // shown.
                e.printStackTrace();
            }
        }

        setupViewPager(rootView);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return rootView;
    }



    private void setupViewPager(View view){
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(imageUrls, view);
        viewPager.setAdapter(viewPagerAdapter);
        // With a limit equal to the page count, every page stays alive once created, so swiping
        // never destroys one. ViewPager raises values below 1 to 1.
        viewPager.setOffscreenPageLimit(imageUrls.size());
    }
    /**
     * Prefixes the server base address to the relative path. An empty path skips loading, which
     * leaves the page blank. The options show nav_header_bg while loading, cache in memory and on
     * disk, and decode to RGB_565, which uses 2 bytes per pixel instead of 4.
     */
    private void loadImage(String url, ImageView imgView){
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.nav_header_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoader imageLoader;
        imageLoader = ImageLoader.getInstance();

        if(!url.equals("")){
            imageLoader.displayImage("https://api.conference-app.example:1344" + url, imgView, displayOptions);
        }

    }
    /**
     * Builds one zoomable image view per URL and uses the view itself as the page key.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        private View rootView;
        ArrayList<String> urls;
        ViewPagerAdapter(ArrayList<String> urls, View rootView){
            this.urls = urls;
            this.rootView = rootView;
        }

        @Override
        public float getPageWidth (int position)
        {
            // 1f makes each page take the full width of the pager.
            return (1f);
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the added view as its key object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final TouchImageView imageView = new TouchImageView(getActivity());

            imageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            if((imageUrls!=null)&&(imageUrls.size()>0)) {
                // The indicator and touch listener are re-applied each time a page is created. The
                // settings are the same each time, so the last one simply wins.
                ProgressPageIndicator indicator =(ProgressPageIndicator) rootView.findViewById(R.id.indicator);
                indicator.setViewPager(viewPager);
                indicator.setRadius(18);
                indicator.setDotGap(6);
                indicator.setStrokeColor(getResources().getColor(R.color.actionbar));
                indicator.setFillColor(getResources().getColor(R.color.actionbar));


                    viewPager.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                    // keep the parent from intercepting the pager's swipes
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Returning false leaves the event for the pager to handle as a swipe.
                    return false;
                    }
                    });
            }

            // Set the ImageView to the ViewPager
            loadImage(imageUrls.get(position), imageView);
            // Clamps the insert index to the current child count. For example, if position 3 is
            // created while the container holds 2 views, it is appended at index 2, because
            // addView throws for an index past the end.
            container.addView(imageView, (container.getChildCount() <= position)?container.getChildCount() : position);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Removes the view that instantiateItem returned for this page.
            container.removeView((ImageView) object);

        }
    }
}
