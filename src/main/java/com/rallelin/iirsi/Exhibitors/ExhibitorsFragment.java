/*
 * Shows a searchable list of conference exhibitors that is read from a local database table and
 * refilled from a web service. On view creation the table is counted: if it has rows they are
 * loaded, otherwise a background task posts the conference id, parses the JSON reply, replaces the
 * table and reloads. Two lists are shared across the class: allExhibitors holds every row, and
 * displayedExhibitors holds the visible subset and is the list given to the adapter. The search
 * box filters allExhibitors into displayedExhibitors, and swipe-to-refresh starts the same network
 * task again.
 */
package com.rallelin.iirsi.Exhibitors;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.GetLastSyncTask;
import com.rallelin.iirsi.ConferenceApplication;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.model.ExhibitorsData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ExhibitorsFragment extends Fragment {

    /**
     * Static, so it is shared by every instance of this fragment and is reassigned each time
     * initViews runs.
     */
    public static TextView noResultView;
    private RecyclerView.LayoutManager layoutManager;
    public RecyclerView recyclerView;
    /**
     * Static like noResultView, and recreated in initViews around the current displayedExhibitors
     * list.
     */
    public static ExhibitorsAdapter exhibitorsAdapter;

    SearchView searchView;

    /**
     * Unfiltered copy of the table; search results are always rebuilt from this list, never from
     * displayedExhibitors.
     */
    ArrayList<ExhibitorsData> allExhibitors;
    public ArrayList<ExhibitorsData> displayedExhibitors;
    public ProgressBar progressBar;

    private Tracker tracker;
    private SwipeRefreshLayout swipeRefresh;

    CommonTables commonTables;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem itemNotification = menu.findItem(R.id.itemNotification);
        itemNotification.setVisible(true);
        final MenuItem itemSearch = menu.findItem(R.id.itemSearch);
        itemSearch.setVisible(true);

        // Both listeners below read the lists created in initViews, so they rely on onCreateView
        // having already run.
        searchView = (SearchView) MenuItemCompat.getActionView(itemSearch);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // The list is cleared and refilled in place rather than replaced, so the adapter
                // keeps seeing the same instance.
                displayedExhibitors.clear();

                // An empty query restores every row, hidden ones included, since this branch does
                // not check isHidden.
                if (query.length() == 0) {
                    displayedExhibitors.addAll(allExhibitors);
                } else {
                    // Matching is a case-insensitive substring test on the name in the default
                    // locale; for example, query "med" matches "BioMedica".
                    String filterText = query.toLowerCase(Locale.getDefault());

                    for (int i = 0; i < allExhibitors.size(); i++) {
                        if (allExhibitors.get(i).getName().toLowerCase(Locale.getDefault()).contains(filterText)
                                && !allExhibitors.get(i).isHidden()) {
                            displayedExhibitors.add(allExhibitors.get(i));
                        }
                    }
                }

                updateEmptyView();
                refreshAdapter();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs on every keystroke with the same filtering as on submit, so the list
                // narrows while the user types.
                displayedExhibitors.clear();

                if (newText.length() == 0) {
                    displayedExhibitors.addAll(allExhibitors);
                } else {
                    String filterText = newText.toLowerCase(Locale.getDefault());

                    for (int i = 0; i < allExhibitors.size(); i++) {
                        if (allExhibitors.get(i).getName().toLowerCase(Locale.getDefault()).contains(filterText)) {
                            // Flagged entries are left out of live search results
                            if (!allExhibitors.get(i).isHidden()) {
                                displayedExhibitors.add(allExhibitors.get(i));
                            }
                        }
                    }
                }

                updateEmptyView();
                refreshAdapter();
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a themed clone applies the PollsTheme style to this layout only, not
        // to the whole activity.
        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.PollsTheme));

        View rootView = localInflater.inflate(R.layout.exhibitors_list, container, false);
        // Without this flag onCreateOptionsMenu is never called for this fragment, and the search
        // item would not appear.
        setHasOptionsMenu(true);

        tracker = ((ConferenceApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("Exhibitors");

        initViews(rootView);

        commonTables = new CommonTables(getActivity());
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Only the row count is used here; the rows themselves are queried again in
        // loadFromDatabase.
        int exhibitorCount = commonTables.queryExhibitors().size();
        commonTables.close();

        // A row count cannot be negative, so the second branch covers every other case: an empty
        // table starts a network load, or a no-internet dialog appears when offline.
        if (exhibitorCount > 0) {

            loadFromDatabase();

        } else if (exhibitorCount == 0) {
            if (AppConstant.isNetworkConnected(getActivity())) {
                new GetExhibitorsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                AppConstant.showNoInternetDialog(getActivity());
            }
        }
        return rootView;
    }

    /**
     * Reopens the database, copies every exhibitor row into both lists, and then updates the
     * empty-state view and the adapter.
     */
    private void loadFromDatabase() {
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Both lists are cleared first, so repeated loads after a refresh do not add duplicate
        // rows.
        displayedExhibitors.clear();
        allExhibitors.clear();

        displayedExhibitors.addAll(commonTables.queryExhibitors());
        commonTables.close();

        // allExhibitors is filled from displayedExhibitors, so the two lists start with the same
        // elements.
        allExhibitors.addAll(displayedExhibitors);
        updateEmptyView();
        refreshAdapter();
    }

    private void initViews(View rootView) {
        // The adapter is given this same list instance below. Elsewhere in this class it is
        // changed in place and never reassigned, and refreshAdapter hands each change to the adapter.
        displayedExhibitors = new ArrayList<>();
        allExhibitors = new ArrayList<>();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerQuetionAnswer);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        noResultView = (TextView) rootView.findViewById(R.id.txtNoResult);
        noResultView.setText("No Data Found.");
        progressBar.setVisibility(View.GONE);
        noResultView.setVisibility(View.GONE);

        // The list adds and removes rows only; its own size never depends on the content, which
        // lets RecyclerView skip layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        exhibitorsAdapter = new ExhibitorsAdapter(displayedExhibitors, getActivity(), ExhibitorsFragment.this);
        recyclerView.setAdapter(exhibitorsAdapter);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.item_swipe_container_list);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped again just after the tasks are started; while the load
                // runs, the task's own progress bar shows it.
                swipeRefresh.setRefreshing(true);

                if (AppConstant.isNetworkConnected(getActivity())) {

                    new GetExhibitorsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Started alongside the exhibitor fetch on the thread pool, so the two
                    // requests run in parallel with no ordering between them.
                    new GetLastSyncTask(getActivity(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    swipeRefresh.setRefreshing(false);
                } else {
                    swipeRefresh.setRefreshing(false);
                    AppConstant.showNoInternetDialog(getActivity());
                }
            }
        });
    }


    /**
     * Fetches the exhibitor list off the main thread into results, then on the main thread
     * replaces the database table and reloads both lists from it.
     */
    private class GetExhibitorsTask extends AsyncTask<Void, Void, Void> {

        ArrayList<ExhibitorsData> results = new ArrayList<>();
        boolean showProgress = false;
        private int responseCode;
        private boolean success;

        private GetExhibitorsTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When showProgress is true the list and the empty message are hidden, so only the
            // progress bar is visible during the request.
            if (showProgress) {
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                noResultView.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONParser jsonParser = new JSONParser(getActivity());
            JSONArray jsonArray;

            try {
                String url = "https://api.conference.example:1344/admin/product/list";
                JSONStringer json = new JSONStringer()
                        .object()
                        .key("conference_id")
                        .value(UserDataPreferences.getConferenceId(getActivity()))
                        .endObject();
                String postData = json.toString();
                // The reply array holds the HTTP status code as text in slot 0 and the response
                // body in slot 1.
                String[] responseArray = jsonParser.post(url, postData);
                // A status other than 200, or a missing or false flag, leaves results empty, and
                // onPostExecute then keeps the existing table.
                responseCode = Integer.valueOf(responseArray[0]);
                if (responseCode == 200) {
                    JSONObject jsonResult = new JSONObject(responseArray[1]);

                    success = jsonResult.has("flag") && jsonResult.getBoolean("flag");
                    if (success) {
                        jsonArray = jsonResult.getJSONArray("data");

                        Log.d("Exhibitors", "jsonArray:" + jsonArray.toString());
                        // If one entry throws, the outer catch ends the loop, and the entries
                        // parsed before it remain in results and are still saved.
                        for (int index = 0; index < jsonArray.length(); index++) {
                            JSONObject jsonObjectExhibitor = jsonArray.getJSONObject(index);

                            // Missing text fields become empty strings, and a missing sequence
                            // becomes -1.
                            String name = jsonObjectExhibitor.has("name") ? jsonObjectExhibitor.getString("name") : "";
                            String desc = jsonObjectExhibitor.has("desc") ? jsonObjectExhibitor.getString("desc") : "";
                            String website = jsonObjectExhibitor.has("url") ? jsonObjectExhibitor.getString("url") : "";
                            String id = jsonObjectExhibitor.has("id") ? jsonObjectExhibitor.getString("id") : "";
                            // Both companyId and id take the value of the same "id" key.
                            String companyId = jsonObjectExhibitor.has("id") ? jsonObjectExhibitor.getString("id") : "";


                            String keyword = jsonObjectExhibitor.has("keyword") ? jsonObjectExhibitor.getString("keyword") : "";
                            int sequence = jsonObjectExhibitor.has("sequence") ? jsonObjectExhibitor.getInt("sequence") : -1;
                            String images = "";

                            try {
                                if (jsonObjectExhibitor.has("images")) {
                                    // The images array is kept as its JSON text so it fits in a
                                    // single string column.
                                    images = jsonObjectExhibitor.getJSONArray("images").toString();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                images = "";
                            }


                            results.add(new ExhibitorsData(companyId, name, desc, images, id, website, keyword, sequence));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);

            // onPostExecute runs on the main thread, so the views and the database can be used
            // here directly.
            progressBar.setVisibility(View.GONE);
            try {
                commonTables.open();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // With no results the table is left as it is, and updateVisibility reflects the list
            // before the reload below.
            if (results.size() == 0) {
                updateVisibility();
            } else {

                // The whole table is emptied before inserting, so the stored rows match the latest
                // reply exactly and do not pile up over refreshes.
                commonTables.clearTable("exhibitors");

                for (int i = 0; i < results.size(); i++) {
                    commonTables.insertExhibitor(results.get(i).getName(), results.get(i).getDescription(), results.get(i).getImages(), results.get(i).getId(), results.get(i).getWebsite(), results.get(i).getKeyword(), results.get(i).getSequence());
                }
            }

            commonTables.close();


            // Runs on both branches, so the screen is always rebuilt from the table, whether it
            // was just replaced or left unchanged.
            loadFromDatabase();
        }
    }


    /**
     * Shows the empty message when nothing is displayed and turns swipe-to-refresh on only in that
     * case; with rows present, swiping is turned off.
     */
    public void updateVisibility() {

        if (displayedExhibitors.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            noResultView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            swipeRefresh.setEnabled(true);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            swipeRefresh.setEnabled(false);
        }
    }


    /**
     * Makes the list visible and tells the adapter that the shared displayedExhibitors list has
     * changed.
     */
    public void refreshAdapter() {
        recyclerView.setVisibility(View.VISIBLE);
        exhibitorsAdapter.notifyDataSetChanged();
        exhibitorsAdapter.setItems(displayedExhibitors);
    }

    /**
     * Switches between the list and the empty message based only on displayedExhibitors, so a
     * search with no matches shows "No Data Found." as well.
     */
    public void updateEmptyView() {
        if (displayedExhibitors.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            noResultView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
        }
    }

}
