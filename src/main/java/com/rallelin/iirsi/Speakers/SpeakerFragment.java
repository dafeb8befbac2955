/*
 * Lists speakers from the local database in a two-column grid, choosing them by the "isNative"
 * argument. The list is loaded when the view is created and again on every "syncBroadcast"
 * received between onResume and onPause. Pull-to-refresh starts GetLastSyncTask when online and
 * shows a no-internet dialog otherwise. The search box in the options menu filters the shared
 * SpeakerAdapter on each keystroke. noResultText is static, so every instance of this fragment
 * shares it.
 */
package com.rallelin.iirsi.Speakers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.GetLastSyncTask;
import com.rallelin.iirsi.ConferenceApplication;
import com.rallelin.iirsi.MainActivityOld;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.db.CommonTables;

import java.sql.SQLException;
import java.util.ArrayList;

public class SpeakerFragment extends Fragment {

    public RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * The same list object the adapter displays, so clearing or filling it changes the adapter's
     * items directly.
     */
    public ArrayList<String> speakers;
    private SpeakerAdapter adapter;
    private CommonTables commonTables;
    private Tracker tracker;
    private BroadcastReceiver syncReceiver;

    public static TextView noResultText;
    public ProgressBar progressBar;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Stays null unless the host is a MainActivityOld; it is the context given to CommonTables and
     * to the adapter.
     */
    MainActivityOld mainActivity;
    Menu optionsMenu;
    SearchView searchView;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setMainActivity(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            setMainActivity(activity);
    }

    protected void setMainActivity(Context context) {
        if (context instanceof MainActivityOld)
            this.mainActivity = (MainActivityOld) context;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, which creates a new receiver each time.
        getActivity().unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("syncBroadcast");
        // The priority only affects ordered broadcasts.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // onReceive runs on the main thread, so the reload and its view updates happen
                // there.
                reloadSpeakers();
            }
        };
        getActivity().registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        optionsMenu = menu;
        // noResultText is shared by both speaker tabs. The menu is built only for the page on
        // show, so the search's "No Data Found." appears on that page.
        noResultText = (TextView) getView().findViewById(R.id.txtNoResult);
        menu.findItem(R.id.itemNotification).setVisible(true);
        menu.findItem(R.id.itemAttachment).setVisible(true);
        menu.findItem(R.id.itemSearch).setVisible(true);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.itemSearch));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Filters on every change of the text; submitting does nothing more.
                adapter.filterItems(text);
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflaterOld, ViewGroup container, Bundle savedInstanceState) {
        // Wraps the inflater so this fragment's views take PollsTheme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.PollsTheme);
        LayoutInflater inflater = inflaterOld.cloneInContext(wrapper);

        View view = inflater.inflate(R.layout.speaker_fragment, container, false);
        // Needed for onCreateOptionsMenu to be called, which wires up the search box.
        setHasOptionsMenu(true);
        initViews(view);

        ConferenceApplication application = (ConferenceApplication) getActivity().getApplication();
        tracker = application.getTracker();
        tracker.setScreenName("Speakers");

        // Runs after initViews because it needs the adapter, the list view and the empty-state
        // views.
        reloadSpeakers();

        return view;
    }

    public void reloadSpeakers() {
        // A fresh store is created and opened on each reload and closed in both branches below.
        commonTables = new CommonTables(mainActivity);
        // Clears the adapter's shown items too, since it is the same list.
        speakers.clear();
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // getArguments must carry the isNative int. Column 0 of each row is the JSON string the
        // adapter parses.
        Cursor speakerCursor = commonTables.querySpeakersByNative(getArguments().getInt("isNative"));

        if (speakerCursor.getCount() > 0) {
            speakerCursor.moveToFirst();
            while (!speakerCursor.isAfterLast()) {
                speakers.add(speakerCursor.getString(0));
                speakerCursor.moveToNext();
            }
            speakerCursor.close();
            commonTables.close();
            adapter.notifyDataSetChanged();
            // Sorts speakers, which is the shown list, by name in place and keeps a copy for
            // search.
            adapter.setAllItems(speakers);
            // noResultText may be the other tab's, so this page's own message is hidden.
            recyclerView.setVisibility(View.VISIBLE);
            ((View) swipeRefresh.getParent()).findViewById(R.id.txtNoResult).setVisibility(View.GONE);
        } else {
            speakerCursor.close();
            commonTables.close();
            // No speakers: hides the list and shows the shared no-result text.
            showEmptyState();
        }
    }

    private void initViews(View view) {

        speakers = new ArrayList<String>();

        recyclerView = (RecyclerView) view.findViewById(R.id.recylerSpeaker);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        noResultText = (TextView) view.findViewById(R.id.txtNoResult);
        noResultText.setText("No Data Found.");
        progressBar.setVisibility(View.GONE);
        noResultText.setVisibility(View.GONE);

        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);

        // Passing speakers makes the adapter display this fragment's list directly.
        adapter = new SpeakerAdapter(speakers, mainActivity, R.layout.speaker_list_row);


        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout)
                view.findViewById(R.id.item_swipe_container_list);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                if (AppConstant.isNetworkConnected(getActivity())) {
                    // When online, the sync task is started on the thread pool and the spinner is
                    // stopped at once, without waiting for the task. When offline, the empty state
                    // is shown only if nothing is loaded, followed by the no-internet dialog.
                    AppConstant.flagOne = true;
                    new GetLastSyncTask(mainActivity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    swipeRefresh.setRefreshing(false);
                } else {
                    swipeRefresh.setRefreshing(false);
                    if (speakers.isEmpty()) showEmptyState();
                    AppConstant.showNoInternetDialog(mainActivity);
                }
            }
        });
    }

    /**
     * Uses the static noResultText, which is the view last assigned by any instance of this
     * fragment.
     */
    public void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        noResultText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
}
