/*
 * Lists conference venues, showing each one's name and address with a directions button.
 * onCreateView parses the stored location array into venues, using an empty array on parse
 * failure, and hands it to VenueAdapter. The adapter reads rows by position through getVenue. The
 * button starts a navigation intent built from that row's lat and lng. The options menu shows
 * notifications and hides search.
 */
package com.rallelin.iirsi.Location;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.UserDataPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueFragment extends Fragment {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private VenueAdapter adapter;

    /**
     * The same array instance the adapter reads, so changes to it change the rows shown.
     */
    public JSONArray venues;
    Menu optionsMenu;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.optionsMenu = menu;
        MenuItem menuItemNotification = menu.findItem(R.id.itemNotification);
        menuItemNotification.setVisible(true);

        MenuItem menuItemSearch = menu.findItem(R.id.itemSearch);
        menuItemSearch.setVisible(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.PollsTheme);
        inflater = inflater.cloneInContext(contextThemeWrapper);
        View rootView = inflater.inflate(R.layout.venue_fragment, container, false);
        setHasOptionsMenu(true);
        String data = UserDataPreferences.getConferenceLocation(getActivity());
        try {
            // Only a JSONException falls back to the empty list. An empty array means zero rows.
            venues = new JSONArray(data);
        } catch (JSONException e) {
            venues = new JSONArray();
            getResources().finishPreloading();
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.venueRecycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new VenueAdapter(venues);
        recyclerView.setAdapter(adapter);
        return rootView;
    }
    public class VenueAdapter extends RecyclerView.Adapter<VenueAdapter.RecyclerViewHolder>{
        JSONArray venues;
        public VenueAdapter(JSONArray array){
            venues = array;
        }
        class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            TextView nameText,addressText;

            Button directionButton;
            public RecyclerViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.txtConferenceName);
                addressText = (TextView) itemView.findViewById(R.id.txtConfAddress);
                directionButton = (Button) itemView.findViewById(R.id.getDirection);
                directionButton.setOnClickListener(this);
            }
            @Override
            public void onClick(View view) {
                try {
                    // During removal getAdapterPosition can return -1. getVenue then returns null,
                    // and the NullPointerException from object.has is caught by the general
                    // handler.
                    JSONObject object = getVenue(getAdapterPosition());
                    String latitude = object.has("lat") ? object.isNull("lat") ? "" : object.getString("lat") : "";
                    String longitude = object.has("lng") ? object.isNull("lng") ? "" : object.getString("lng") : "";
                    // Missing coordinates become empty strings. For example, lat "12.9" and lng
                    // "77.6" give the query 12.9,77.6.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+latitude+","+longitude));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // If no installed app handles the intent, startActivity throws
                    // ActivityNotFoundException, which the general catch logs.
                    startActivity(intent);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Inflates one venue row and binds its views and click handler once, for reuse across
         * positions.
         */
        public RecyclerViewHolder createHolder(ViewGroup parent, int viewType){
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.venueaddress_cell, parent, false);
            return new RecyclerViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public void bindHolder(RecyclerViewHolder holder, int position){
            JSONObject object = getVenue(position);
            try {
                if(object!=null){
                    // Unlike the lat/lng reads, there is no isNull check here, so a key holding
                    // JSON null displays the text "null".
                    holder.nameText.setText((object.has("name")? object.getString("name"):""));
                    holder.addressText.setText((object.has("address")? object.getString("address"):"") );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // The row count comes from the array passed to the constructor.
            return venues.length();
        }

        /**
         * Returns null for an out-of-range position or a non-object element, after logging the
         * exception.
         */
        public JSONObject getVenue(int position){
            JSONObject object = null;
            try {
                object = venues.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
    }
}
