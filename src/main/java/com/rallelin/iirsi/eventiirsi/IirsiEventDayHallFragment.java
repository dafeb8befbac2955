/*
 * Shows the distinct hall names for one event day in a two-column grid and opens EventList for the
 * hall the user taps. onCreateView reads the day index from the arguments, sets up the grid and
 * HallCatAdapter, and then calls loadHalls. loadHalls fills hallNames from the database.
 * HallCatAdapter reads hallNames directly, so refreshAdapter must follow any change to it. A tap
 * sends the hall name, with spaces turned back into underscores, along with the day index.
 */
package com.rallelin.iirsi.eventiirsi;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.db.EventsDbAdapter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class IirsiEventDayHallFragment extends Fragment {
    public ArrayList<String> hallNames;
    public ArrayList<String> hallNamesBuffer;
    RecyclerView eventsRecyclerView;
    HallCatAdapter hallAdapter;
    /**
     * The day index from the arguments; it picks the date in loadHalls and is passed on as
     * fragPosition.
     */
    public int fragmentNo;
    GridLayoutManager layoutManager;
    ProgressBar progressBar;
    TextView noResultText;

    /**
     * Needs onCreateView to have run first, since hallAdapter is only created there.
     */
    public void refreshAdapter() {
        hallAdapter.notifyDataSetChanged();
    }

    public class HallCatAdapter extends RecyclerView.Adapter<HallCatAdapter.RecyclerViewHolder> {

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public RecyclerViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hall_cat_row, parent, false);
            return new RecyclerViewHolder(view);

        }

        class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView hallName;
            private CardView card;

            public RecyclerViewHolder(View itemView) {
                super(itemView);
                card = (CardView) itemView.findViewById(R.id.cardHallCatRow);
                hallName = (TextView) itemView.findViewById(R.id.txtHallName);
                // The whole card is clickable, not just the name text.
                card.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The adapter position indexes hallNames directly.
                int position = getAdapterPosition();
                openHall(position);
            }
        }

        public void bindHolder(RecyclerViewHolder holder, int position) {
            holder.hallName.setText(hallNames.get(position));

        }

        @Override
        public int getItemCount() {
            return hallNames.size();
        }

        private void openHall(int position) {
            String strHallName = hallNames.get(position);
            // Reverses the underscore-to-space change made in loadHalls, so "Hall A" is sent as
            // "Hall_A"; the else branch reassigns the same value.
            if (strHallName.contains(" ")) {
                strHallName = strHallName.replace(" ", "_");
            } else {
                strHallName = hallNames.get(position);
            }

            Intent hallIntent = new Intent(getActivity(), EventList.class);
            hallIntent.putExtra("strHallName", strHallName);
            hallIntent.putExtra("fragPosition", fragmentNo);

            getActivity().startActivity(hallIntent);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.hall_day, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        noResultText = (TextView) view.findViewById(R.id.txtNoResult);

        progressBar.setVisibility(View.GONE);
        noResultText.setVisibility(View.GONE);

        eventsRecyclerView = (RecyclerView) view.findViewById(R.id.recylerEvents);

        // getInt returns 0 when the key is absent, which selects the first date.
        fragmentNo = getArguments().getInt("fragmentNo");

        hallNames = new ArrayList<String>();
        hallNamesBuffer = new ArrayList<String>();
        layoutManager = new GridLayoutManager(getActivity(), 2);
        eventsRecyclerView.setLayoutManager(layoutManager);
        hallAdapter = new HallCatAdapter();
        eventsRecyclerView.setAdapter(hallAdapter);

        setHasOptionsMenu(true);
        // Loaded here whatever AppConstant.flagTwo holds: that flag spares the day agenda a second
        // load, and nothing else fills this grid.
        loadHalls(fragmentNo);

        return view;
    }

    /**
     * position indexes the list from getEventDates(). An index out of range throws, and the catch
     * then leaves hallNames empty so the no-result text shows.
     */
    public void loadHalls(int position) {
        try {
            Log.d("Called", "SetData for position" + position);
            hallNames.clear();
            hallNamesBuffer.clear();

            EventsDbAdapter dbAdapter = new EventsDbAdapter(getActivity());
            try {
                dbAdapter.open();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Column index 2 of each row is read as the hall name, and empty names are skipped.
            Cursor cursor = dbAdapter.getEventsByDateOrderedByHall(dbAdapter.getEventDates().get(position));
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (!cursor.getString(2).equals("")) {
                    if (cursor.getString(2).contains("_")) {
                        hallNames.add(cursor.getString(2).replace("_", " "));
                    } else {
                        hallNames.add(cursor.getString(2));
                    }
                }
                cursor.moveToNext();
            }

            if (hallNames.size() > 0) {
                // LinkedHashSet drops duplicates but keeps first-seen order, which is the query's
                // hall order: [A, A, B] becomes [A, B].
                Set<String> duplicateHallRemover = new LinkedHashSet<String>(hallNames);
                hallNames.clear();
                hallNames.addAll(duplicateHallRemover);

            }
            // Skipped when an exception is thrown earlier in the try.
            dbAdapter.close();
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Runs even after an exception, so the grid and the no-result text always match the
        // current hallNames.
        refreshAdapter();
        if (hallNames.size() == 0) {
            eventsRecyclerView.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        } else {
            eventsRecyclerView.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);
        }
    }

    /**
     * The menu must contain these three ids, since each findItem result is dereferenced directly.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem itemNotification = menu.findItem(R.id.itemNotification);
        itemNotification.setVisible(false);
        MenuItem itemSearch = menu.findItem(R.id.itemSearch);
        itemSearch.setVisible(false);
        MenuItem itemFilter = menu.findItem(R.id.itemFilter);
        itemFilter.setVisible(false);
    }

}
