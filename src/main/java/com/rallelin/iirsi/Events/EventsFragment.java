/*
 * Shows the conference events as one ViewPager page per event day, with one tab for each day, and
 * keeps tag lists that other classes can read. onCreateView starts a sync when the database holds
 * no events; otherwise it calls populateTabs, which reloads the tags through loadEventData before
 * building the tabs. A "syncBroadcast" receiver exists only between onResume and onPause, and it
 * can rebuild the whole view through refreshFragment. Each day page the adapter creates is
 * recorded in AppConstant.eventDayFragments, so loadEventData can later call prepareSearchView on
 * it.
 */
package com.rallelin.iirsi.Events;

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
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.GetLastSyncTask;
import com.rallelin.iirsi.ConferenceApplication;
import com.rallelin.iirsi.MyAgenda.MyAgenda;
import com.rallelin.iirsi.MyAgenda.SessionActivity;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.EventsDbAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

public class EventsFragment extends Fragment implements View.OnClickListener {

    /**
     * These three lists are static, so every instance shares one copy; loadEventData clears and
     * refills all three. sessionTags ends up sorted with no duplicates, and the two saved lists
     * come from UserDataPreferences.
     */
    public static ArrayList<String> sessionTags = new ArrayList<>();
    public static ArrayList<String> savedTags = new ArrayList<>();
    public static ArrayList<Integer> savedTagPositions = new ArrayList<>();
    public ViewPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Index of the tab whose date is today; it stays 0 when no date matches on the first build.
     */
    private int currentPage = 0;
    private TextView noResultText;
    private RelativeLayout bottomLayout;
    private Tracker tracker;
    private BroadcastReceiver syncReceiver;

