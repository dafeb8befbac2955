/*
 * Shows the conference events as one swipeable tab per event date, and keeps shared static tag
 * lists filled from the local event table. When the view is created it checks the event count. If
 * the table is empty, it sets the last-sync preference to 1 and starts a sync task instead of
 * building pages; otherwise setupPages builds the tabs and calls loadData. While resumed, a
 * receiver for "syncBroadcast" intents can re-create the view and reload tags, and onPause
 * unregisters it. A bottom bar opens MyAgenda, and its visibility follows the not-attending count.
 */
package com.rallelin.iirsi.eventiirsi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.GetLastSyncTask;
import com.rallelin.iirsi.ConferenceApplication;
import com.rallelin.iirsi.MyAgenda.MyAgenda;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.EventsDbAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

public class IirsiEventsHallsFragment extends Fragment implements View.OnClickListener {
    private TabLayout tabLayout;
    public ViewPager viewPager;
    public ViewPagerAdapter pagerAdapter;
    private TextView noResultText;
    /**
     * Static and shared by every instance and any other class that reads them; loadData clears all
     * three lists and then refills them.
     */
    public static ArrayList<String> sessionTags = new ArrayList<>();
    public static ArrayList<String> savedTags = new ArrayList<>();
    public static ArrayList<Integer> savedTagPositions = new ArrayList<>();
    private RelativeLayout bottomLayout;
    private BroadcastReceiver syncReceiver;
    private Tracker tracker;
    /**
     * Index of the day tab to open first, taken from the "selectedDay" argument; it stays 0 when
     * there are no arguments.
     */
    private int selectedDay = 0;

