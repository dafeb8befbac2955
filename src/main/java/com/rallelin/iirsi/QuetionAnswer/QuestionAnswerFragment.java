/*
 * Shows the quiz and poll questions stored in the local database as a list, and keeps that list
 * current. loadQuestions rebuilds the shared static questionList from every category row.
 * addQuestion keeps only rows whose column 2 is not 1 and that are either inside their time window
 * or marked custom-active, and showQuestions or showEmptyState then switch the views. The list
 * reloads when the view is created, on each resume, and on each "qaBroadcast" or "SmsBroadcast"
 * intent received while resumed. Pull-to-refresh uploads rows through sendPendingAnswers and
 * starts a sync task.
 */
package com.rallelin.iirsi.QuetionAnswer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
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
import com.rallelin.iirsi.AsyncTask.SendQuetionAnswerResultTask;
import com.rallelin.iirsi.ConferenceApplication;
import com.rallelin.iirsi.QuetionAnswer.adapter.QuestionAnswerAdapter;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.model.QuetionAnswerData;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONObject;

public class QuestionAnswerFragment extends Fragment {
    /**
     * The same list instance is handed to the adapter in initViews, so loadQuestions clears and
     * refills it in place rather than replacing it.
     */
    public static ArrayList<QuetionAnswerData> questionList;
    public static RecyclerView recyclerView;
    public static QuestionAnswerAdapter adapter;
    public static TextView noResultView;
    public ProgressBar progressBar;
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    private CommonTables tables;
    private BroadcastReceiver qaReceiver, smsReceiver;
    private SearchView searchView;
    private Tracker tracker;

