/*
 * Builds the agenda from the local event database and keeps it in two lists. events is the list
 * object handed to MyAgendaDayAdapter for display, and allEvents is a full copy used to rebuild
 * events during search. loadEvents emits one header item per date (item id 0) followed by that
 * date's session items (item id 1). onCreate sets the static instance so AgendaRefresher.refresh
 * can call loadEvents from elsewhere. fragPosition is read before initViews because the adapter
 * receives it, and the adapter must exist before loadEvents calls refreshList.
 */
package com.rallelin.iirsi.MyAgenda;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.model.EventDataItems;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Lists sessions grouped under date headers, with a search that filters by session title.
 */
public class MyAgenda extends AppCompatActivity {

    /**
     * Points at the most recently created screen; refresh() does nothing while it is null.
     */
    public static MyAgenda instance;

    /**
     * Reloads the running My Agenda screen, if there is one, after an attend change elsewhere.
     */
    public static class AgendaRefresher {
        public static void refresh() {
            if (instance != null) {
                instance.loadEvents();
            }
        }
    }

    public MyAgendaDayAdapter adapter;
    public ArrayList<EventDataItems> events, allEvents;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    TextView noResultText;
    /**
     * Stays -1 when the launching intent carries no "fragPosition" extra; it is passed to the
     * adapter and checked again on back press.
     */
    int fragPosition = -1;
    private MenuItem notificationItem;
    private Toolbar toolbar;
    private SearchView searchView;
    private CommonTables commonTables;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstant.clearActivityState(this);
        setContentView(R.layout.activity_my_agenda);
        instance = this;
        commonTables = new CommonTables(this);
        try {
            AppConstant.setTransparentStatusBar(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            fragPosition = getIntent().getIntExtra("fragPosition", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initViews();
        setupToolbar();
    }

    /*
     * Initialize view variables
     */
    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        noResultText = (TextView) findViewById(R.id.txtNoResult);
        noResultText.setText("You are not attending any Agenda");
        progressBar.setVisibility(View.GONE);
        noResultText.setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.recylerEvents);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativelayoutBottom);
        relativeLayout.setVisibility(View.GONE);

