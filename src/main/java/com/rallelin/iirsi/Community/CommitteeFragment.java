/*
 * Shows the committee member list in a searchable RecyclerView, backed by a local database cache.
 * When the view is created, initViews sets up the list and pull-to-refresh and then calls
 * loadMembers. loadMembers shows the cached rows, or runs GetCommunity when the table is empty;
 * that task posts the conference id to the server, parses the returned members, saves them and
 * reloads the list from the cache. While the fragment is resumed, any "syncBroadcast" it receives
 * calls loadMembers again. The search box filters allMembers into shownMembers, and shownMembers
 * is the list the adapter displays.
 */
package com.rallelin.iirsi.Community;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.Tracker;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.GetLastSyncTask;
import com.rallelin.iirsi.ConferenceApplication;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.CommitteeDbAdapter;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.model.MemberListItem;
import com.rallelin.iirsi.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CommitteeFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private CommitteeListAdapter adapter;
    /**
     * shownMembers is the list object handed to the adapter, so it is always cleared and refilled
     * in place, never reassigned. allMembers keeps the full cached set that each search filters
     * from.
     */
    private ArrayList<MemberListItem> shownMembers,allMembers;

    /**
     * Opened in GetCommunity.onPreExecute so that the background step can clear the "committee"
     * table before storing the new rows.
     */
    private CommonTables tables;
    /**
     * A new receiver is created in each onResume and unregistered in onPause, so every
     * registration is paired with exactly one unregistration.
     */
    private BroadcastReceiver syncReceiver;
    private SwipeRefreshLayout swipeRefresh;
    private SearchView searchView;
    private Tracker tracker;

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here, paired with the registration in onResume, stops a sync broadcast
        // from reloading the list while the fragment is paused.
        getActivity().unregisterReceiver(syncReceiver);

    }


    @Override
    public void onResume(){

        super.onResume();

        IntentFilter filter = new IntentFilter("syncBroadcast");
        // The priority only moves this receiver ahead of others when the broadcast is sent as an
        // ordered broadcast.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Reloads from the cache, or fetches from the server again if the table is still
                // empty.
                loadMembers();
            }
        };

        getActivity().registerReceiver(syncReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Inflating through a themed wrapper makes the layout use PollsTheme attributes instead of
        // the activity's own theme.
        final Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.PollsTheme);

        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View view = localInflater.inflate(R.layout.community_fragment, container, false);

        // This cast requires the application object to be ConferenceApplication.
        tracker = ((ConferenceApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("My Agenda Screen");
        initViews(view);

        return view;
    }

    private void initViews(View view){
        // Both lists must exist before the adapter is built, because the adapter receives
        // shownMembers itself.
        shownMembers=new ArrayList<>();
        allMembers=new ArrayList<>();
        tables=new CommonTables(getActivity());
        recyclerView=(RecyclerView)view.findViewById(R.id.recylerCommunity);
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity()).build());
        adapter=new CommitteeListAdapter(getActivity(),shownMembers);
        recyclerView.setAdapter(adapter);



