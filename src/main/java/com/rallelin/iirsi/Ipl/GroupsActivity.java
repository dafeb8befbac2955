/*
 * Shows the locally stored groups as a grid of buttons and, for the selected group, pages through
 * its speakers; each page shows the speaker's numbered text and one rating bar per type-2 rating
 * parameter. Each rating pick is written to the database at once, and SaveIplRattings uploads the
 * stored ratings on submit, on back press, or when an "iplBroadcast" reports the feature inactive.
 * The fields selectedGrpId, groups and speakers are shared by loadGroups, the group button clicks
 * and the pager adapter, and setupViewPager must run after speakers change so the pager is rebuilt
 * from the new list. Receivers registered in onResume reload the groups on each broadcast, and an
 * empty group table starts a sync task instead.
 */
package com.rallelin.iirsi.Ipl;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.GetLastSyncTask;
import com.rallelin.iirsi.AsyncTask.SaveIplRattings;
import com.rallelin.iirsi.GCMIntentService;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONData;
import com.rallelin.iirsi.Util.PermissionUtil;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.IplDbAdapter;
import com.rallelin.iirsi.model.IplGrp;
import com.rallelin.iirsi.model.IplSpeaker;
import com.rallelin.iirsi.model.RatingParams;

import io.techery.properratingbar.ProperRatingBar;
import io.techery.properratingbar.RatingListener;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupsActivity extends AppCompatActivity {
    /**
     * Static and assigned in onCreate; onCreate and loadGroups always set its visibility opposite
     * to submitButton's.
     */
    public static TextView emptyText;
    TabLayout tabLayout;
    TextView grpNameText;
    TextView showRatingText;
    ViewPager viewPager;
    LayoutInflater inflater;
    RecyclerView grpNameRecycler;
    LinearLayout ratingLayout;
    RecyclerView.LayoutManager layoutManager;
    IplDbAdapter dbAdapter;
    /**
     * Id of the group whose speakers are paged; comes from the "grpId" extra, may be null, and is
     * then set by loadGroups to the first group or by a group button click.
     */
    String selectedGrpId;
    Button submitButton;
    RelativeLayout rootLayout;
    /**
     * Rebuilt by loadGroups from the database and read by ActiveGrpAdapter; each entry's selected
     * flag decides how its button is drawn.
     */
    public static ArrayList<IplGrp> groups;
    /**
     * Speakers of selectedGrpId; SpeakerViewPagerAdapter reads this field on every call, so
     * replacing it takes effect once setupViewPager builds a new adapter.
     */
    private ArrayList<IplSpeaker> speakers;
    private BroadcastReceiver iplReceiver, syncReceiver;
    private ImageView notificationErrorImage;

    @Override
    public void onPause() {
        super.onPause();
        // Both receivers are registered anew in every onResume, so each must be unregistered here
        // to keep registration and unregistration paired.
        unregisterReceiver(iplReceiver);
        unregisterReceiver(syncReceiver);
    }


    @Override
    public void onResume() {
        super.onResume();
        IntentFilter iFilter = new IntentFilter("iplBroadcast");
        iFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        iplReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only an explicit false "isIplActive" extra closes the screen: ratings are
                // uploaded, this activity finishes, and RateGrpActivity opens with the same flag.
                // A missing or true extra just reloads the groups.
                if (intent.hasExtra("isIplActive") && !intent.getBooleanExtra("isIplActive", false)) {
                    saveRatingsAndFinish();
                    Intent rateIntent= new Intent(GroupsActivity.this,RateGrpActivity.class);
                    rateIntent.putExtra("isIplActive",intent.getBooleanExtra("isIplActive", false));
                    startActivity(rateIntent);
                } else {
                    loadGroups();
                }
            }
        };
        registerReceiver(iplReceiver, iFilter);


        IntentFilter syncFilter = new IntentFilter("syncBroadcast");
        syncFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Exceptions from loadGroups are printed so that they do not escape onReceive.
                try {
                    loadGroups();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        registerReceiver(syncReceiver, syncFilter);
        // Re-checked on each resume, so the icon hides once the notification value has been
        // stored.
        showNotificationIcon();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstant.clearActivityState(this);
        setContentView(R.layout.activity_grp_detail);
        notificationErrorImage = (ImageView) findViewById(R.id.imgNotificationError);
        rootLayout = (RelativeLayout) findViewById(R.id.groupRootLayout);
        emptyText = (TextView) findViewById(R.id.txtNoResult);
        submitButton = (Button) findViewById(R.id.submitBtn);
        emptyText.setText("Currently no Data Available for you");
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        groups = new ArrayList<>();
        speakers = new ArrayList<>();
        dbAdapter = new IplDbAdapter(this);
        // Null when the caller passes no group; loadGroups then falls back to the first stored
        // group.
        selectedGrpId = getIntent().getStringExtra("grpId");
        try {
            // The database must be open before loadSpeakers and initViews query it; a failure here
            // is only printed.
            dbAdapter.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        emptyText.setText("Currently OPL is not Active.");
        // Initial visibility from the stored flag; loadGroups repeats the same check once the
        // views exist.
        if (!UserDataPreferences.isIplActive(this)) {
            GroupsActivity.emptyText.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
        }

        // Speakers must be loaded before initViews, because initViews calls setupViewPager, which
        // reads the speakers list.
        loadSpeakers(selectedGrpId);
        initViews();
    }

    private void initViews() {
        grpNameText = (TextView) findViewById(R.id.txtGrpName);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        ratingLayout = (LinearLayout) findViewById(R.id.grpRatingLayout);
        showRatingText = (TextView) findViewById(R.id.showGrpParam);
        grpNameRecycler = (RecyclerView) findViewById(R.id.grpNameRecycler);
        grpNameRecycler.setHasFixedSize(true);
        // Three grid columns on tablets, two otherwise.
        layoutManager = new GridLayoutManager(this, AppConstant.isTablet(this) ? 3 : 2);
        grpNameRecycler.setLayoutManager(layoutManager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        setupViewPager();
        grpNameText.setText(getIntent().getStringExtra("grpName"));
        // Toggles the activity-level rating panel and swaps the link text between "Rate Group" and
        // "Hide".
        showRatingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ratingLayout.getVisibility() == View.VISIBLE) {
                    ratingLayout.setVisibility(View.GONE);
                    showRatingText.setText("Rate Group");
                } else {
                    ratingLayout.setVisibility(View.VISIBLE);
                    showRatingText.setText("Hide");
                }
            }
        });
        loadGroups();
    }

    private void loadGroups() {
        if (UserDataPreferences.isIplActive(this)) {
            Cursor grpCursor = dbAdapter.getAllGroups();
            // The list is cleared only when the table has rows; with no rows the previous groups
            // stay and a sync is requested instead.
            if (grpCursor.getCount() > 0) {
                groups.clear();
                if (grpCursor.moveToFirst()) {
                    do {
                        // With a known selectedGrpId only the matching row is selected, e.g. rows
                        // g1, g2, g3 and id "g2" select only g2, and an id matching no row selects
                        // none. Without an id the first row is selected.
                        if (selectedGrpId != null) {
                            groups.add(new IplGrp(grpCursor.getString(0), grpCursor.getString(1), (grpCursor.getString(0).equals(selectedGrpId)) ? true : false));
                        } else {
                            if (grpCursor.isFirst()) {
                                groups.add(new IplGrp(grpCursor.getString(0), grpCursor.getString(1), true));
                            } else {
                                groups.add(new IplGrp(grpCursor.getString(0), grpCursor.getString(1), false));
                            }
                        }
                    } while (grpCursor.moveToNext());
                }
            } else {
                // The stored last-sync value is set before GetLastSyncTask starts.
                UserDataPreferences.setLastSync(this, 1);
                new GetLastSyncTask(this, true).execute();
            }
            grpCursor.close();
            ActiveGrpAdapter adapter = new ActiveGrpAdapter();
            grpNameRecycler.setAdapter(adapter);
            if (groups.size() > 0) {
                if (groups.size() != 1) {
                    // Height grows with the group count, using two groups per row, e.g. 5 groups
                    // give 5 / 2 + 1 = 3 rows of dpToPixels(defaultSpacing) each. A single group
                    // keeps the layout's own height.
                    int rows = (groups.size() / 2) + 1;
                    LinearLayout.LayoutParams layoutParams
                            = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.height = rows * AppConstant.dpToPixels(AppConstant.defaultSpacing);
                    grpNameRecycler.setLayoutParams(layoutParams);
                }
            }
            // Falls back to the first group so the pager has a group to show.
            if (selectedGrpId == null && groups.size() > 0) {
                selectedGrpId = groups.get(0).getId();
            }
            // Reloads speakers for the possibly new selection and rebuilds the pager from them.
            loadSpeakers(selectedGrpId);
            setupViewPager();
            // Runs whenever the feature is active, even when no groups were loaded.
            GroupsActivity.emptyText.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
        } else {
            GroupsActivity.emptyText.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
        }
    }

    private void loadSpeakers(String selectedGrpId) {
        speakers = dbAdapter.getSpeakers(selectedGrpId);
    }

    private void setupViewPager() {
        // A fresh adapter drops every page built for the previous speaker list. ViewPager raises
        // an offscreen limit below 1 to its default of 1, so neighbouring pages are still built.
        SpeakerViewPagerAdapter adapter = new SpeakerViewPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(0);
        // Tab titles come from getPageTitle, so each tab shows a speaker name.
        tabLayout.setupWithViewPager(viewPager);
    }


    public class SpeakerViewPagerAdapter extends PagerAdapter {
        /**
         * One listener shared by every rating bar on every page; the bar's tag tells it which
         * speaker and parameter were rated.
         */
        private RatingListener ratingListener = new RatingListener() {
            @Override
            public void onRatePicked(ProperRatingBar ratingBar) {
                // The tag is "speakerId,paramId,index,groupId" (see instantiateItem). None of these
                // values may contain a comma, or the fields shift.
                String[] tag = ratingBar.getTag().toString().split(",");
                // Stored under the speaker's own group id from the tag, with 0 as the last
                // argument.
                dbAdapter.saveSpeakerRating(tag[3], tag[0], tag[1], ratingBar.getRating(), 0);
                // Rating the last parameter row moves to the next page, e.g. with 3 parameters a
                // pick on index 2 gives 2 + 1 == 3 and advances.
                if ((Integer.parseInt(tag[2]) + 1) == ratingParams.size()) {
                    if (viewPager.getCurrentItem() != speakers.size()) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);

                    }
                }
            }
        };
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /**
         * Refilled by every instantiateItem call with the same type-2 parameters, so its size
         * matches every page's row count when the listener checks it.
         */
        ArrayList<RatingParams> ratingParams = new ArrayList<>();

        SpeakerViewPagerAdapter() {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return speakers.get(position).getName();
        }

        @Override
        public float getPageWidth(int position) {
            return 1f;
        }

        @Override
        public int getCount() {
            return speakers.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every existing page as stale on a data change, so pages are
            // rebuilt instead of reused.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflated without a parent and added to the container at the end; the view itself is
            // returned as the page key, which isViewFromObject compares by identity.
            NestedScrollView layout = (NestedScrollView) inflater.inflate(R.layout.grp_speaker_profile_view, null);
            TextView txtName = (TextView) layout.findViewById(R.id.txtSpeakerName);

            TextView txtContent = (TextView) layout.findViewById(R.id.txtSpeakerContent);
            LinearLayout ratingLayout = (LinearLayout) layout.findViewById(R.id.grpRatingLayout);
            TextView txtRating = (TextView) layout.findViewById(R.id.txtRatting);
            txtRating.setTextColor(Color.BLACK);
            txtRating.setText("Rate " + speakers.get(position).getName());
            txtName.setText(speakers.get(position).getName());
            try {
                // The speaker data holds a JSON object. Its sorted keys and values become
                // numbered paragraphs, e.g. {"1":"a","2":"b"} gives "1.   a\n\n2.   b". Text that
                // does not parse leaves the content view unchanged.
                JSONObject object = new JSONObject(speakers.get(position).getSpeakerData());

                ArrayList<String> keys = JSONData.getSortedKeys(object);
                // Stays null when the object has no keys, which leaves the content view empty.
                String content = null;
                for (int i = 0; i < keys.size(); i++) {
                    if (i == 0) {
                        content = (keys.get(i) + ".   " + object.getString(keys.get(i)));
                    } else {
                        content += ("\n\n" + keys.get(i) + ".   " + object.getString(keys.get(i)));
                    }
                }
                txtContent.setText(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ratingParams.clear();
            // Speakers are rated on type-2 parameters; RateGrpActivity rates groups on type-1
            // parameters.
            ratingParams.addAll(dbAdapter.getRatingParamsByType(2));
            if (ratingParams.size() > 0) {
                txtRating.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < ratingParams.size(); i++) {
                LinearLayout rattingParamLayout = (LinearLayout) GroupsActivity.this.inflater.inflate(R.layout.ratting_param_row, null);
                TextView txtParamName = (TextView) rattingParamLayout.findViewById(R.id.txtParamName);
                txtParamName.setTextColor(Color.BLACK);
                final ProperRatingBar singleRatingBar = (ProperRatingBar) rattingParamLayout.findViewById(R.id.rattingBar);
                // Tag order must match the split in ratingListener: speaker id, parameter id, row
                // index, group id.
                singleRatingBar.setTag(speakers.get(position).getSpeakerId() + "," + ratingParams.get(i).getParamId() + "," + i + "," + speakers.get(position).getGroupId());
                singleRatingBar.setListener(ratingListener);
                txtParamName.setText(ratingParams.get(i).getParamName());
                // Restores a stored rating, looked up by the selected group, the speaker id and
                // the parameter id. Column 4 holds the rating value.
                Cursor ratingCursor = dbAdapter.findSpeakerRating(selectedGrpId, speakers.get(position).getSpeakerId(), ratingParams.get(i).getParamId());
                if (ratingCursor.getCount() > 0) {
                    ratingCursor.moveToFirst();
                    singleRatingBar.setRating(ratingCursor.getInt(4));
                }
                ratingCursor.close();
                // Rows go into the page's own rating layout, not the activity-level panel held in
                // the ratingLayout field.
                ratingLayout.addView(rattingParamLayout);
            }
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }


    /**
     * Sends the stored ratings when a network connection is available.
     */
    public void submitRatting(View view) {
        // Nothing is sent while offline; the user gets the no-internet dialog instead.
        if (AppConstant.isNetworkConnected(this)) {
            SaveIplRattings saveIplRattings = new SaveIplRattings(this, true);
            saveIplRattings.execute();
        } else {
            AppConstant.showNoInternetDialog(this);
        }
    }

    public void saveRatingsAndFinish() {
        // The upload starts before finish(), and result code 1 is set for a caller that started
        // this activity for a result.
        SaveIplRattings saveIplRattings = new SaveIplRattings(this, true);
        saveIplRattings.execute();
        setResult(1);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button only finishes, without the upload that back press starts.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        // Back press uploads the stored ratings before closing.
        saveRatingsAndFinish();
    }


    private class ActiveGrpAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindGroupViewHolder((RecyclerViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGroupViewHolder(parent, viewType);
        }

        public RecyclerViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.grp_name_row, parent, false);
            return new RecyclerViewHolder(v);
        }

        public void bindGroupViewHolder(RecyclerViewHolder holder, final int position) {

            holder.groupButton.setText(groups.get(position).getName());
            // The selected group's button is drawn selected with black text, the rest with white.
            if (groups.get(position).isSelected()) {
                holder.groupButton.setSelected(true);
                holder.groupButton.setTextColor(Color.BLACK);
            } else {
                holder.groupButton.setSelected(false);
                holder.groupButton.setTextColor(Color.WHITE);
            }
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }


        class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            Button groupButton;

            public RecyclerViewHolder(final View itemView) {
                super(itemView);
                groupButton = (Button) itemView.findViewById(R.id.showGrpName);
                groupButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {

                // Exactly one group, the tapped position, ends up selected. selectedGrpId is
                // updated before setupViewPager because each page looks up saved ratings by it,
                // and notifyDataSetChanged redraws the button states.
                for (int i = 0; i < groups.size(); i++) {
                    if (i == getAdapterPosition()) {
                        groups.get(i).setSelected(true);
                    } else {
                        groups.get(i).setSelected(false);
                    }
                }
                loadSpeakers(groups.get(getAdapterPosition()).getId());
                selectedGrpId = groups.get(getAdapterPosition()).getId();
                setupViewPager();
                notifyDataSetChanged();
            }
        }

    }

    private void showNotificationIcon() {
        // When getEndArn returns an empty string, the error icon shows and a tap asks for the
        // phone-state permission before registering for notifications.
        if (UserDataPreferences.getEndArn(this).equals("")) {
            notificationErrorImage.setVisibility(View.VISIBLE);
            notificationErrorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPhoneStatePermission();
                }
            });
        } else {
            notificationErrorImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 5 is the one passed to requestPermissions in requestPhoneStatePermission;
        // other codes go to the superclass.
        if (requestCode == 5) {
            if (PermissionUtil.isAllGranted(grantResults)) {
                startGcmService();
            } else {
                AppConstant.showAlert(this, getString(R.string.app_name), "You will not be able to receive notification.");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void requestPhoneStatePermission() {
        // Runtime permissions exist only from Marshmallow on, so older versions start registration
        // at once.
        if (AppConstant.isMarshmallowOrAbove()) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // If the user declined before, an explanation dialog comes first and the request
                // is made from its OK button.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE)) {
                    new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.app_name))
                            .setMessage("Permission required to receive Notification.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    ActivityCompat.requestPermissions(GroupsActivity.this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 5);
                                    di.dismiss();
                                }
                            }).setCancelable(true)
                            .show();
                } else {
                    ActivityCompat.requestPermissions(GroupsActivity.this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 5);
                }
            } else {
                startGcmService();
            }

        } else {
            startGcmService();
        }
    }

    private void startGcmService() {
        // getRegistrationId runs on a background thread, away from the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                GCMIntentService gcmIntentService = new GCMIntentService(GroupsActivity.this);
                gcmIntentService.getRegistrationId();
                return null;
            }
        }.execute();
    }

}
