/*
 * Builds the event list for one conference day, picked by the fragmentNo argument as an index into
 * the stored event dates, and lets the user filter it by title or tag. loadEvents reads the local
 * database through EventsDbAdapter, adding a header for each distinct start time followed by that
 * time's events. It fills two lists: eventItems, which EventDayAdapter shows by reference, and
 * allItems, the full set that search filters from. Every change to eventItems is followed by
 * refreshAdapter. Swipe-to-refresh starts a server sync, and AppConstant.flagTwo, shared with the
 * adapter, decides whether onCreateView loads at once.
 */
package com.rallelin.iirsi.Events;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.GetLastSyncTask;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.model.EventDataItems;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class EventDayFragment extends Fragment {
    RecyclerView recyclerView;
    ProgressBar progressBar;
    /**
     * Built on eventItems itself, so each clear or add on that list is what it shows after
     * refreshAdapter.
     */
    public EventDayAdapter adapter;
    TextView noResultText;
    public int fragmentNo;
    /**
     * eventItems is the visible subset and allItems the full day. Headers are created separately
     * for each list.
     */
    public ArrayList<EventDataItems> eventItems, allItems;
    CommonTables commonTables;
    Menu optionsMenu;
    SearchView searchView;
    SwipeRefreshLayout swipeRefresh;
    LinearLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.event_day, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        noResultText = (TextView) v.findViewById(R.id.txtNoResult);
        noResultText.setText("No Events For Today.");
        progressBar.setVisibility(View.GONE);
        noResultText.setVisibility(View.GONE);
        recyclerView = (RecyclerView) v.findViewById(R.id.recylerEvents);
        // The arguments must carry fragmentNo, which indexes the date list in loadEvents and is
        // passed to the adapter.
        fragmentNo = getArguments().getInt("fragmentNo");
        eventItems = new ArrayList<EventDataItems>();
        allItems = new ArrayList<EventDataItems>();
        commonTables = new CommonTables(getActivity());
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new EventDayAdapter(eventItems, getActivity(), fragmentNo);
        recyclerView.setAdapter(adapter);
        setHasOptionsMenu(true);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.item_swipe_container_list);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        // Swipe starts disabled, and the scroll listener below enables it once the list shows its
        // top.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh does nothing while any tag filter is saved in EventsFragment.
                if (EventsFragment.savedTags.size() == 0) {
                    swipeRefresh.setRefreshing(true);
                    if (AppConstant.isNetworkConnected(getActivity())) {
                        // The spinner stops as soon as execute returns, not when the sync
                        // finishes.
                        new GetLastSyncTask(getActivity(), true).execute();
                        AppConstant.flagTwo = true;
                        swipeRefresh.setRefreshing(false);
                    } else {
                        swipeRefresh.setRefreshing(false);
                        AppConstant.showNoInternetDialog(getActivity());
                    }
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With no children the top stays 0 and swipe is enabled. Once the first visible
                // child's top moves above the list edge, for example to -30, swipe turns off, so a
                // pull refreshes only at the top of the list.
                int firstChildTop = 0;
                if (EventDayFragment.this.recyclerView != null && EventDayFragment.this.recyclerView.getChildCount() != 0)
                    firstChildTop = EventDayFragment.this.recyclerView.getChildAt(0).getTop();
                swipeRefresh.setEnabled(firstChildTop >= 0 ? true : false);
            }
        });
        // Loads here only while flagTwo is false. onResume, which runs after onCreateView, reloads
        // in any case.
        if (!AppConstant.flagTwo)
            loadEvents(fragmentNo, "");
        return v;
    }

    /**
     * position selects the day from getEventDates. A position past the last date throws inside the
     * try, the catch logs it, and the cleared lists lead to the no-result text.
     */
    public void loadEvents(int position, String tags) {
        try {
            eventItems.clear();
            allItems.clear();
            EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
            try {
                dbAdapter.open();
            } catch (Exception e) {
                e.printStackTrace();
            }

            ArrayList<Long> dates = dbAdapter.getEventDates();
            ArrayList<Long> startTimes = new ArrayList<Long>();
            Cursor eventsCursor = dbAdapter.getEventStartTimesAndTags(dates.get(position));//get all start times for the date at this position
            eventsCursor.moveToFirst();
            while (!eventsCursor.isAfterLast()) {
                startTimes.add(eventsCursor.getLong(0));
                eventsCursor.moveToNext();
            }
            eventsCursor.close();
            // Duplicate start times collapse while keeping their first-seen order, so 900, 900,
            // 1000 becomes 900, 1000 and each time gets one header.
            if (startTimes.size() > 0) {
                LinkedHashSet<Long> hashSet = new LinkedHashSet<Long>(startTimes);
                startTimes.clear();
                startTimes.addAll(hashSet);
            }
            for (int i = 0; i < startTimes.size(); i++) {
                // Header items carry the start time in milliseconds as their title, which bindItem
                // parses back for display.
                eventItems.add(new EventDataItems(0, String.valueOf(startTimes.get(i))));
                allItems.add(new EventDataItems(0, String.valueOf(startTimes.get(i))));
                //get eventdetails for these start_times and add under each startTime
                Cursor cursor = dbAdapter.getEventsByStartTimeAndDate(startTimes.get(i), dates.get(position));
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Column positions must follow the query in getEventsByStartTimeAndDate.
                    // Column 12 is not read, and the role columns 15 to 19 are not read in setter
                    // order.
                    EventDataItems dataItems = new EventDataItems();
                    dataItems.setItemId(1);//1 means this is event
                    dataItems.setSessionTitle(cursor.getString(0));
                    dataItems.setEventId(cursor.getString(1));
                    dataItems.setTitle(cursor.getString(2));
                    dataItems.setAddress(cursor.getString(3));
                    dataItems.setDateMillis(cursor.getLong(4));
                    dataItems.setStartMillis(cursor.getLong(5));
                    dataItems.setEndMillis(cursor.getLong(6));
                    dataItems.setNewStartMillis(cursor.getLong(7));
                    dataItems.setNewEndMillis(cursor.getLong(8));
                    dataItems.setIsAttending(cursor.getInt(9));
                    dataItems.setIsCancelled(cursor.getInt(10));
                    dataItems.setBlockCount(cursor.getInt(11));
                    dataItems.setTags(cursor.getString(13));
                    dataItems.setHall(cursor.getString(14));
                    dataItems.setChairman(cursor.getString(17));
                    dataItems.setCoChairman(cursor.getString(18));
                    dataItems.setConvenor(cursor.getString(15));
                    dataItems.setCoConvenor(cursor.getString(16));
                    dataItems.setModerator(cursor.getString(19));
                    // isNoteDeleted sets isActive, which bindItem uses to show or hide the notes
                    // icon.
                    dataItems.setActive(dbAdapter.isNoteDeleted(cursor.getString(1)));
                    // The tags column, a JSON array of strings, is what matchesTags searches.
                    dataItems.setThumbUrl(cursor.getString(13));
                    // The same object goes into both lists, so isAttending or blockCount changes
                    // the adapter makes survive a search.
                    eventItems.add(dataItems);
                    allItems.add(dataItems);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            // If a call before close throws, the catch skips close, but refreshAdapter and the
            // visibility update still run with whatever was added.
            dbAdapter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshAdapter();
        if (eventItems.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the database on every resume, replacing any filtered view with the full
        // day, while the search text stays in the box but is not reapplied.
        loadEvents(fragmentNo, "");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        optionsMenu = menu;
        menu.findItem(R.id.itemNotification).setVisible(true);
        menu.findItem(R.id.itemSearch).setVisible(true);
        MenuItem item = menu.findItem(R.id.itemSearch);

        try {
            prepareSearchView();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The item's action view must be a support SearchView for this cast.
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                eventItems.clear();
                // An empty query restores every item, headers included, and sets flagTwo. Any
                // other query clears it.
                if (newText.length() == 0) {
                    eventItems.addAll(allItems);
                    AppConstant.flagTwo = true;
                } else {
                    AppConstant.flagTwo = false;
                    // Matching is a case-insensitive substring test on the title or on any tag.
                    // Headers are never matched, so results come without them, and an item whose
                    // test throws is logged and left out.
                    newText = newText.toLowerCase(Locale.getDefault());
                    for (int i = 0; i < allItems.size(); i++) {
                        try {
                            if (allItems.get(i).getItemId() != 0) {
                                if (allItems.get(i).getTitle().toLowerCase(Locale.getDefault()).contains(newText) || matchesTags(i, newText)) {
                                    eventItems.add(allItems.get(i));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                refreshAdapter();
                if (eventItems.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    noResultText.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    noResultText.setVisibility(View.GONE);
                }
                return true;
            }
        });
    }

    public void prepareSearchView() throws Exception {
    }

    /**
     * position indexes allItems, not eventItems. The first tag that contains searchKey ends the
     * loop, and text that is not a JSON array returns false.
     */
    private boolean matchesTags(int position, String searchKey) {
        boolean flag = false;
        try {
            JSONArray array = new JSONArray(allItems.get(position).getThumbUrl());
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    String tag = array.getString(i).toLowerCase();
                    if (tag.contains(searchKey)) {
                        flag = true;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Rebinds every row, and every list change in this fragment goes through this call.
     */
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }
}
