/*
 * Standalone screen that lists notes from EventsDbAdapter, with swipe-to-delete and a tap that
 * opens EventNotesActivity. onCreate builds the toolbar and RecyclerView before loadNotes, because
 * loadNotes clears the notes list that setupRecyclerView creates. When EventNotesActivity returns,
 * onActivityResult reloads the list. Leaving through the up button or back runs finishWithCleanup,
 * which starts DeleteNotesTask and then finishes the activity.
 */
package com.rallelin.iirsi.Events;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.user.customwidgets.recyclerSwipeDrag.SimpleItemTouchHelperCallback;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.DeleteNotesTask;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.ItemSwipeDeleted;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.model.NotesData;

import java.sql.SQLException;
import java.util.ArrayList;

//activity to list Notes

public class NotesListActivity extends AppCompatActivity {

    public RecyclerView notesList;
    /**
     * Static, so every instance shares one reference, last set in setupRecyclerView.
     */
    public static TextView noResultText;
    public ArrayList<NotesData> notes;
    NotesAdapter notesAdapter;

    private EventsDbAdapter dbAdapter;
    private ItemTouchHelper touchHelper;
    private Toolbar toolbar;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on every result, whatever the request or result code, so changes made in
        // EventNotesActivity show up here.
        loadNotes();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar and its up button are set up only when the layout contains one.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(AppConstant.boldText("Notes", this));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_frag);

        setupToolbar();
        setupRecyclerView();
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        loadNotes();
    }

    public void loadNotes() {

        // The swipe callback later reuses this same dbAdapter field.
        dbAdapter = new EventsDbAdapter(this);
        notes.clear();

        try {
            dbAdapter.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // notes now points to a fresh list while the adapter keeps its own. refreshList copies the
        // rows across, giving both lists equal contents, which the swipe callback needs because it
        // removes by position.
        notes = dbAdapter.getDeletedNotes();
        dbAdapter.close();

        if (notes.size() > 0) {
            refreshList();
        } else {
            updateEmptyState();
        }
    }

    private void setupRecyclerView() {

        notes = new ArrayList<>();

        notesList = (RecyclerView) findViewById(R.id.recylerNotes);
        noResultText = (TextView) findViewById(R.id.txtNoResult);
        noResultText.setText("No Notes Added Yet.");
        noResultText.setVisibility(View.GONE);

        notesList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        notesList.setLayoutManager(linearLayoutManager);
        // The adapter starts with this same list object, so until the first refill the activity's
        // notes and the adapter's items are one list.
        notesAdapter = new NotesAdapter(notes, this, new ItemSwipeDeleted() {
            @Override
            public void onSwipeDeleteAt(final int position, final String noteId) {

                try {
                    dbAdapter.open();
                    // Called before the adapter drops the row, so removing the same position from
                    // notes keeps both lists in step.
                    dbAdapter.clearNote(noteId, false);
                    dbAdapter.close();

                    notes.remove(position);

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSwipeDelete() {
                // Runs once the adapter has removed the row, so the empty text appears after the
                // last note goes.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled here; every other item goes to the superclass.
        boolean returnVal = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithCleanup();
                break;

            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the up button, so DeleteNotesTask also starts here.
        finishWithCleanup();
    }

    private void finishWithCleanup() {
        new DeleteNotesTask(this).execute();
        supportFinishAfterTransition();
    }

}
