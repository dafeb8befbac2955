/*
 * Lists notes inside a MainActivityOld host, with the same layout, adapter and swipe-to-delete
 * wiring as NotesListActivity. onAttach captures the host, and onCreateView themes and inflates
 * the view and sets up the RecyclerView. loadNotes then reads the notes from EventsDbAdapter and
 * starts DeleteNotesTask. A swipe reaches the ItemSwipeDeleted callback, which clears the note in
 * the database and drops it from notes before the adapter removes its own row, then updates the
 * empty state. The options menu shows the notification and attachment actions and keeps search
 * hidden.
 */
package com.rallelin.iirsi.Events;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.user.customwidgets.recyclerSwipeDrag.SimpleItemTouchHelperCallback;
import com.google.android.gms.analytics.Tracker;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.DeleteNotesTask;
import com.rallelin.iirsi.ConferenceApplication;
import com.rallelin.iirsi.MainActivityOld;
import com.rallelin.iirsi.Util.ItemSwipeDeleted;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.model.NotesData;

import java.sql.SQLException;
import java.util.ArrayList;

//fragment to list Notes

public class NotesFragment extends Fragment {

    public RecyclerView notesList;
    /**
     * Static, so every instance shares one reference, set by the most recent initViews.
     */
    public static TextView noResultText;
    public ArrayList<NotesData> notes;
    NotesAdapter notesAdapter;
    SearchView searchView;
    /**
     * Null unless the host is a MainActivityOld; loadNotes and the adapter both use it as their
     * context.
     */
    MainActivityOld mainActivity;

    Menu menu;
    private EventsDbAdapter dbAdapter;
    private ItemTouchHelper touchHelper;
    private Tracker tracker;

    public NotesFragment() {
    }


    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachActivity(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and later, onAttach(Context) above handles the host; below that, this overload
        // does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            attachActivity(activity);
    }

    protected void attachActivity(Context activity) {
        if (activity instanceof MainActivityOld) {
            mainActivity = (MainActivityOld) activity;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;

        MenuItem notificationItem = menu.findItem(R.id.itemNotification);
        notificationItem.setVisible(true);

        MenuItem attachmentItem = menu.findItem(R.id.itemAttachment);
        attachmentItem.setVisible(true);

        MenuItem searchItem = menu.findItem(R.id.itemSearch);
        searchItem.setVisible(false);

        // The search action stays hidden, yet its SearchView gets a listener that consumes every
        // query without acting on it.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.itemSearch));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a ContextThemeWrapper applies PollsTheme to this fragment's views
        // only, without changing the host activity's theme.
        Context wrappedContext = new ContextThemeWrapper(getActivity(), R.style.PollsTheme);
        LayoutInflater localInflater = inflater.cloneInContext(wrappedContext);
        View view = localInflater.inflate(R.layout.notes_frag, container, false);

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        initViews(view);

        tracker = ((ConferenceApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("Notes");
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        // loadNotes must follow initViews, which creates the notes list and the adapter that
        // loadNotes refills.
        loadNotes();

        return view;
    }

    public void loadNotes() {

        dbAdapter = new EventsDbAdapter(mainActivity);
        // The first call clears the adapter's own list. Afterwards notes is replaced by the
        // getDeletedNotes result, and setItems copies into the adapter's list.
        notes.clear();

        try {
            dbAdapter.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        notes = dbAdapter.getDeletedNotes();
        dbAdapter.close();

        // With no notes, only the empty-state views change; refreshList, which refills the
        // adapter, is skipped.
        if (notes.size() > 0) {
            refreshList();
        } else {
            updateEmptyState();
        }

        // DeleteNotesTask starts on every load, after the notes have been read.
        new DeleteNotesTask(getActivity()).execute();

    }

    private void initViews(View view) {
        // This first list is also the adapter's items, so at startup the two are the same object.
        notes = new ArrayList<>();

        notesList = (RecyclerView) view.findViewById(R.id.recylerNotes);
        noResultText = (TextView) view.findViewById(R.id.txtNoResult);
        noResultText.setText("No Notes Added Yet.");
        noResultText.setVisibility(View.GONE);

        notesList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        notesList.setLayoutManager(linearLayoutManager);
        notesAdapter = new NotesAdapter(notes, mainActivity, new ItemSwipeDeleted() {
            @Override
            public void onSwipeDeleteAt(final int position, final String noteId) {

                try {
                    dbAdapter.open();
                    // The adapter calls this before removing its own row, so the same position
                    // still points at the same note in notes, and the two lists stay in step.
                    dbAdapter.clearNote(noteId, false);
                    dbAdapter.close();

                    notes.remove(position);

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSwipeDelete() {
                // Runs after the adapter has removed the row, so notes already reflects the
                // deletion.
                updateEmptyState();
            }
        });

        notesList.setAdapter(notesAdapter);

        SimpleItemTouchHelperCallback simpleItemTouchHelperCallback = new SimpleItemTouchHelperCallback(notesAdapter, true, true);
        touchHelper = new ItemTouchHelper(simpleItemTouchHelperCallback);
        touchHelper.attachToRecyclerView(notesList);
    }

    public void updateEmptyState() {
        if (notes.size() == 0) {
            notesList.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        } else {
            noResultText.setVisibility(View.GONE);
            notesList.setVisibility(View.VISIBLE);
        }
    }

    public void refreshList() {
        updateEmptyState();
        notesAdapter.setItems(notes);
    }

}
