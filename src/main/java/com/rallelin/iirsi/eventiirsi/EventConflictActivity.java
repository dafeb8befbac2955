/*
 * Lists the events that overlap one event and closes once that list is empty. The event is given
 * by the eventId, startTime, endTime and date extras. onCreate reads the extras, builds the
 * RecyclerView with an EventConflictAdapter over events, then calls refreshEvents(-1) to query
 * overlaps through EventsDbAdapter. The adapter calls refreshEvents(position) after a row is
 * toggled, and when no rows remain updateViews writes attendance 0 for the launching event and
 * finishes. Every exit path goes through finishWithResult, whose code 11 is the value
 * EventList.onActivityResult reloads on.
 */
package com.rallelin.iirsi.eventiirsi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Events.WillAttendTask;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.model.EventDataItems;
import com.rallelin.iirsi.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.sql.SQLException;
import java.util.ArrayList;

public class EventConflictActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    public EventConflictAdapter adapter;
    public ArrayList<EventDataItems> events;
    private Toolbar toolbar;
    CommonTables commonTables;
    EventsDbAdapter dbAdapter;
    private TextView noEventsText;
    private String eventId;
    private long startTime,endTime,date;
    private int position;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstant.clearActivityState(this);
        setContentView(R.layout.activity_conflict_event);

        setupToolbar();

        dbAdapter = new EventsDbAdapter(this);

        Intent intent = getIntent();
        // A missing eventId extra leaves eventId null, and the long and int extras below read as 0
        // when absent.
        eventId = intent.getStringExtra("eventId");
        position = intent.getIntExtra("position",0);
        startTime = intent.getLongExtra("startTime",0);
        endTime = intent.getLongExtra("endTime",0);
        date = intent.getLongExtra("date",0);

        recyclerView = (RecyclerView) findViewById(R.id.recylerEvents);
        noEventsText = (TextView) findViewById(R.id.txtNoEvents);

        commonTables = new CommonTables(this);
        // initRecyclerView must run before refreshEvents, because refreshEvents starts by clearing
        // events, the list that initRecyclerView creates.
        initRecyclerView();
        refreshEvents(-1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public void onBackPressed() {
        // Back is routed the same way as the toolbar home button, so leaving by back also returns
        // result 11.
        finishWithResult();
    }

    private void finishWithResult() {
        // 11 is a plain number, neither RESULT_OK (-1) nor RESULT_CANCELED (0), and EventList
        // compares resultCode against exactly 11.
        setResult(11);
        finish();
    }

    // -1 reloads the conflicting events from the database, any other value removes that row
    public void refreshEvents(int position){
        try {
            if (position == -1) {
                events.clear();
                dbAdapter.open();
                // The overlapping ids for the extras' time range are turned into items. events is
                // then pointed at that new list, so the adapter made in initRecyclerView no longer
                // holds it, and updateViews sets a fresh adapter.
                ArrayList<String> conflictEvents = dbAdapter.findOverlappingEventIds(startTime,endTime,date,eventId);
                events = dbAdapter.getEventsByIds(this,conflictEvents);
                dbAdapter.close();
            }else {
                // Any other value is an index into the current list: the row the adapter just
                // toggled. It must lie within 0 to size-1, or remove throws.
                events.remove(position);
            }
            updateViews();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void initRecyclerView(){
        events = new ArrayList<>();
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration itemDecoration = new
                HorizontalDividerItemDecoration.Builder(this)
                .build();
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new EventConflictAdapter(events,this);
        recyclerView.setAdapter(adapter);
    }

    private void updateViews(){
        // An empty list means nothing overlaps any more, so the launching event's attendance is
        // written as 0 and the screen closes instead of showing an empty list.
        if (events.size() == 0){
            try {
                int synced = 0;
                dbAdapter.open();
                // When online, WillAttendTask sends the change and synced is written as 0. When
                // offline, nothing is sent and synced is written as 1.
                if (AppConstant.isNetworkConnected(this)) {
                    new WillAttendTask(this,true,eventId).execute();
                } else {
                    synced = 1;
                }
                dbAdapter.updateAttendingAndSynced(eventId,0,synced);
                dbAdapter.updateCanAttend(eventId,0);
                dbAdapter.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            finishWithResult();
        }else{
            noEventsText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // A new adapter is set on each refresh because events may now be a different list
            // object from the one the current adapter holds.
            adapter = new EventConflictAdapter(events, this);
            recyclerView.setAdapter(adapter);
        }
    }

    private void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(AppConstant.boldText("Conflict Events",this));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }
}
