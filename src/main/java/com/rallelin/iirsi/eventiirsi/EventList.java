/*
 * Loads the sessions of one hall on one date from EventsDbAdapter into two parallel lists.
 * allEvents holds everything loaded, and filteredEvents, the list handed to IirsiEventDayAdapter,
 * holds what the search currently matches. onCreate picks the date, then loadEvents reads the
 * distinct start times, the events at each start time, and each event's sub-events, resolving
 * their speaker names through CommonTables. filterEvents and updateEmptyState refill and redraw
 * filteredEvents in place, because the adapter keeps that one list object. A child screen that
 * finishes with result code 11 triggers a full reload.
 */
package com.rallelin.iirsi.eventiirsi;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.customcontroll.LinearLayoutManager;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.model.EventDataItems;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one date's events for one hall. They are grouped under start-time headers (itemId 0), each
 * event (itemId 1) is followed by its sub-events (itemId 2), and a search filters by title.
 */
public class EventList extends AppCompatActivity{
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    private Toolbar toolbar;
    /**
     * Given to the adapter once in onCreate, so this list is only cleared and refilled, never
     * reassigned.
     */
    public ArrayList<EventDataItems> filteredEvents;
    /**
     * Unfiltered source that filterEvents rebuilds from. Its event and sub-event items are the
     * same objects as in filteredEvents, while its headers are separate objects built from the
     * same values.
     */
    public ArrayList<EventDataItems> allEvents;
    private EventsDbAdapter dbAdapter;
    private TextView noEventsText;
    private TextView titleText;
    private long eventDate = 0L;
    private CommonTables commonTables;
    /**
     * Index scrolled to after a reload on result 11. Nothing in this class assigns it besides its
     * initial 0.
     */
    public int returnPosition = 0;
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);
        dbAdapter = new EventsDbAdapter(this);
        commonTables = new CommonTables(this);
        filteredEvents = new ArrayList<>();
        allEvents = new ArrayList<>();
        try {
            // This dbAdapter serves only the getEventDates lookup below; loadEvents opens its own
            // EventsDbAdapter.
            dbAdapter.open();
        }catch (Exception e){
            e.printStackTrace();
        }

        // With an eventID extra, the date comes straight from the eventDate extra (0 if absent).
        // Otherwise fragPosition indexes the list from getEventDates, so fragPosition 2 picks the
        // third date and an index past its end throws.
        if (getIntent().hasExtra("eventID")){
            eventDate = getIntent().getLongExtra("eventDate",0);
        }else {
            eventDate = dbAdapter.getEventDates().get(getIntent().getIntExtra("fragPosition",0));
        }

        titleText = (TextView)findViewById(R.id.txtTitle);
        noEventsText = (TextView) findViewById(R.id.txtNoEvents);
        recyclerView = (RecyclerView)findViewById(R.id.recylerEvents);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is created while filteredEvents is still empty. Later fills reach it through
        // notifyDataSetChanged in updateEmptyState.
        IirsiEventDayAdapter adapter = new IirsiEventDayAdapter(filteredEvents,this);
        recyclerView.setAdapter(adapter);
        // strHallName is both the shown title, with underscores as spaces, and the hall filter for
        // every query in loadEvents. Calling replace on a missing extra would throw.
        titleText.setText(AppConstant.formatDate(eventDate)+" > " + getIntent().getStringExtra("strHallName").replace("_"," "));
        setupToolbar();
        loadEvents();
    }

    private void setupToolbar(){
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    public void loadEvents(){
        try {
            filteredEvents.clear();
            allEvents.clear();
            // A separate EventsDbAdapter that is opened and closed within this call.
            EventsDbAdapter edb = new EventsDbAdapter(this);
            try {
                edb.open();
            }catch (Exception e){
                e.printStackTrace();
            }
            ArrayList<Long> sTimes = new ArrayList<>();
            Cursor startTimes = edb.getEventsByDateAndHall(eventDate, getIntent().getStringExtra("strHallName"));
            startTimes.moveToFirst();
            while (!startTimes.isAfterLast()){
                // Only column 0 is read, taken as the start time of each matching event.
                sTimes.add(startTimes.getLong(0));
                startTimes.moveToNext();
            }
            startTimes.close();
            // Remove duplicate start times, keeping their order
            if (sTimes.size() > 0) {
                // LinkedHashSet keeps first-seen order, so 900, 900, 1000 becomes 900, 1000 and
                // each start time gets exactly one header.
                Set<Long> listSet = new LinkedHashSet<>(sTimes);
                sTimes.clear();
                sTimes.addAll(listSet);
            }
            for (int i = 0; i < sTimes.size();i++) {
                Cursor eventList = edb.getEventsByStartTimeHallAndDate(sTimes.get(i), getIntent().getStringExtra("strHallName"), eventDate);
                eventList.moveToFirst();
                // A start time whose query returns no rows adds no header, so every header is
                // followed by at least one event.
                if (eventList.getCount() > 0) {
                    // Each list gets its own header object, built from itemId 0 and the start time
                    // as text.
                    filteredEvents.add(new EventDataItems(0, String.valueOf(sTimes.get(i))));
                    allEvents.add(new EventDataItems(0, String.valueOf(sTimes.get(i))));
                    while (!eventList.isAfterLast()) {
                        EventDataItems eventDataItems = new EventDataItems();
                        eventDataItems.setItemId(1);
                        eventDataItems.setSessionTitle(eventList.getString(0));
                        eventDataItems.setEventId(eventList.getString(1));
                        eventDataItems.setTitle(eventList.getString(2));
                        eventDataItems.setAddress(eventList.getString(3));
                        eventDataItems.setDateMillis(eventList.getLong(4));
                        eventDataItems.setStartMillis(eventList.getLong(5));
                        eventDataItems.setEndMillis(eventList.getLong(6));
                        eventDataItems.setNewStartMillis(eventList.getLong(7));
                        eventDataItems.setNewEndMillis(eventList.getLong(8));
                        eventDataItems.setIsAttending(eventList.getInt(9));
                        eventDataItems.setIsCancelled(eventList.getInt(10));
                        eventDataItems.setBlockCount(eventList.getInt(11));
                        eventDataItems.setTags(eventList.getString(13));
                        eventDataItems.setHall(eventList.getString(14));
                        eventDataItems.setChairman(eventList.getString(18));
                        eventDataItems.setCoChairman(eventList.getString(19));
                        eventDataItems.setConvenor(eventList.getString(16));
                        eventDataItems.setCoConvenor(eventList.getString(17));
                        eventDataItems.setModerator(eventList.getString(20));

                        filteredEvents.add(eventDataItems);
                        allEvents.add(eventDataItems);
                        // Sub-events are fetched by this event's id (column 1) and placed right
                        // after it, before the next event at the same start time.
                        Cursor subEventList = edb.getEventsByParentId(this, eventList.getString(1));
                        if (subEventList.getCount() > 0) {
                            subEventList.moveToFirst();
                            while (!subEventList.isAfterLast()) {
                                EventDataItems subEventItem = new EventDataItems();
                                subEventItem.setItemId(2);
                                subEventItem.setEventId(subEventList.getString(1));
                                subEventItem.setTitle(subEventList.getString(2));
                                subEventItem.setAddress(subEventList.getString(3));
                                subEventItem.setDateMillis(subEventList.getLong(4));
                                subEventItem.setStartMillis(subEventList.getLong(5));
                                subEventItem.setEndMillis(subEventList.getLong(6));
                                subEventItem.setIsAttending(subEventList.getInt(9));
                                // isCancelled comes from the parent row, so a sub-event shows as
                                // Canceled whenever its parent's isCancelled is 0.
                                subEventItem.setIsCancelled(eventList.getInt(10));
                                subEventItem.setBlockCount(subEventList.getInt(11));
                                subEventItem.setChairman("");
                                subEventItem.setCoChairman("");
                                subEventItem.setConvenor("");
                                subEventItem.setCoConvenor("");
                                subEventItem.setModerator("");

                                try {
                                    // commonTables is opened and closed once per sub-event, around
                                    // its speaker lookup.
                                    commonTables.open();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                JSONArray speakerNames = new JSONArray();

                                // Resolve the referenced ids to their names
                                if (!subEventList.getString(12).equals("[]")) {
                                    JSONArray speakerIds = null;
                                    try {
                                        speakerIds = new JSONArray(subEventList.getString(12));
                                    } catch (Exception e) {
                                    }
                                    if (speakerIds != null) {
                                        if (speakerIds.length() > 0) {
                                            try {
                                                // One failed lookup, or a speaker record without a
                                                // name, ends the loop but keeps the names already
                                                // found. For ids a, b, c with b failing, the list
                                                // holds one name.
                                                for (int j = 0; j < speakerIds.length(); j++) {
                                                    String speakerJson = commonTables.getSpeakerData(speakerIds.getString(j));
                                                    JSONObject json = new JSONObject(speakerJson);
                                                    speakerNames.put(json.getString("name"));
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }
                                commonTables.close();
                                // The names are stored as JSON array text, for example ["A","B"],
                                // which EventConflictAdapter joins back into A, B.
                                subEventItem.setThumbUrl(speakerNames.toString());
                                filteredEvents.add(subEventItem);
                                allEvents.add(subEventItem);

                                subEventList.moveToNext();
                            }
                        }
                        subEventList.close();
                        eventList.moveToNext();
                    }
                }
                eventList.close();
            }
            edb.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        if (filteredEvents.size() == 0){
            recyclerView.setVisibility(View.GONE);
        }else{
            recyclerView.setVisibility(View.VISIBLE);
        }
        updateEmptyState();
        if (getIntent().hasExtra("eventID")){
            // Only sub-events (itemId 2) are matched against the eventID extra. The first match is
            // scrolled to the top with offset 0.
            for (int i = 0; i < filteredEvents.size(); i++){
                if (filteredEvents.get(i).getItemId() == 2) {
                    if (filteredEvents.get(i).getEventId().equals(getIntent().getStringExtra("eventID"))) {
                        layoutManager.scrollToPositionWithOffset(i,0);
                        break;
                    }
                }
            }
        }
    }

    private void updateEmptyState(){
        if(filteredEvents.size() > 0){
            // The adapter is notified in both branches, so it never draws rows from a list that
            // was just cleared.
            recyclerView.getAdapter().notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            noEventsText.setVisibility(View.GONE);
        }else{
            recyclerView.getAdapter().notifyDataSetChanged();
            noEventsText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11 is the code that EventConflictActivity's finishWithResult sets; any other result
        // leaves the list as it is.
        if (resultCode == 11) {
            filteredEvents.clear();
            allEvents.clear();
            loadEvents();
            // The scroll happens only when the reloaded list has at least returnPosition items;
            // with the default 0 it goes to the top.
            if (filteredEvents.size() >= returnPosition){
                recyclerView.scrollToPosition(returnPosition);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes without calling setResult, so the caller receives RESULT_CANCELED.
                finish();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Of menu_main, only the search item is shown on this screen.
        menu.findItem(R.id.itemNotification).setVisible(false);
        menu.findItem(R.id.itemSearch).setVisible(true);
        menu.findItem(R.id.itemFilter).setVisible(false);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.itemSearch));
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search brings the date and hall title back. Returning false keeps
                // SearchView's own close handling.
                titleText.setVisibility(View.VISIBLE);
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleText.setVisibility(View.GONE);
                searchView.requestFocus();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit does nothing extra, because filtering already runs on every text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterEvents(newText);
                return true;
            }
        });
        return true;
    }

    /**
     * An empty query restores the full list. Otherwise the match is a case-insensitive substring
     * of title, and headers stay only when their own title matches.
     */
    public void filterEvents(String query){
        // Cleared in place rather than replaced, because the adapter holds this exact list.
        filteredEvents.clear();
        if (query.length() == 0) {
            // Restores every loaded item, headers included, in load order.
            filteredEvents.addAll(allEvents);
        }
        else
        {
            // Both sides are lowercased with the default locale, so the query Keynote matches the
            // title Opening keynote.
            query = query.toLowerCase(Locale.getDefault());
            for (int i = 0; i < allEvents.size(); i++)
            {
                try{
                    // An item with a null title throws here and is skipped.
                    if (allEvents.get(i).getTitle().toLowerCase(Locale.getDefault())
                            .contains(query))
                    {
                        filteredEvents.add(allEvents.get(i));
                    }
                }catch (Exception ex){}

            }
        }

        updateEmptyState();
    }
}