/** SETUP SWIPE REFRESH LAYOUT */
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.item_swipe_container_list);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The sync task runs on the thread pool, so the spinner is cleared right after the
                // task starts, not when it finishes.
                swipeRefresh.setRefreshing(true);
                if (AppConstant.isNetworkConnected(getActivity())){
                    new GetLastSyncTask(getActivity(),true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    swipeRefresh.setRefreshing(false);
                }
                else{
                    swipeRefresh.setRefreshing(false);
                    // When offline with nothing shown, the empty list is hidden before the
                    // no-internet dialog appears.
                    if (shownMembers.isEmpty()) hideList();
                    AppConstant.showNoInternetDialog(getActivity());
                }



            }
        });

        loadMembers();
    }

    /**
     * Counts the cached rows with a short-lived database adapter. A positive count shows the rows
     * directly, a count of zero starts a network fetch, and a negative count does nothing.
     */
    private void loadMembers() {
        CommitteeDbAdapter db = new CommitteeDbAdapter(getActivity());
        try {
            // A failure to open is only logged; countMembers is still called afterwards.
            db.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int memberCount = db.countMembers();
        db.close();
        if (memberCount > 0) {
            showCachedMembers();
        } else if (memberCount == 0) {
            // Nothing cached yet, so fetch the list from the server.
            new GetCommunity().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Hides the RecyclerView when show is true; no separate empty-state view is toggled here.
     */
    public void setEmptyState(boolean show) {
        if (show) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the contents of both lists with the rows from the database, then shows or hides the
     * RecyclerView depending on the result.
     */
    private void showCachedMembers() {
        CommitteeDbAdapter db = new CommitteeDbAdapter(getActivity());

        try {
            db.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        allMembers.clear();
        shownMembers.clear();

        // db.loadMembers() runs once for each list, so each list is filled from its own query
        // rather than from one shared returned list.
        shownMembers.addAll(db.loadMembers());
        allMembers.addAll(db.loadMembers());

        // An empty cache hides the list without notifying the adapter.
        if (shownMembers.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            recyclerView.setVisibility(View.GONE);
        }

        db.close();
    }


    private void hideList() {
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem notification=menu.findItem(R.id.itemNotification);
        notification.setVisible(true);

        MenuItem search = menu.findItem(R.id.itemSearch);
        search.setVisible(true);

        // The search item's action view must be a support SearchView for this cast and the
        // listener below to work.
        searchView = (SearchView) MenuItemCompat.getActionView(search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Submitting adds nothing, because filtering already runs on every text change;
                // returning true marks the event as handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                shownMembers.clear();

                // A null query restores the full list. An empty string also keeps every member,
                // since contains("") is true.
                if (newText==null){
                    shownMembers.addAll(allMembers);
                }
                else {
                    newText = newText.toLowerCase(Locale.getDefault());
                    for (MemberListItem item : allMembers) {
                        // Search for the name or others also
                        try {
                            // Example: typing "Ra" becomes "ra", and a member is kept if its name,
                            // cell, email or phone contains "ra". A null field reached during this
                            // check throws, the throw is caught for that member only, and that
                            // member is skipped.
                            if (item.getName().toLowerCase(Locale.getDefault()).contains(newText)
                                    || item.getCell().toLowerCase(Locale.getDefault()).contains(newText)|| item.getEmail().toLowerCase(Locale.getDefault()).contains(newText)||
                                    item.getPhone().toLowerCase(Locale.getDefault()).contains(newText)) {

                                shownMembers.add(item);
                            }
                        } catch (NullPointerException n) {
                            Log.e("Adapter Filter", n.toString());
                        }
                    }
                }
                // An empty result hides the list, and any match shows it again.
                if (shownMembers.size() == 0) {
                    setEmptyState(true);
                } else {
                    setEmptyState(false);
                }
                adapter.notifyDataSetChanged();
                return true;
            }

        });
    }

    /**
     * onPreExecute runs on the UI thread, hiding the list and opening tables; doInBackground posts
     * the request and parses the reply; onPostExecute saves the result and redraws. fetched is
     * filled on the background thread and read only in onPostExecute.
     */
    private class GetCommunity extends AsyncTask<Void, Void, Void> {
        /**
         * success defaults to false and httpStatus to 0. If an exception occurs before they are
         * set, onPostExecute just redraws from the cache.
         */
        private boolean success;
        private int httpStatus;
        private ArrayList<MemberListItem> fetched = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            recyclerView.setVisibility(View.GONE);

            try {
                tables.open();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        protected Void doInBackground(Void... params) {

            // Parse JSON and insert into database
            JSONParser parser = new JSONParser(getActivity());
            JSONObject json = null;

            try {
                String[] response = parser.post("https://api.conference-app.example:1344/admin/community/list",
                        new JSONStringer().object().key("conference_id")
                                .value(UserDataPreferences.getConferenceId(getActivity())).endObject().toString());
                // response[0] holds the status code as text and response[1] holds the body. A
                // status that is not a number throws, is caught below, and leaves success false.
                httpStatus = Integer.valueOf(response[0]);
                if (httpStatus == 200) {
                    json = new JSONObject(response[1]);
                } else {
                    success = false;
                    return null;
                }
                // The reply counts as successful only if it contains a "flag" set to true.
                if (json.has("flag")) success = json.getBoolean("flag");
                else success = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (success) {
                try {
                    JSONArray array = json.getJSONArray("data");
                    // The committee table is cleared before parsing. If parsing throws partway
                    // through, success stays true, so onPostExecute saves only the members parsed
                    // up to that point.
                    tables.clearTable("committee");

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject current = array.getJSONObject(i);
                        fetched.add(
                                new MemberListItem(
                                        current.has("name") ? current.isNull("name") ? "" : current.getString("name") : "",
                                        current.has("cell") ? current.isNull("cell") ? "" : current.getString("cell") : "",
                                        current.has("cell1") ? current.isNull("cell1") ? "" : current.getString("cell1") : "",
                                        current.has("email") ? current.isNull("email") ? "" : current.getString("email") : "",
                                        current.has("designation") ? current.isNull("designation") ? "" : current.getString("designation") : "",
                                        current.has("image") ? current.isNull("image") ? "" : current.getString("image") : "",
                                        current.has("id") ? current.isNull("id") ? "" : current.getString("id") : "",
                                        current.has("rank") ? current.isNull("rank") ? -1 : current.getInt("rank") : -1
                                )
                        );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            try {

                // Every branch ends in showCachedMembers, so the list is redrawn from the database
                // whatever the outcome. Only a 200 status with flag true writes fetched to the
                // database first.
                if (httpStatus == 200) {
                    if (success) {

                        CommitteeDbAdapter db = new CommitteeDbAdapter(getActivity());
                        db.saveMembers(fetched);

                        db.close();
                        showCachedMembers();
                    } else {
                        showCachedMembers();
                    }
                } else {
                    showCachedMembers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
