/*
 * Lists every stored group as a radio row, and a tap makes that row the only selection and records
 * one group rating for it in the local database. The submit button checks for a network and for
 * unsynced group ratings, then shows a blocking progress dialog and starts SaveIplRattings;
 * showSubmitResult takes the success flag, dismisses the dialog, and finishes only on success.
 * Back and home also finish the screen and start an upload, without the dialog.
 */
package com.rallelin.iirsi.Ipl;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.SaveIplRattings;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.db.IplDbAdapter;
import com.rallelin.iirsi.model.IplGrp;
import com.rallelin.iirsi.model.RatingParams;

import java.sql.SQLException;
import java.util.ArrayList;

public class RateGrpActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    /**
     * Type-1 parameters; a row tap reads the first entry, so at least one must be stored before a
     * group can be chosen.
     */
    ArrayList<RatingParams> ratingParams;
    /**
     * Filled once in onCreate with no group selected; the selected flag drives each radio's
     * checked state.
     */
    ArrayList<IplGrp> groups;
    private IplDbAdapter dbAdapter;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_grp_activiry);
        groups = new ArrayList<>();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(AppConstant.boldText("Rate", this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        dbAdapter = new IplDbAdapter(this);
        try {
            dbAdapter.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Submitting please wait...");
        // Not cancelable, so it stays until showSubmitResult dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        Button btnSubmit = (Button) findViewById(R.id.btnSubmittRate);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRatings();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.grpRecycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        ratingParams = dbAdapter.getRatingParamsByType(1);
        Cursor grpCursor = dbAdapter.getAllGroups();
        // Column 0 is read as the group id and column 1 as its name.
        if (grpCursor.getCount() > 0) {
            grpCursor.moveToFirst();
            while (!grpCursor.isAfterLast()) {
                groups.add(new IplGrp(grpCursor.getString(0), grpCursor.getString(1), false));
                grpCursor.moveToNext();
            }
        }
        grpCursor.close();
        GrpAdapter grpAdapter = new GrpAdapter();
        recyclerView.setAdapter(grpAdapter);
    }

    public class GrpAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindGroupViewHolder((RecyclerViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGroupViewHolder(parent, viewType);
        }

        public RecyclerViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.rate_grp, parent, false);
            return new RecyclerViewHolder(v);
        }

        public void bindGroupViewHolder(RecyclerViewHolder holder, final int position) {

            holder.ratingRadio.setText(groups.get(position).getName());
            if (groups.get(position).isSelected()) {
                holder.ratingRadio.setChecked(true);
            } else {
                holder.ratingRadio.setChecked(false);
            }
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }


        class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            RadioButton ratingRadio;

            public RecyclerViewHolder(final View itemView) {
                super(itemView);
                ratingRadio = (RadioButton) itemView.findViewById(R.id.rbtGrp);
                // The whole row takes the click, so tapping anywhere on it selects that group.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                for (int i = 0; i < groups.size(); i++) {
                    if (getAdapterPosition() == i) {
                        groups.get(i).setSelected(true);
                        // The table is cleared before the save, so it holds only the latest
                        // choice, e.g. tapping row 2 after row 0 leaves only row 2's group id with
                        // value 1.
                        dbAdapter.clearTable("grpRating");
                        dbAdapter.saveGroupRating(groups.get(getAdapterPosition()).getId(), ratingParams.get(0).getParamId(), 1, 0);
                    } else {
                        groups.get(i).setSelected(false);
                    }
                }
                // Rebinds all rows so only the tapped radio stays checked.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public void showSubmitResult(boolean status) {
        // Dismissed only if showing, since the back and home uploads never show the dialog.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (status) {
            Toast.makeText(this, "Data Successfully Submitted", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, "Something went wrong please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * this method is responsible for data validation
     * and call to the syncing task
     */
    private void submitRatings() {
        if (AppConstant.isNetworkConnected(this)) {
            // With no unsynced group rating the user is asked to rate first and nothing is sent.
            if (dbAdapter.countUnsyncedGroupRatings() == 0) {
                Toast.makeText(this, "Please add Ratings", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.show();
                // Built without the extra true flag that GroupsActivity passes.
                SaveIplRattings saveIplRattings = new SaveIplRattings(this);
                saveIplRattings.execute();
            }
        } else {
            AppConstant.showNoInternetDialog(this);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // The screen closes first and the upload then runs without a progress dialog.
                SaveIplRattings saveIplRattings = new SaveIplRattings(this);
                saveIplRattings.execute();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back press behaves like the home button: finish, then start the upload.
        finish();
        SaveIplRattings saveIplRattings = new SaveIplRattings(this);
        saveIplRattings.execute();
    }
}
