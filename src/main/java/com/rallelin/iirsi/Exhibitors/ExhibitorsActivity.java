/*
 * Shows every exhibitor from the local database as one swipeable page, opening on the exhibitor
 * whose id arrived in the "position" intent extra. Each page can hold a nested image pager, with a
 * page indicator, built from the exhibitor's JSON array of relative image paths, which are
 * prefixed with the server base URL. It can also hold a website button and a contact button. The
 * contact button asks for confirmation, then runs SendMailTask, which posts the user and product
 * ids and reports the result in a toast. The database is opened, queried once and closed during
 * onCreate, so the adapters work only on the in-memory list.
 */
package com.rallelin.iirsi.Exhibitors;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cepheuen.progresspageindicator.ProgressPageIndicator;
import com.coruscate.customwidgets.R;
import com.example.user.customwidgets.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.model.ExhibitorsData;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ExhibitorsActivity extends AppCompatActivity {
    /**
     * Id from the "position" extra, compared against each exhibitor's id to choose the first page.
     */
    String selectedId = "";
    Toolbar toolbar;
    DisplayImageOptions imageOptions;
    ViewPager exhibitionPager;
    CommonTables commonTables;
    View statusBarHolder;
    /**
     * True only on API 21 and above, where the content is drawn behind the status bar.
     */
    boolean statusBarTranslucent = false;
    int statusBarHeight;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstant.clearActivityState(this);

        // Laying the content out fullscreen and stable lets it extend under a translucent status
        // bar. The flag set here decides below whether the placeholder view is kept.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(getResources().getColor(R.color.black_trans80));
            statusBarHeight = AppConstant.getStatusBarHeight(ExhibitorsActivity.this);
            statusBarTranslucent = true;
        }

        setContentView(com.rallelin.asicon2016.R.layout.activity_exhibitor);
        toolbar = (Toolbar) findViewById(com.rallelin.asicon2016.R.id.toolbar_transparent);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        statusBarHolder = findViewById(com.rallelin.asicon2016.R.id.test_statusbar_holder);
        // On older versions the content does not extend under the status bar, so the placeholder
        // view is removed from layout.
        if(!statusBarTranslucent)
            statusBarHolder.setVisibility(View.GONE);

        // Images are cached on disk but not in memory. RGB_565 stores 2 bytes per pixel instead of
        // 4, halving bitmap memory for these full-width pictures.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageOnLoading(com.rallelin.asicon2016.R.drawable.nav_header_bg)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        selectedId=getIntent().getStringExtra("position");
        Log.d("put", selectedId);
        commonTables = new CommonTables(ExhibitorsActivity.this);

        try
        {
            // An SQLException is only logged, and the query below still runs.
            commonTables.open();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        ArrayList<ExhibitorsData> exhibitions = new ArrayList<>();
        // The rows are copied into a local list before the database is closed, so the adapter
        // never touches the open database.
        exhibitions.addAll(commonTables.queryExhibitors());
        commonTables.close();

        exhibitionPager = (ViewPager) findViewById(com.rallelin.asicon2016.R.id.exhibitionPager);
        ExhibitorViewPagerAdapter adapter = new ExhibitorViewPagerAdapter(exhibitions);
        exhibitionPager.setAdapter(adapter);

        // Keeps every exhibitor page alive on each side of the current one. For example, 15
        // exhibitors means up to 15 neighbours stay built. ViewPager raises a limit below 1, such
        // as for an empty list, to its default of 1.
        exhibitionPager.setOffscreenPageLimit(exhibitions.size());
        // Open on the page of the exhibitor that was selected, first page if none matches
        int exhibitorPos=0;
        for (int j=0;j<exhibitions.size();j++)
        {
            try
            {
                // An exhibitor whose id is null or fails to compare throws here. The exception is
                // logged and that entry is skipped.
                String currentId = exhibitions.get(j).getId().toString();

                if(selectedId.equals(currentId))
                {
                    exhibitorPos=j;
                    break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Stays 0 when no id matches, so the first page is shown.
        exhibitionPager.setCurrentItem(exhibitorPos);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(exhibitionPager != null)
            exhibitionPager.clearOnPageChangeListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The toolbar up arrow closes this screen rather than navigating to a parent.
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;

        // Back closes the screen. Every other key returns false without calling super, so the
        // default key handling never sees it.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            finish();
            handled=true;
        }

        return handled;
    }

    /**
     * Returns null for an empty string. Otherwise it returns a list of the array's strings, for
     * example ["/a.jpg","/b.jpg"] for that JSON text. On malformed JSON it returns whatever was
     * added before the error, possibly an empty list, so callers check both null and size.
     */
    private ArrayList<String> parseImageUrls(String urls)
    {
        ArrayList<String> imageUrls = null;
        if(!urls.equals(""))
        {
            imageUrls = new ArrayList<>();
            try
            {
                JSONArray jsonArray = new JSONArray(urls);
                for(int i=0; i<jsonArray.length(); i++)
                    imageUrls.add(jsonArray.getString(i));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return imageUrls;
    }

    private void showContactDialog(final String productId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ExhibitorsActivity.this);
        // The "Yes" choice sends the request only when a network is available and otherwise shows
        // the no-internet dialog. "No" just closes the dialog.
        builder.setTitle("Send Mail")
                .setMessage("Exhibitor will contact you, sure to share your contact detail with exhibitor?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if(AppConstant.isNetworkConnected(ExhibitorsActivity.this))
                            new SendMailTask(productId).execute();
                        else
                            AppConstant.showNoInternetDialog(ExhibitorsActivity.this);

                        dialog.cancel();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        // Called on the built dialog, this overrides the builder's setCancelable(false), so Back
        // can still close it.
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Posts the user id and product id so the exhibitor receives the user's contact details. The
     * outcome is reported through the sent and statusCode fields to onPostExecute.
     */
    private class SendMailTask extends AsyncTask<Void, Void, Void>
    {
        boolean sent = false;
        int statusCode = 0;
        String productId, message;

        public SendMailTask(String productId)
        {
            this.productId = productId;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            JSONParser parser = new JSONParser(ExhibitorsActivity.this);
            String[] response=null;
            try
            {
                String data = new JSONStringer()
                        .object()
                        .key("user_id").value(UserDataPreferences.getUserId(ExhibitorsActivity.this))
                        .key("product_id").value(productId)
                        .endObject().toString();

                response = parser.post("https://api.conference.example:1344/exhibitor-contact/send-mail", data);
                // A parse failure here lands in the catch-all below and leaves statusCode at 0.
                statusCode = Integer.valueOf(response[0]);
                if(statusCode == 200)
                {
                    JSONObject object = new JSONObject(response[1]);
                    // A reply without "flag" counts as not sent.
                    sent = object.has("flag") ? object.getBoolean("flag") : false;
                    if(sent)
                        message = object.has("message") ? object.getString("message") : "";
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            try
            {
                // Only a 200 reply with a true flag shows success. Any exception or other status
                // leaves sent false and shows the error toast.
                if(statusCode == 200 && sent)
                    AppConstant.showLongToast(ExhibitorsActivity.this, "Your contact details are successfully sent.");
                else
                    AppConstant.showLongToast(ExhibitorsActivity.this, "An error occured .Please try again");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pages through one exhibitor's images. Each page is a zoomable TouchImageView that shows the
     * placeholder until ImageLoader fetches the server base URL plus the relative path.
     */
    public class ImageAdapter extends PagerAdapter
    {
        private ArrayList<String> imageUrls;

        ImageAdapter(ArrayList<String> imageUrls)
        {
            this.imageUrls = imageUrls;
        }

        @Override
        public float getPageWidth(int position)
        {
            return 1f;
        }

        @Override
        public int getCount()
        {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            // Each page's key object is the view itself, as returned by instantiateItem.
            return arg0 == ((ImageView) arg1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            TouchImageView imageView = new TouchImageView(ExhibitorsActivity.this);
            imageView.setImageResource(com.rallelin.asicon2016.R.drawable.nav_header_bg);

            ImageLoader.getInstance().displayImage("https://api.conference.example:1344" + imageUrls.get(position), imageView, imageOptions);

            // Clamps the insert index to the current child count. For example, with 2 children,
            // position 4 inserts at 2 (appends) and position 1 inserts at 1.
            int index = container.getChildCount() <= position ? container.getChildCount() : position;
            container.addView(imageView, index);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((ImageView) object);
        }
    }

    /**
     * Builds one page per exhibitor from the inflated detail layout. It fills in the name,
     * description, image pager and the website and contact buttons.
     */
    public class ExhibitorViewPagerAdapter extends PagerAdapter
    {
        ArrayList<ExhibitorsData> exhibitors;
        LayoutInflater inflater;
        /**
         * One params object is shared by every page. A width of match_parent with weight 1 lets a
         * lone visible button fill the row.
         */
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        /**
         * Overwritten on every instantiateItem call. Each page's ImageAdapter keeps its own
         * reference to the list it was given.
         */
        ArrayList<String> imageList;

        ExhibitorViewPagerAdapter(ArrayList<ExhibitorsData> exhibitors)
        {
            this.exhibitors = exhibitors;
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            buttonParams.weight = 1.0f;
        }

        @Override
        public float getPageWidth(int position)
        {
            return 1f;
        }

        @Override
        public int getCount()
        {
            return exhibitors.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            return arg0 == ((RelativeLayout) arg1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Inflating with a null parent drops the root's layout_ attributes. The container
            // supplies params when the view is added below.
            RelativeLayout layout = (RelativeLayout) inflater.inflate(com.rallelin.asicon2016.R.layout.exhibitor_activity_data, null);

            TextView nameText = (TextView) layout.findViewById(com.rallelin.asicon2016.R.id.txtExhibitorDetailItemName);
            TextView descText = (TextView) layout.findViewById(com.rallelin.asicon2016.R.id.txtExhibitorDetailItemDesc);
            final Button contactButton = (Button) layout.findViewById(com.rallelin.asicon2016.R.id.btnExhibitorDetailItemContact);
            Button urlButton = (Button) layout.findViewById(com.rallelin.asicon2016.R.id.btnExhibitorDetailItemUrl);

            imageList = parseImageUrls(exhibitors.get(position).getImages());


            // The image pager and indicator are wired only when at least one image path was
            // parsed. Otherwise they stay as inflated.
            if (imageList != null && imageList.size()>0)
            {
                ViewPager imagePager=(ViewPager) layout.findViewById(com.rallelin.asicon2016.R.id.exhibitionImgPager);
                imagePager.setAdapter(new ImageAdapter(imageList));
                ProgressPageIndicator indicator = (ProgressPageIndicator) layout.findViewById(com.rallelin.asicon2016.R.id.indicator);
                indicator.setViewPager(imagePager);
                indicator.setRadius(18);
                indicator.setDotGap(6);
                indicator.setFillColor(getResources().getColor(android.R.color.black));

                // Keep swipes on the image pager from moving the outer exhibitor pager
                imagePager.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });

            }



            nameText.setText(exhibitors.get(position).getName());

            // An empty description leaves the text view with its inflated visibility.
            if(!exhibitors.get(position).getDescription().equals(""))
            {
                descText.setVisibility(View.VISIBLE);
                descText.setText(exhibitors.get(position).getDescription());
            }

            final String url = exhibitors.get(position).getWebsite();
            final String contact = exhibitors.get(position).getProductId();

            // With both a website and a product id, both buttons appear with their layout params.
            // With only one, that button takes the shared weight-1 params to fill the row. With
            // neither, both stay as inflated.
            if(!url.equals("") && !contact.equals(""))
            {
                urlButton.setVisibility(View.VISIBLE);
                contactButton.setVisibility(View.VISIBLE);
            }
            else if(!url.equals(""))
            {
                urlButton.setVisibility(View.VISIBLE);
                urlButton.setLayoutParams(buttonParams);
            }
            else if(!contact.equals(""))
            {
                contactButton.setVisibility(View.VISIBLE);
                contactButton.setLayoutParams(buttonParams);
            }

            // Listeners are attached even to hidden buttons. The url and contact values are
            // captured per page.
            urlButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppConstant.openUrl(ExhibitorsActivity.this, url);
                }
            });

            contactButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Passes the product id, which SendMailTask sends to the server.
                    showContactDialog(contact);
                }
            });

            // Uses the same index clamping as the image adapter.
            int index = container.getChildCount() <= position ? container.getChildCount() : position;
            container.addView(layout, index);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((ImageView) object);
        }
    }
}
