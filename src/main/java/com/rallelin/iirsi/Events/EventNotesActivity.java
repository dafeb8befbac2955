/*
 * Lets the user view and edit the note for one event, whose id and name arrive as the eventId and
 * eventName intent extras. initNotes loads the stored text through EventsDbAdapter, puts the
 * cursor at its end and sets up the toolbar and submit button. Submitting saves the trimmed text
 * locally, starts AddNotesTask for the same event id, returns result 1 and closes the screen.
 */
package com.rallelin.iirsi.Events;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.user.customwidgets.CustomButton;
import com.example.user.customwidgets.CustomEditText;
import com.example.user.customwidgets.CustomTextView;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.AddNotesTask;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.db.EventsDbAdapter;

import java.sql.SQLException;

public class EventNotesActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.txtNotesTitle)
    CustomTextView txtNotesTitle;
    @BindView(R.id.etNotes)
    CustomEditText etNotes;
    @BindView(R.id.btnSubmit)
    CustomButton btnSubmit;
    EventsDbAdapter dbAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_note_activity);
        // Binding must come before initNotes, which uses the injected views.
        ButterKnife.bind(this);
        initNotes();
    }


    private void initNotes() {
        // Kept in a field so the submit handler can reopen it.
        dbAdapter = new EventsDbAdapter(this);
        try {
            dbAdapter.open();
            // If open or getNoteText throws SQLException, the editor stays empty and close is
            // skipped.
            etNotes.setText(dbAdapter.getNoteText(getIntent().getStringExtra("eventId")));
            dbAdapter.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        etNotes.requestFocus();
        // Moves the cursor after the loaded text, so typing adds to the end of it.
        etNotes.setSelection(etNotes.getText().toString().length());
        AppConstant.clearActivityState(this);
        setupToolbar();
        btnSubmit.setOnClickListener(this);
        etNotes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (etNotes.getText().toString().length() == 0) {
                    etNotes.getText().clear();
                }
            }
        });
    }

    private void setupToolbar() {
        // If the layout has no toolbar, the action bar setup is skipped.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(AppConstant.boldText("Notes", this));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            // The up arrow closes the screen without saving.
            case android.R.id.home:
                finish();
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmit:
                try {
                    dbAdapter.open();
                    // The text is trimmed before it is stored, so leading and trailing whitespace
                    // is dropped, and an empty box saves an empty string.
                    dbAdapter.saveNote(getIntent().getStringExtra("eventId"), etNotes.getText().toString().trim(), getIntent().getStringExtra("eventName"), false);
                    dbAdapter.close();
                    AppConstant.showShortToast(this, "Note successfully saved.");
                    // The upload task starts only after the local save and close succeed.
                    new AddNotesTask(this,getIntent().getStringExtra("eventId")).execute();
                    // A SQLException skips the toast, the task, this result and finish, leaving
                    // the screen open.
                    setResult(1);
                    finish();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
