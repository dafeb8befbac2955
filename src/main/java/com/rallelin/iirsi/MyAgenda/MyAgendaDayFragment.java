/*
 * Builds one day page of the agenda: loadEvents reads the sessions for the date at index
 * fragmentNo, groups them under one header per distinct start time, and fills two lists with the
 * same items. shownEvents is the list handed to MyAgendaDayAdapter, so every change to it is made
 * in place and followed by updateViews. updateViews notifies the adapter and shows the no-result
 * text in place of the list when nothing is left. allEvents keeps the full set, so the search box
 * can rebuild shownEvents from it on each change of the query.
 */
package com.rallelin.iirsi.MyAgenda;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.model.EventDataItems;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

public class MyAgendaDayFragment extends Fragment {

    RecyclerView eventsList;
    /**
     * Both lists hold the same item objects, so a change made to an item through the adapter shows
     * in allEvents too; the lists are cleared and refilled, never reassigned, because the adapter
     * keeps the original shownEvents object.
     */
    public ArrayList<EventDataItems> shownEvents, allEvents;
    private MyAgenda agenda;
    public MyAgendaDayAdapter adapter;
    /**
     * Index into the date list from getNotAttendingEventDates, read from the fragment arguments.
     */
    int fragmentNo = 0;
    private SearchView searchView;
    TextView noResultText;
    ProgressBar progressBar;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.itemNotification).setVisible(false);
        menu.findItem(R.id.itemSearch).setVisible(true);
        // The action view is taken as a support SearchView, and every text change rebuilds the
        // shown list.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.itemSearch));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // Submitting does nothing more, since filtering already ran as the text changed;
                // true marks the event as handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Headers are dropped while a query is active. Only event rows whose title
                // contains the query, ignoring case, stay visible.
                shownEvents.clear();
                if (s.length() == 0) {
                    // An empty query restores every item, headers included, in load order.
                    shownEvents.addAll(allEvents);
                } else {
                    // Both sides are lowercased with the default locale, so the query "Cardio"
                    // matches the title "Interventional cardiology".
                    s = s.toLowerCase(Locale.getDefault());
                    for (int i = 0; i < allEvents.size(); i++) {
                        // If an item's title fails here, only that item is skipped, and the
                        // rest are still filtered.
                        try {
                            if (allEvents.get(i).getItemId() != 0 && allEvents.get(i).getTitle().toLowerCase(Locale.getDefault()).contains(s)) {
                                shownEvents.add(allEvents.get(i));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                updateViews();
                return true;
            }
        });
    }

    protected void updateViews() {
        // Runs before the visibility switch; the adapter reads shownEvents again on its next
        // layout pass.
        adapter.notifyDataSetChanged();
        if (shownEvents.size() == 0) {
            eventsList.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        } else {
            eventsList.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.event_day, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        noResultText = (TextView) rootView.findViewById(R.id.txtNoResult);
        progressBar.setVisibility(View.GONE);
        noResultText.setVisibility(View.GONE);
        eventsList = (RecyclerView) rootView.findViewById(R.id.recylerEvents);
        RecyclerView.LayoutManager layoutmanager = new LinearLayoutManager(getActivity());
        eventsList.setLayoutManager(layoutmanager);
        RelativeLayout relativeLayoutBottom = (RelativeLayout) rootView.findViewById(R.id.relativelayoutBottom);
        relativeLayoutBottom.setVisibility(View.GONE);
        // Needs arguments carrying "fragmentNo"; when getArguments returns null this call throws.
        fragmentNo = getArguments().getInt("fragmentNo");
        shownEvents = new ArrayList<>();
        allEvents = new ArrayList<>();

        // The adapter is given shownEvents itself, which is why both lists are created first and
        // only mutated afterwards.
        adapter = new MyAgendaDayAdapter(shownEvents, agenda, fragmentNo);
        eventsList.setAdapter(adapter);
        loadEvents();
        setHasOptionsMenu(true);
        return rootView;
    }

    public void loadEvents() {
        shownEvents.clear();
        allEvents.clear();

        EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
        try {
            // An open failure is only logged, and the queries below still run.
            dbAdapter.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // dates.get(fragmentNo) picks this page's date, so page n shows the n-th date from this
        // list.
        ArrayList<Long> dates = dbAdapter.getNotAttendingEventDates();
        Cursor eventInfo;

        ArrayList<Long> startTimes = new ArrayList<>();

        try {
            // A fragment number beyond the date list lands in the catch, which leaves startTimes
            // empty and the page without rows.
            eventInfo = dbAdapter.getNotAttendingStartTimes(dates.get(fragmentNo));

            eventInfo.moveToFirst();

            while (!eventInfo.isAfterLast()) {
                startTimes.add(eventInfo.getLong(0));
                eventInfo.moveToNext();
            }
            eventInfo.close();
        }catch(Exception e)
        {
            Log.e("Error","---------------------------->"+fragmentNo);
        }
        // drop duplicate entries while keeping their order
        if (startTimes.size() > 0) {
            // The set keeps the first occurrence of each value, so [900, 900, 1000] becomes [900,
            // 1000].
            LinkedHashSet<Long> hashSet = new LinkedHashSet<>(startTimes);
            startTimes.clear();
            startTimes.addAll(hashSet);
        }

        // Each distinct start time adds a header row, with the millisecond value as its title,
        // followed by the event rows of this page's date that start at that time.
        for (int j = 0; j < startTimes.size(); j++) {

            // The date's full event query is repeated for each start time and scanned whole; the
            // loop runs only when the first query succeeded, so dates.get is in range here.
            eventInfo = dbAdapter.getNotAttendingEventsByDate(dates.get(fragmentNo));

            // The header title is the start time in milliseconds, which bindItem parses back; the
            // count passed is for the whole date, not just for this start time.
            shownEvents.add(new EventDataItems(0, String.valueOf(startTimes.get(j)), eventInfo.getCount()));
            allEvents.add(new EventDataItems(0, String.valueOf(startTimes.get(j)), eventInfo.getCount()));
            eventInfo.moveToFirst();

            while (!eventInfo.isAfterLast()) {
                // Column 5 is the start time; rows of the date's other start times are skipped.
                if (eventInfo.getLong(5) != startTimes.get(j)) {
                    eventInfo.moveToNext();
                    continue;
                }
                EventDataItems eventDataItems = new EventDataItems();
                // Item id 1 makes the adapter use the row layout for this item.
                eventDataItems.setItemId(1);
                eventDataItems.setSessionTitle(eventInfo.getString(0));
                eventDataItems.setEventId(eventInfo.getString(1));
                eventDataItems.setTitle(eventInfo.getString(2));
                eventDataItems.setAddress(eventInfo.getString(3));
                eventDataItems.setDateMillis(eventInfo.getLong(4));
                eventDataItems.setStartMillis(eventInfo.getLong(5));
                eventDataItems.setEndMillis(eventInfo.getLong(6));
                eventDataItems.setNewStartMillis(eventInfo.getLong(7));
                eventDataItems.setNewEndMillis(eventInfo.getLong(8));
                eventDataItems.setIsAttending(eventInfo.getInt(9));
                eventDataItems.setIsCancelled(eventInfo.getInt(10));
                eventDataItems.setBlockCount(eventInfo.getInt(11));
                eventDataItems.setActive(dbAdapter.isNoteDeleted(eventInfo.getString(1)));
                // Rank is the index of this item's start-time group, counting from 0.
                eventDataItems.setRank(j);
                shownEvents.add(eventDataItems);
                allEvents.add(eventDataItems);
                eventInfo.moveToNext();
            }
            eventInfo.close();
        }
        // The database closes before updateViews, because binding reads only the items already
        // built.
        dbAdapter.close();
        updateViews();
    }

}