    public IirsiEventsHallsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_tab, container, false);
        initViews(view);
        tracker = ((ConferenceApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("My Agenda Screen");
        if (getArguments() != null)
            selectedDay = getArguments().getInt("selectedDay");
        Log.d("Agenda", "setPage:" + selectedDay);
        EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
        try {
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If open() throws, the exception is only printed and the count query still runs on the
        // adapter.
        int count = dbAdapter.getEventCount();
        dbAdapter.close();
        // An empty table means nothing to show yet, so no pages are built here; they are built on
        // a later pass through onCreateView, such as the one refresh() causes.
        if (count == 0) {
            UserDataPreferences.setLastSync(getActivity(), 1L);
            new GetLastSyncTask(getActivity(), true).execute();
        } else
            setupPages();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The host's menu must contain these three items, because findItem returns null for an
        // item that is not in the menu.
        menu.findItem(R.id.itemNotification).setVisible(false);
        menu.findItem(R.id.itemSearch).setVisible(false);
        menu.findItem(R.id.itemFilter).setVisible(false);
    }

    private void initViews(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.tabevent_viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabevent_tabs);
        // The child fragment manager makes the day pages belong to this fragment rather than to
        // the activity.
        pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        noResultText = (TextView) view.findViewById(R.id.txtNoResult);
        noResultText.setText("No events Found.\nTap here to retry");
        bottomLayout = (RelativeLayout) view.findViewById(R.id.relativelayoutBottom);
        // Both views route taps to onClick, which acts only on the bottom bar's id.
        bottomLayout.setOnClickListener(this);
        noResultText.setOnClickListener(this);
    }

    /**
     * Detaching and re-attaching in one transaction destroys and rebuilds the view, so
     * onCreateView runs again and re-checks the event count and pages.
     */
    public void refresh() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.detach(this).attach(this).commit();
    }

    public void setupPages() {
        EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
        try {
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<Long> eventDates = dbAdapter.getEventDates();
        dbAdapter.close();
        // Tags are loaded and data listeners are notified before the pager gets its adapter.
        loadData();
        if (eventDates.size() > 0) {
            noResultText.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            // A limit equal to the number of days keeps every day page alive, so switching days
            // does not re-create them.
            viewPager.setOffscreenPageLimit(eventDates.size());
            for (int i = 0; i < eventDates.size(); i++) {
                // Html.fromHtml drops the font tags and turns <br> into a line break, so for i = 1
                // the tab reads " Day 2 " with the formatted date on the next line.
                String txt = "<font size='1'> Day " + (i + 1) + " </font> <br> <font size='5'> " + AppConstant.formatDate(eventDates.get(i)) + " </font>";
                // getCount returns the number of titles, so the pager shows exactly one page per
                // date added here.
                pagerAdapter.addTitle(Html.fromHtml(txt).toString());
            }
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            Log.d("Agenda", "setPage:" + selectedDay);
            // ViewPager clamps an index outside the page range, so a too-large selectedDay opens
            // the last day.
            viewPager.setCurrentItem(selectedDay);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // Keeps the pager in step when a tab is tapped.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        } else {
            // With no dates, the "No events Found" text replaces the pager.
            noResultText.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
        }
    }

    private void loadData() {
        EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
        try {
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop body
        // never runs.
        Cursor cursor = dbAdapter.getAllEventsOrderedByAddress();
        cursor.moveToFirst();
        sessionTags.clear();
        savedTags.clear();
        savedTagPositions.clear();
        while (!cursor.isAfterLast()) {
            try {
                // Column 13 holds a JSON array of tag strings. A null value is skipped, and
                // malformed JSON is caught per row, so one bad row loses only its own tags.
                if (cursor.getString(13) != null) {
                    String tagData = cursor.getString(13);
                    if (tagData != null) {
                        JSONArray jsonArray = new JSONArray(tagData);
                        if (jsonArray != null) {
                            for (int k = 0; k < jsonArray.length(); k++) {
                                String tag = jsonArray.getString(k);
                                // Empty tags are skipped, so "" never appears in sessionTags.
                                if (!tag.equals("")) {
                                    sessionTags.add(tag);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        // The round trip through the HashSet removes duplicates, and the sort then puts them in
        // natural String order; for example ["b","a","b"] becomes ["a","b"].
        HashSet<String> hs = new HashSet<>();
        hs.addAll(sessionTags);
        sessionTags.clear();
        sessionTags.addAll(hs);
        Collections.sort(sessionTags);
        dbAdapter.close();
        // Each listener is called inside its own try, so one failing listener does not stop the
        // ones after it.
        for (int i = 0; i < AppConstant.dataListeners.size(); i++) {
            try {
                AppConstant.dataListeners.get(i).onDataChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The saved tag names and positions come from preferences and are added after the clear
        // above, so repeated calls do not pile up entries.
        savedTags.addAll(UserDataPreferences.getTagNames(getActivity()));
        savedTagPositions.addAll(UserDataPreferences.getTagPositions(getActivity()));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.relativelayoutBottom) {
            Intent intent = new Intent(getActivity(), MyAgenda.class);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
        }
    }

    public void updateBottomVisibility() {
        EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
        try {
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The bar shows only when at least one event counts as not attending.
        if (dbAdapter.getNotAttendingCount() > 0) {
            Log.d("Agenda", "visible");
            bottomLayout.setVisibility(View.VISIBLE);
        }
        else {
            Log.d("Agenda", "Gone");
            bottomLayout.setVisibility(View.GONE);
        }
        dbAdapter.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; a new receiver is created on each resume.
        getActivity().unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check skips the update when the views have not been bound yet.
        if (bottomLayout != null)
            updateBottomVisibility();
        IntentFilter filter = new IntentFilter("syncBroadcast");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // The view is refreshed only until the first-agenda flag is marked, so later
                // broadcasts skip refresh().
                if(!UserDataPreferences.isFirstAgenda(c)){
                    refresh();
                    UserDataPreferences.markAgendaFirstTimeShown(c);
                }
                // Tags are reloaded only while the saved tag list is empty.
                if (savedTags != null && savedTags.size() == 0) {
                    loadData();
                }
            }
        };
        getActivity().registerReceiver(syncReceiver, filter);
    }

    /**
     * Holds the tab titles; getItem makes each page on demand.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<String> titles = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a new day fragment whose "fragmentNo" argument is its tab position,
            // starting at 0.
            IirsiEventDayHallFragment fragment = new IirsiEventDayHallFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("fragmentNo", position);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        public void addTitle(String title) {
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}