        // Created once here and later only cleared and refilled in place, because the adapter
        // keeps a reference to events; a new list object would not reach it.
        events = new ArrayList<EventDataItems>();
        allEvents = new ArrayList<EventDataItems>();
        adapter = new MyAgendaDayAdapter(events, this, fragPosition);
        recyclerView.setAdapter(adapter);
        loadEvents();
    }

    /*
     * Reading data from database
     */
    public void loadEvents() {
        // Clearing both lists first lets this run again through AgendaRefresher without
        // duplicating rows.
        events.clear();
        allEvents.clear();
        EventsDbAdapter eventsDbAdapter = new EventsDbAdapter(this);
        try {
            eventsDbAdapter.open();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Dates come back as longs, and each header stores one as a string together with that
        // date's session count. For two dates holding three sessions and one, events ends with six
        // items: header, three sessions, header, one session.
        ArrayList<Long> days = eventsDbAdapter.getNotAttendingEventDates();
        for (int p = 0; p < days.size(); p++) {
            Cursor detailsCursor = eventsDbAdapter.getNotAttendingEventsByDate(days.get(p));
            events.add(new EventDataItems(0, String.valueOf(days.get(p)), detailsCursor.getCount()));
            detailsCursor.moveToFirst();
            while (!detailsCursor.isAfterLast()) {
                // Column indices follow the cursor's select order: index 12 is not read, convenors
                // come from 15 and 16, and chairmen come from 17 and 18.
                EventDataItems dataItem = new EventDataItems();
                dataItem.setItemId(1);
                dataItem.setSessionTitle(detailsCursor.getString(0));
                dataItem.setEventId(detailsCursor.getString(1));
                dataItem.setTitle(detailsCursor.getString(2));
                dataItem.setAddress(detailsCursor.getString(3));
                dataItem.setDateMillis(detailsCursor.getLong(4));
                dataItem.setStartMillis(detailsCursor.getLong(5));
                dataItem.setEndMillis(detailsCursor.getLong(6));
                dataItem.setNewStartMillis(detailsCursor.getLong(7));
                dataItem.setNewEndMillis(detailsCursor.getLong(8));
                dataItem.setIsAttending(detailsCursor.getInt(9));
                dataItem.setIsCancelled(detailsCursor.getInt(10));
                dataItem.setBlockCount(detailsCursor.getInt(11));
                dataItem.setTags(detailsCursor.getString(13));
                dataItem.setHall(detailsCursor.getString(14));
                dataItem.setChairman(detailsCursor.getString(17));
                dataItem.setCoChairman(detailsCursor.getString(18));
                dataItem.setConvenor(detailsCursor.getString(15));
                dataItem.setCoConvenor(detailsCursor.getString(16));
                dataItem.setModerator(detailsCursor.getString(19));
                // The active flag takes the value of isNoteDeleted for this event id.
                dataItem.setActive(eventsDbAdapter.isNoteDeleted(detailsCursor.getString(1)));
                // Every item gets an empty JSON array string as its thumbnail list.
                dataItem.setThumbUrl(new JSONArray().toString());
                events.add(dataItem);
                detailsCursor.moveToNext();
            }
            detailsCursor.close();
        }
        // Copied after all dates are read, so allEvents holds headers and sessions in display
        // order.
        allEvents.addAll(events);
        eventsDbAdapter.close();
        refreshList();
    }

    /**
     * Update list and empty-state visibility
     */
    protected void refreshList() {
        adapter.notifyDataSetChanged();
        // Also runs after a search, so a query with no match shows the no-result text as well.
        if (events.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Only a launch without the fragPosition extra reports AppConstant.unsetValue as its
        // result.
        if (fragPosition == -1)
            setResult(AppConstant.unsetValue);
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*
     * Inflate options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        notificationItem = menu.findItem(R.id.itemNotification);
        MenuItem itemSearch = menu.findItem(R.id.itemSearch);
        searchView =
                (SearchView) MenuItemCompat.getActionView(itemSearch);
        notificationItem.setVisible(false);
        itemSearch.setVisible(true);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationItem.setVisible(false);
                searchView.requestFocus();
            }
        });
        // Rebuilds events from allEvents on every keystroke. An empty query restores the full list
        // with headers. Any other query keeps only sessions, never headers, whose title contains
        // it case-insensitively in the default locale, so "key" matches "Keynote Address".
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning true consumes the submit so the SearchView does nothing further;
                // filtering has already happened as the text changed.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                Log.d("Search Called", "---------------> List Size" + events.size());
                events.clear();
                if (s.length() == 0) {
                    events.addAll(allEvents);
                    Log.d("Empty Called", "--------------->");
                } else {
                    s = s.toLowerCase(Locale.getDefault());
                    for (int i = 0; i < allEvents.size(); i++) {
                        // A session with a null title throws here and is skipped, and the
                        // loop continues.
                        try {
                            if (allEvents.get(i).getItemId() != 0 &&
                                    allEvents.get(i).getTitle().toLowerCase(Locale.getDefault()).contains(s)) {
                                events.add(allEvents.get(i));
                                Log.d("Data Added", "--------------->" + allEvents.get(i).getTitle());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                refreshList();
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /*
     * Options menu item click listener
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returns = false;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen without the result that onBackPressed may
            // set.
            case android.R.id.home:
                finish();
                returns = true;
                break;
            default:
                returns = super.onOptionsItemSelected(item);
                break;
        }
        return returns;
    }

    /*
     * Setup action bar for the screen
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout, none of the title or up-button setup happens.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(AppConstant.boldText("My Agenda", this));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }
}