    @Override
    public void onPause() {
        super.onPause();
        // Both receivers are registered in onResume, so they are only live while the fragment is
        // resumed.
        getActivity().unregisterReceiver(qaReceiver);
        getActivity().unregisterReceiver(smsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter qaFilter = new IntentFilter("qaBroadcast");
        // The priority only affects ordering among receivers of an ordered broadcast with the same
        // action.
        qaFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // A fresh receiver is created on every resume, so onPause unregisters exactly the instance
        // registered here.
        qaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    loadQuestions();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        getActivity().registerReceiver(qaReceiver, qaFilter);
        IntentFilter smsFilter = new IntentFilter("SmsBroadcast");
        smsFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    loadQuestions();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        getActivity().registerReceiver(smsReceiver, smsFilter);
        // Reloading on resume picks up rows written while the fragment was paused.
        try {
            loadQuestions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.itemNotification).setVisible(true);
        // The search item is hidden, but its view still gets the listener below, so filtering
        // works if the item is shown.
        menu.findItem(R.id.itemSearch).setVisible(false);

        MenuItem searchItem = menu.findItem(R.id.itemSearch);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke; submit does nothing extra and only returns
                // true to consume the event.
                adapter.filterItems(newText);
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cloned inflater applies PollsTheme to this layout alone, not to the hosting
        // activity.
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.PollsTheme));
        View rootView = themedInflater.inflate(R.layout.quetion_and_answer, container, false);
        tracker = ((ConferenceApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("Quiz & Polls");
        setHasOptionsMenu(true);
        initViews(rootView);
        // initViews must run first because it creates questionList, the adapter and the views that
        // loadQuestions fills.
        loadQuestions();
        return rootView;
    }

    private void loadQuestions() {
        // The helper is kept in a field because addQuestion uses it to count answer rows while the
        // cursor is being read.
        tables = new CommonTables(getActivity());
        try {
            tables.open();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        Cursor cursor = tables.queryCategories();
        // With zero rows the list is not cleared, but showEmptyState hides the recycler, so old
        // items are not shown.
        if (cursor.getCount() > 0) {
            // Clearing first stops repeated loads from resume and broadcasts from duplicating
            // entries.
            questionList.clear();
            if (cursor.moveToFirst()) {
                do {
                    addQuestion(cursor);
                } while (cursor.moveToNext());
                cursor.close();
                tables.close();
            }
            // Rows can exist yet all be filtered out by addQuestion, which also ends in the empty
            // state.
            if (questionList.size() == 0) {
                showEmptyState();
            } else {
                noResultView.setVisibility(View.GONE);
                showQuestions();
            }
        } else {
            showEmptyState();
        }
    }

    /**
     * Column 0 holds the question JSON. Any parse or lookup exception drops only this row, and
     * loading continues with the next.
     */
    private void addQuestion(Cursor cursor) {
        try {
            JSONObject jsonObject = new JSONObject(cursor.getString(0));
            if (jsonObject != null && cursor.getInt(2) != 1) {
                long scheduledAt;
                long endDateTime;
                // The count of answer rows for this id is stored on the item as toBePosted.
                int toBePosted = tables.countAnswerRows(jsonObject.getString("id"));
                if (jsonObject.has("start_time")) {
                    scheduledAt = Long.valueOf(jsonObject.getString("start_time"));
                } else {
                    // A missing start_time becomes 0, which is always in the past. A missing
                    // end_time also becomes 0, which is before any current time, so a windowed row
                    // without end_time is never shown.
                    scheduledAt = 0;
                }
                if (jsonObject.has("end_time")) {
                    endDateTime = Long.valueOf(jsonObject.getString("end_time"));
                } else {
                    endDateTime = 0;
                }

                boolean activeStatus;
                // A missing or null allow_date_time counts as false, and the row falls through to
                // the is_custom_active check.
                if (jsonObject.has("allow_date_time") && !jsonObject.isNull("allow_date_time")) {
                    activeStatus = jsonObject.getBoolean("allow_date_time");
                } else {
                    activeStatus = false;
                }
                if (activeStatus) {
                    // Times are compared in epoch milliseconds. For example, with start 1000 and
                    // end 5000, a current time of 3000 adds the row, while 6000 skips it.
                    if (scheduledAt <= System.currentTimeMillis() && endDateTime >= System.currentTimeMillis()) {
                        questionList.add(new QuetionAnswerData(cursor.getString(4), cursor.getString(0), toBePosted, cursor.getInt(2), cursor.getInt(3), cursor.getInt(5)));
                    }
                } else {
                    // If is_custom_active is absent, getBoolean throws, and the catch below skips
                    // the row.
                    if (jsonObject.getBoolean("is_custom_active")) {
                        questionList.add(new QuetionAnswerData(cursor.getString(4), cursor.getString(0), toBePosted, cursor.getInt(2), cursor.getInt(3), cursor.getInt(5)));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews(View rootView) {
        // The static list, recycler, text view and adapter are replaced on each view creation and
        // point at this view's widgets.
        questionList = new ArrayList<>();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerQuetionAnswer);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        noResultView = (TextView) rootView.findViewById(R.id.txtNoResult);
        noResultView.setText("Currently no Questions available.");
        progressBar.setVisibility(View.GONE);
        noResultView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new QuestionAnswerAdapter(questionList, getActivity());
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.item_swipe_container_list);
        swipeRefresh.setColorSchemeColors(android.graphics.Color.RED, android.graphics.Color.GREEN,
                android.graphics.Color.BLUE, android.graphics.Color.YELLOW);
        // Pull-to-refresh starts disabled; the scroll listener enables it only while the list is
        // at its top.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                if (AppConstant.isNetworkConnected(getActivity())) {
                    // Pending rows are queued for upload before the sync task starts. The spinner
                    // is stopped right after both are started, not when they finish.
                    sendPendingAnswers(getActivity());
                    new GetLastSyncTask(getActivity(), true).execute();
                    AppConstant.flagTwo = true;
                    swipeRefresh.setRefreshing(false);
                } else {
                    swipeRefresh.setRefreshing(false);
                    // Offline, nothing is sent and only the dialog is shown.
                    AppConstant.showNoInternetDialog(getActivity());
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView1, int newState) {
                super.onScrollStateChanged(recyclerView1, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView1, int dx, int dy) {
                super.onScrolled(recyclerView1, dx, dy);
                // This is the top edge of the first visible child, or 0 when the list is empty. A
                // child at -20 px is partly scrolled off and disables the refresh; at 0 the
                // refresh is enabled.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();
                swipeRefresh.setEnabled(topRowVerticalPosition >= 0);
            }
        });
    }

    public void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        noResultView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public void showQuestions() {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        adapter.setAllItems(questionList);
    }

    /**
     * Uploads every row with column 2 equal to 1 and column 3 equal to 0, starting one task per
     * row with the number of its answers marked right (poll questions, answer "0", count none).
     * Connectivity is checked per row, so rows reached after the connection drops wait for the
     * next refresh.
     */
    public void sendPendingAnswers(Context context) {
        CommonTables commonTables = new CommonTables(context);
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // All category rows are scanned, and the filter is applied per row inside the loop.
        Cursor cursor = commonTables.queryCategories();
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getInt(2) == 1 && cursor.getInt(3) == 0 && AppConstant.isNetworkConnected(context)) {
                    int rightCount = 0;
                    // Column 4 of the category row is the id used both to look up its answers and
                    // to identify it to the upload task.
                    Cursor answers = commonTables.queryAnswers(cursor.getString(4));
                    while (answers.moveToNext()) {
                        // For example, answers with column 3 values "2", "0", "1" and column 6
                        // values 1, 1, 0 give a count of 1, from the first answer only.
                        if (!answers.getString(3).equals("0") && answers.getInt(6) == 1) {
                            rightCount++;
                        }
                    }
                    answers.close();
                    new SendQuetionAnswerResultTask(rightCount, context, cursor.getString(4)).execute();
                }
            } while (cursor.moveToNext());
        }
        // The cursor and helper are closed whether or not any row was found.
        cursor.close();
        commonTables.close();
    }
}