    public EventsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views, then either starts a sync or builds the tabs. It then tries to open
        // SessionActivity for the "eventId" argument, which is dropped once used so a rebuilt view
        // does not open the session again.
        View view = inflater.inflate(R.layout.event_tab, container, false);
        initViews(view);
        tracker = ((ConferenceApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("My Agenda Screen");

        EventsDbAdapter adapter = new EventsDbAdapter(getActivity());
        try {
            adapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int eventCount = adapter.getEventCount();
        adapter.close();
        // With no stored events there is nothing to page through, so the sync task runs instead of
        // building tabs.
        if (eventCount == 0)
            new GetLastSyncTask(getActivity(), true).execute();
        else
            populateTabs();

        // getArguments() returns null when the fragment has no arguments, including after
        // setArguments(null) below. The resulting NullPointerException lands in the catch, so no
        // session is opened.
        try {
            Intent sessionIntent = new Intent(getActivity(), SessionActivity.class);
            sessionIntent.putExtra("eventId", getArguments().getString("eventId"));
            sessionIntent.putExtra("position", -1);
            sessionIntent.putExtra("fragPosition", -1);
            sessionIntent.putExtra("isMyAgenda", false);

            startActivity(sessionIntent);
            setArguments(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem notificationItem = menu.findItem(R.id.itemNotification);
        notificationItem.setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.itemSearch);
        searchItem.setVisible(false);
        MenuItem filterItem = menu.findItem(R.id.itemFilter);
        filterItem.setVisible(false);
    }

    private void initViews(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.tabevent_viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabevent_tabs);

        pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

        noResultText = (TextView) view.findViewById(R.id.txtNoResult);
        // The whole text view acts as the retry button; onClick starts a sync when it is tapped.
        noResultText.setText("No events Found.\nTap here to retry");

        bottomLayout = (RelativeLayout) view.findViewById(R.id.relativelayoutBottom);
        bottomLayout.setOnClickListener(this);

        noResultText.setOnClickListener(this);
    }

    public void refreshFragment() {
        // Detaching and then reattaching in one transaction recreates this fragment's view, so
        // onCreateView runs again and re-checks the event count.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    public void populateTabs() {
        EventsDbAdapter adapter = new EventsDbAdapter(getActivity());
        try {
            adapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<Long> eventDates = adapter.getEventDates();
        adapter.close();

        // The static tag lists are refilled before any new day page is created below.
        loadEventData();

        if (eventDates.size() > 0) {
            noResultText.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);

            // Keeps all day pages in memory instead of destroying those far from the current one.
            viewPager.setOffscreenPageLimit(eventDates.size());
            final String currentDate = AppConstant.formatDate(System.currentTimeMillis());

            for (int i = 0; i < eventDates.size(); i++) {
                // Example: for the second date (i = 1) the tab reads Day 2, with the formatted
                // date on the next line. toString drops the font sizes and keeps only the text and
                // the line break from <br>.
                String titleHtml = "<font size='1'> Day " + (i + 1) + " </font> <br> <font size='5'>" + " " + AppConstant.formatDate(eventDates.get(i)) + " " + "</font>";
                Spanned spanned = Html.fromHtml(titleHtml);

                pagerAdapter.addTitle(spanned.toString());
                // If today matches no date, currentPage keeps its earlier value; if several dates
                // format the same, the last one wins.
                if (currentDate.equals(AppConstant.formatDate(eventDates.get(i)))) {
                    currentPage = i;
                }
            }

            // getItem adds each page it creates to this static list. Clearing it before setAdapter
            // drops day fragments from an earlier build, after loadEventData above has already
            // called prepareSearchView on them.
            AppConstant.eventDayFragments.clear();

            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            viewPager.setCurrentItem(currentPage);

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

            // Selecting a tab moves the pager to the same index; the page listener above does
            // nothing.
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
            noResultText.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
        }
    }

    private void loadEventData() {
        EventsDbAdapter adapter = new EventsDbAdapter(getActivity());
        try {
            adapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Column 13 of each row is read as a JSON array of tag strings.
        Cursor cursorEvent = adapter.getAllEventsOrderedByAddress();
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop below does not
        // run.
        cursorEvent.moveToFirst();

        sessionTags.clear();
        savedTags.clear();
        savedTagPositions.clear();

        while (!cursorEvent.isAfterLast()) {
            // Each row has its own try, so a row whose tag text is not a valid JSON array is
            // logged and skipped while the remaining rows are still read.
            try {
                if (cursorEvent.getString(13) != null) {
                    String tagData = cursorEvent.getString(13);

                    if (tagData != null) {
                        JSONArray jArray = new JSONArray(tagData);

                        if (jArray != null) {
                            for (int i = 0; i < jArray.length(); i++) {
                                String tag = jArray.getString(i);
                                if (!tag.equals(""))
                                    sessionTags.add(tag);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            cursorEvent.moveToNext();
        }
        cursorEvent.close();

        // A HashSet removes the duplicates, and the sort then restores an order the set does not
        // keep. For rows tagged ["b","a"] and ["a",""], sessionTags ends as [a, b].
        HashSet<String> hs = new HashSet<>(sessionTags);
        sessionTags.clear();
        sessionTags.addAll(new ArrayList<>(hs));
        Collections.sort(sessionTags);
        adapter.close();

        // Each day page created so far rebuilds its search view from the new tags; if one page
        // throws, the others still run.
        for (int i = 0; i < AppConstant.eventDayFragments.size(); i++) {
            try {
                AppConstant.eventDayFragments.get(i).prepareSearchView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both saved lists were cleared at the top, so they now hold only what the preferences
        // return.
        savedTags.addAll(UserDataPreferences.getTagNames(getActivity()));
        savedTagPositions.addAll(UserDataPreferences.getTagPositions(getActivity()));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.relativelayoutBottom:
                Intent intentMyAgenda = new Intent(getActivity(), MyAgenda.class);
                getActivity().startActivity(intentMyAgenda);
                getActivity().overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
                break;
            case R.id.txtNoResult:
                // Retry: fetch the events again, as onCreateView does when none are stored.
                new GetLastSyncTask(getActivity(), true).execute();
                break;
        }
    }


    public void updateBottomBar() {
        EventsDbAdapter adapter = new EventsDbAdapter(getActivity());
        try {
            adapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The bar shows only while getNotAttendingCount is above zero; if open throws, the error
        // is only logged and the count is still read.
        int savedEventCount = adapter.getNotAttendingCount();

        if (savedEventCount > 0)
            bottomLayout.setVisibility(View.VISIBLE);
        else
            bottomLayout.setVisibility(View.GONE);
        adapter.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, which builds a new receiver each time, so the
        // receiver removed here is the one registered last.
        getActivity().unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // bottomLayout is set in initViews; until then the bar update is skipped.
        if (bottomLayout != null) {
            updateBottomBar();
        }

        IntentFilter intentFilter = new IntentFilter("syncBroadcast");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The view is rebuilt only when isFirstAgenda returns false for this context. The
                // tag reload below runs on every broadcast while no saved tags are loaded.
                if (!UserDataPreferences.isFirstAgenda(context)) {
                    refreshFragment();
                    UserDataPreferences.markAgendaFirstTimeShown(context);
                }
                // Reload tags for this fragment
                if (savedTags != null && savedTags.size() == 0)
                    loadEventData();
            }
        };
        getActivity().registerReceiver(syncReceiver, intentFilter);
    }

    /**
     * The page count equals the number of titles added with addTitle, so the pager has no pages
     * until populateTabs adds one title per event date.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<String> titles = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives its index as fragmentNo.
            Fragment fragment = new EventDayFragment();
            Bundle args = new Bundle();
            args.putInt("fragmentNo", position);
            fragment.setArguments(args);

            AppConstant.eventDayFragments.add(((EventDayFragment) fragment));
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
