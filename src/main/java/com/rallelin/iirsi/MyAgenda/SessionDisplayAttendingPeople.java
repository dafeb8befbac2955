/*
 * Shows the people attending a session in a three-column grid, built from a JSON array passed in
 * the "data" intent extra, and leaves out the signed-in user's own entry. onCreate sets up the
 * toolbar and the adapter before parsing, because each parsed entry is added to the list the
 * adapter already holds and is followed by a notify call. The screen also reports the result of
 * permission request code 5 in a Snackbar.
 */
package com.rallelin.iirsi.MyAgenda;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Community.CommunityAdapter;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.PermissionUtil;
import com.rallelin.iirsi.Util.UserDataPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity that displays the people who are attending a given session.
 */
public class SessionDisplayAttendingPeople extends AppCompatActivity {

    private RecyclerView attendeesList;
    private CommunityAdapter attendeesAdapter;
    private GridLayoutManager layoutManager;
    /**
     * Each element is one attendee's JSON object as a string; the adapter holds this same list.
     */
    private ArrayList<String> attendees = new ArrayList<>();
    private Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstant.clearActivityState(SessionDisplayAttendingPeople.this);

        setContentView(R.layout.activity_session_display_attending_people);




        // A failure here is only printed, and the screen still loads.
        try {
            AppConstant.setTransparentStatusBar(SessionDisplayAttendingPeople.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The order matters: the adapter must exist before the parsing loop below calls
        // notifyDataSetChanged.
        setupToolbar();
        setupRecyclerView();
        try {
            JSONArray data = new JSONArray(getIntent().getStringExtra("data"));
            for(int i=0;i<data.length();i++) {
                JSONObject jsonObject = data.getJSONObject(i);
                // Entries whose "id" equals the stored user id are skipped; a missing "id" or a
                // non-object element throws JSONException, which ends the loop and keeps the
                // entries added so far.
                if(!UserDataPreferences.getUserId(SessionDisplayAttendingPeople.this).equals(jsonObject.getString("id"))){
                    attendees.add(jsonObject.toString());
                }
                // Notified once per element, skipped elements included.
                attendeesAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button finishes with any shared-element return transition instead of a
                // plain finish.
                supportFinishAfterTransition();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 5 is handled here; the message depends on whether every permission in the
        // result was granted.
        if (requestCode == 5) {
            if (PermissionUtil.isAllGranted(grantResults)) {
                Snackbar.make(attendeesList, "You are now able to save contact.", Snackbar.LENGTH_SHORT)
                        .show();
            } else {
                Snackbar.make(attendeesList, "You are not able to save contact.", Snackbar.LENGTH_SHORT)
                        .show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void setupRecyclerView() {
        attendeesList = (RecyclerView) findViewById(R.id.recylerCommunity);
        attendeesList.setHasFixedSize(true);
        // Three columns; fixed size tells RecyclerView that adapter changes do not resize the list
        // view itself.
        layoutManager = new GridLayoutManager(SessionDisplayAttendingPeople.this, 3);
        attendeesList.setLayoutManager(layoutManager);
        attendeesAdapter = new CommunityAdapter(attendees, SessionDisplayAttendingPeople.this, true);
        attendeesList.setAdapter(attendeesAdapter);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may lack a toolbar, in which case no title or up button is set.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(AppConstant.boldText("Session", SessionDisplayAttendingPeople.this));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

}
