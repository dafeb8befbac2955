/*
 * Lists the question categories the user has already attended, read from the local database each
 * time the fragment is created or resumed. loadAnswered opens CommonTables, passes every row of
 * the category cursor to addAnsweredRow, and then shows either the list or an empty-state message.
 * bindViews must run before any load, because it creates the list, adapter and views that loading
 * fills and toggles. Pull-to-refresh starts a background sync when the device is online, and
 * search text typed into the toolbar filters the adapter. The list, adapter, RecyclerView and
 * empty-state view are static, so every instance of this fragment shares them.
 */
package com.rallelin.iirsi.QuetionAnswer;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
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
import com.rallelin.iirsi.QuetionAnswer.adapter.AnsweredAdapter;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.model.QuetionAnswerData;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QAAnsweredFrag extends Fragment{
    private SwipeRefreshLayout swipeRefresh;
    private SearchView searchView;
    public static RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    public static TextView noResultView;
    public ProgressBar progressBar;
    /**
     * Created in bindViews and cleared at the start of every load; after a load it is passed back
     * to the adapter through setAllItems.
     */
    public static ArrayList<QuetionAnswerData> answeredList;
    public static AnsweredAdapter adapter;
    private CommonTables tables;
    private Tracker tracker;
    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume picks up categories attended while this screen was hidden; any
        // exception is only printed.
        try
        {
            loadAnswered();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        super.onCreateOptionsMenu(menu, menuInflater);
        MenuItem menuItemNotification = menu.findItem(R.id.itemNotification);
        menuItemNotification.setVisible(true);
        // The search item is hidden, but its action view still gets the query listener, so
        // filtering only happens if something else shows the item.
        MenuItem menuItem = menu.findItem(R.id.itemSearch);
        menuItem.setVisible(false);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.itemSearch));
        searchView.setOnQueryTextListener(new QAAnsweredFrag.MyQueryTextListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a PollsTheme wrapper styles this layout with that theme, whatever
        // theme the host activity uses.
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this.getActivity(), R.style.PollsTheme);
        LayoutInflater themedInflater = inflater.cloneInContext(themeWrapper);
        View view = themedInflater.inflate(R.layout.quetion_and_answer, container, false);
        ConferenceApplication application = (ConferenceApplication)this.getActivity().getApplication();
        tracker = application.getTracker();
        tracker.setScreenName("Quiz & Polls");
        this.setHasOptionsMenu(true);
        bindViews(view);
        this.loadAnswered();
        return view;
    }

    private void loadAnswered() {
        tables = new CommonTables(this.getActivity());

        try {
            tables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Clearing first makes each load replace the rows instead of appending a second copy of
        // them.
        answeredList.clear();
        Cursor cursor = tables.queryCategories();
        // An empty cursor skips the loop and leaves the list empty, which leads to the empty state
        // below.
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    addAnsweredRow(cursor);

                }
                while (cursor.moveToNext());
            }
        }
        // The cursor and tables are closed only after the loop, because addAnsweredRow also
        // queries tables for each row.
        cursor.close();
        tables.close();
        // check if list is empty

        if (answeredList.size() == 0) {
            showEmptyState();

        }
        else {
            showAnsweredList();

        }

    }
    private void addAnsweredRow(Cursor cursor) {
        JSONObject obj = null;
        try {
            // Column 0 holds the category JSON; if it fails to parse, obj stays null and the row
            // is skipped.
            obj = new JSONObject(cursor.getString(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Only rows whose column 2 equals 1 are kept; a row with 0 is left out. The JSON "id"
            // keys the answer-count and answer-status lookups, and an exception, such as a missing
            // id, drops only that row.
            final boolean attended = cursor.getInt(2) == 1;
            if (obj != null && (attended)) {
                int answerCount=0;
                int answerStatus = 0;

                answerCount=tables.countAnswerRows(obj.getString("id"));
                answerStatus=tables.getAnswerStatus(obj.getString("id"));
                // Constructor arguments are, in order, cursor columns 4 and 0, the answer count,
                // columns 2, 3 and 5, and the answer status.
                answeredList.add(new QuetionAnswerData(
                        cursor.getString(4),
                        cursor.getString(0),
                        answerCount,
                        cursor.getInt(2),
                        cursor.getInt(3),
                        cursor.getInt(5),
                        answerStatus
                ));



            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    private void bindViews(View view) {
        answeredList = new ArrayList<>();
        recyclerView=(RecyclerView)view.findViewById(R.id.recyclerQuetionAnswer);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        noResultView = (TextView) view.findViewById(R.id.txtNoResult);
        noResultView.setText("Nothing Answered Yet...");
        progressBar.setVisibility(View.GONE);
        noResultView.setVisibility(View.GONE);
        adapter=new AnsweredAdapter(answeredList,getActivity());
        recyclerView.setHasFixedSize(true);
         layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        swipeRefresh=(SwipeRefreshLayout)view.findViewById(R.id.item_swipe_container_list);

        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE,
                Color.YELLOW);
        // Swipe starts disabled; the scroll listener below turns it on only while the list is at
        // its top.
        swipeRefresh.setEnabled(false); // swipe disabled by default
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Fetching data from server
                swipeRefresh.setRefreshing(true);

                // When online, a GetLastSyncTask runs on the thread pool and flagTwo is set. The
                // spinner is cleared straight away rather than when the task ends. When offline, a
                // no-internet dialog is shown instead.
                if (AppConstant.isNetworkConnected(getActivity())) {
                    new GetLastSyncTask(getActivity(),
                            true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    AppConstant.flagTwo = true;
                    swipeRefresh.setRefreshing(false);
                } else {
                    swipeRefresh.setRefreshing(false);
                    AppConstant.showNoInternetDialog(getActivity());
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView ,int newState) {
                super.onScrollStateChanged(recyclerView,newState);


            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The list counts as at the top when its first child's top is at or below 0. For
                // example, a first child scrolled to top -40 disables swipe, and with no children
                // the value is 0, so swipe is enabled.
                int topRowVerticalPosition = (QAAnsweredFrag.recyclerView == null || QAAnsweredFrag.recyclerView.getChildCount() == 0) ?
                        0 : QAAnsweredFrag.recyclerView.getChildAt(0).getTop();
                swipeRefresh.setEnabled(topRowVerticalPosition >= 0);

            }
        });



    }

    /**
     * Hides the list and shows the "Nothing Answered Yet..." text.
     */
    public void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        noResultView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the list, hides the empty text, and hands the freshly loaded list to the adapter.
     */
    public void showAnsweredList() {
        recyclerView.setVisibility(View.VISIBLE);
        noResultView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        adapter.setAllItems(answeredList);

    }
    /**
     * A submitted query is consumed with no further action; every text change is passed to the
     * adapter's filterItems.
     */
    private class MyQueryTextListener implements SearchView.OnQueryTextListener {
        private MyQueryTextListener() {
        }

        public boolean onQueryTextSubmit(String query) {
            return true;
        }

        public boolean onQueryTextChange(String newText) {
            adapter.filterItems(newText);
            return true;
        }
    }
}
