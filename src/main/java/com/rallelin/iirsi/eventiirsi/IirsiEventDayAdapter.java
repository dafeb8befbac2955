/*
 * Binds one day's list of EventDataItems into a RecyclerView with header rows and two kinds of
 * event rows, and lets the user toggle attendance on an event through its agenda icon. A click
 * inverts the row's isAttending and asks EventsDbAdapter for conflicting event ids. With a
 * non-null result it writes the new attending and synced flags, starts a WillAttendTask when
 * online, adjusts the blockCount of the matching rows in the shared list, and redraws every row. A
 * blocked row, or a null conflict list, goes to openConflictActivity instead, which may start
 * EventConflictActivity through the hosting EventList. The single dbAdapter is opened and closed
 * around each such use rather than held open.
 */
package com.rallelin.iirsi.eventiirsi;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Events.WillAttendTask;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.model.EventDataItems;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Adapter for one day's event list. Each item's itemId picks the row kind: 0 is a date or hall
 * header, 1 is an event with chairman, convenor and moderator roles, and any other value is an
 * event with speakers and an attendance toggle.
 */
public class IirsiEventDayAdapter extends RecyclerView.Adapter<IirsiEventDayAdapter.RecyclerViewHolder> {
    /**
     * Used for resources, the network check, WillAttendTask and the conflict screen; the conflict
     * screen only starts when this is an EventList.
     */
    Context context;
    ArrayList<EventDataItems> items;
    LayoutInflater inflater;
    /**
     * One instance shared by every click and by openConflictActivity, each of which calls open()
     * and close() on it.
     */
    EventsDbAdapter dbAdapter;

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * The list is stored by reference, so setIsAttending and setBlockCount calls made here also
     * change the caller's items.
     */
    public IirsiEventDayAdapter(ArrayList<EventDataItems> items, Context context) {
        this.items = items;
        this.context = context;
        // Only constructed here; each use opens it first.
        dbAdapter = new EventsDbAdapter(this.context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * The layout depends only on the view type, so rows of types 1 and 2 share one layout and
     * bindHolder decides which sections of it show.
     */
    public RecyclerViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerViewHolder holder;

        // A recycled type 1 or type 2 row keeps its old visibilities, which is why bindHolder sets
        // every section it depends on for each bind.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.event_list_header, parent, false);
            holder = new RecyclerViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.event_list_row, parent, false);
            holder = new RecyclerViewHolder(view);
        }

        return holder;
    }

    /**
     * Any itemId other than 0 or 1 is treated as type 2.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position).getItemId() == 0) {
            return 0;
        } else if (items.get(position).getItemId() == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Holds the views for both layouts. Each block of lookups runs against either layout, and any
     * exception stops the rest of that block and is swallowed. Fields missing from the inflated
     * layout therefore stay null, and bindHolder only reads the row fields for item types 1 and 2.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView headerText;
        LinearLayout childLayout;
        LinearLayout eventRowLayout;

        TextView taskName;
        TextView taskTime;
        TextView place;
        TextView endTime;
        TextView taskStatus;

        TextView chairman;
        TextView coChairman;
        TextView convenor;
        TextView coConvenor;
        TextView moderator;
        TextView speaker;

        LinearLayout chairmanLayout;
        LinearLayout coChairmanLayout;
        LinearLayout convenorLayout;
        LinearLayout coConvenorLayout;
        LinearLayout moderatorLayout;
        LinearLayout speakerLayout;

        ImageView agendaImage;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            // This lookup has its own try so that a failure here cannot skip the row lookups
            // below.
            try {
                headerText = (TextView) itemView.findViewById(R.id.txtEventHeader);
            } catch (Exception e) {
            }

            try {
                childLayout = (LinearLayout) itemView.findViewById(R.id.childLayout);
                eventRowLayout = (LinearLayout) itemView.findViewById(R.id.eventRowLayout);

                chairmanLayout = (LinearLayout) itemView.findViewById(R.id.chairmanLayout);
                coChairmanLayout = (LinearLayout) itemView.findViewById(R.id.coChairmanLayout);
                convenorLayout = (LinearLayout) itemView.findViewById(R.id.convenorLayout);
                coConvenorLayout = (LinearLayout) itemView.findViewById(R.id.coConvenorLayout);
                moderatorLayout = (LinearLayout) itemView.findViewById(R.id.moderatorLayout);
                speakerLayout = (LinearLayout) itemView.findViewById(R.id.speakerLayout);

                taskName = (TextView) itemView.findViewById(R.id.txtTaskName);
                taskTime = (TextView) itemView.findViewById(R.id.txtTaskTime);
                place = (TextView) itemView.findViewById(R.id.txtPlace);
                endTime = (TextView) itemView.findViewById(R.id.txtEndTime);
                taskStatus = (TextView) itemView.findViewById(R.id.txtTaskStatus);

                chairman = (TextView) itemView.findViewById(R.id.txtChairman);
                coChairman = (TextView) itemView.findViewById(R.id.txtCoChairman);
                convenor = (TextView) itemView.findViewById(R.id.txtConvenor);
                coConvenor = (TextView) itemView.findViewById(R.id.txtCoConvenor);
                moderator = (TextView) itemView.findViewById(R.id.txtModerator);
                speaker = (TextView) itemView.findViewById(R.id.txtSpeaker);

                agendaImage = (ImageView) itemView.findViewById(R.id.imageViewAgenda);
                // The holder is the listener, and onClick acts only when the clicked view is the
                // agenda icon.
                agendaImage.setOnClickListener(this);
            } catch (Exception e) {
            }
        }

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.imageViewAgenda) {
                int position = getAdapterPosition();
                long startTime = items.get(position).getStartMillis();
                long endTime = items.get(position).getEndMillis();
                // The new flag is the inverse of the stored one: 0 becomes 1, and any non-zero
                // value such as 1 or 2 becomes 0.
                int attendingFlag;
                if (items.get(position).getIsAttending() == 0) {
                    attendingFlag = 1;
                } else {
                    attendingFlag = 0;
                }
                // A blockCount of 0 lets the toggle run here; any other count sends the user
                // straight to the conflict screen.
                if (items.get(position).getBlockCount() == 0) {
                    // Taken before the toggle, so WillAttendTask receives the previous attendance
                    // state, not the new attendingFlag.
                    boolean willAttend = items.get(position).getIsAttending() != 0;
                    // A failure to open is only printed, and the calls below still run against the
                    // adapter.
                    try {
                        dbAdapter.open();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ArrayList<String> eventIds = dbAdapter.findConflictingEventIds(startTime, endTime, items.get(position).getDateMillis(), items.get(position).getEventId());
                    // A non-null list, even an empty one, lets the toggle go ahead; null means the
                    // conflict screen must decide.
                    if (eventIds != null) {
                        int synced;
                        // synced is stored as 0 when WillAttendTask was started because the
                        // network is up, and as 1 when offline, together with the new attending
                        // flag.
                        if (AppConstant.isNetworkConnected(context)) {
                            new WillAttendTask(context, willAttend, items.get(position).getEventId()).execute();
                            synced = 0;
                        } else {
                            synced = 1;
                        }
                        dbAdapter.updateAttendingAndSynced(items.get(position).getEventId(), attendingFlag, synced);
                        // Updating the in-memory item lets the rebind after notifyDataSetChanged
                        // show the new icon without a reload.
                        items.get(position).setIsAttending(attendingFlag);
                        // Only event rows (types 1 and 2) whose event id is in the conflict list
                        // have their block state changed.
                        for (int i = 0; i < items.size(); i++) {
                            // Every row is compared with every id, so adjustBlockCount runs once
                            // for each matching row-and-id pair; an id found in two rows is
                            // adjusted twice.
                            for (int j = 0; j < eventIds.size(); j++) {
                                if (items.get(i).getItemId() != 0) {
                                    if (items.get(i).getEventId().equals(eventIds.get(j))) {
                                        // Attending (attendingFlag 0) blocks a conflicting row while
                                        // adjustBlockCount returns non-zero. Leaving unblocks it
                                        // only when the count comes back 0.
                                        if (attendingFlag == 0) {// will attend
                                            // Only the returned count matters here: blockCount is
                                            // set to the fixed value 1, not to the number
                                            // returned.
                                            if (dbAdapter.adjustBlockCount(eventIds.get(j), false) != 0) {
                                                items.get(i).setBlockCount(1);
                                            }
                                        } else {// not will attend
                                            if (dbAdapter.adjustBlockCount(eventIds.get(j), true) == 0) {
                                                items.get(i).setBlockCount(0);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {//open conflict activity
                        openConflictActivity(startTime, endTime, items.get(position).getEventId(), items.get(position).getDateMillis(), position);
                    }
                    // On the else branch openConflictActivity has already opened and closed this
                    // same adapter on its own.
                    dbAdapter.close();
                    // A full refresh is needed because rows other than the clicked one may have
                    // had their blockCount changed.
                    notifyDataSetChanged();
                } else {

                    openConflictActivity(startTime, endTime, items.get(position).getEventId(), items.get(position).getDateMillis(), position);
                }
            }
        }
    }

    /**
     * Header rows show a formatted time or a title text; rows with itemId 1 and 2 fill the shared
     * row layout, each hiding the sections the other uses. Items whose itemId is neither 0, 1 nor
     * 2 get the row layout from createHolder, but no branch here binds them.
     */
    public void bindHolder(final RecyclerViewHolder holder, int position) {
        if (items.get(position).getItemId() == 0) {

            try {
                // A numeric title is read as epoch millis and formatted. A title such as Hall_A
                // throws NumberFormatException and falls to the text branch, which shows Hall A.
                long headerTime = Long.parseLong(items.get(position).getItemTitle());
                holder.headerText.setText(AppConstant.formatTime(headerTime));
            } catch (Exception e) {
                try {
                    if (items.get(position).getItemTitle().contains("_")) {
                        holder.headerText.setText(items.get(position).getItemTitle().replace("_", " "));
                    } else {
                        holder.headerText.setText(items.get(position).getItemTitle());
                    }
                } catch (Exception e1) {
                    // Reached only when the title itself is null or the header view is missing;
                    // the header then keeps its old text.
                    Log.e("IirsiEventDayAdapter", "error 82");
                }
            }
        } else if (items.get(position).getItemId() == 1) {
            // Role rows hide the agenda icon and the speaker section and show the place.
            holder.agendaImage.setVisibility(View.GONE);
            holder.place.setVisibility(View.VISIBLE);
            holder.speakerLayout.setVisibility(View.GONE);


            holder.taskName.setText(items.get(position).getTitle());
            holder.taskTime.setVisibility(View.GONE);
            // A null address skips setText, so the place view keeps whatever text it already had.
            if (items.get(position).getAddress() != null) {
                if (items.get(position).getAddress().contains("_")) {
                    holder.place.setText(items.get(position).getAddress().replace("_", " "));
                } else {
                    holder.place.setText(items.get(position).getAddress());
                }
            }

            // Shows the formatted start, the literal " TO ", then the formatted end, in one view.
            holder.endTime.setText(AppConstant.formatTime(items.get(position).getStartMillis()) + " TO " + AppConstant.formatTime(items.get(position).getEndMillis()));


            // The cancelled check comes first and then the time checks in order. When the current
            // time equals startMillis or endMillis exactly, no branch matches and taskStatus keeps
            // its previous text and colour.
            if (items.get(position).getIsCancelled() == 0) {
                holder.taskStatus.setText("Canceled");
                holder.taskStatus.setTextColor(context.getResources().getColor(com.coruscate.customwidgets.R.color.gray));
            } else if (AppConstant.getCurrentMillis() < items.get(position).getStartMillis()) {
                holder.taskStatus.setText("Not yet Started");
                holder.taskStatus.setTextColor(context.getResources().getColor(com.coruscate.customwidgets.R.color.gray));
            } else if (AppConstant.getCurrentMillis() > items.get(position).getStartMillis() && AppConstant.getCurrentMillis() < items.get(position).getEndMillis()) {
                holder.taskStatus.setText("Started");
                holder.taskStatus.setTextColor(context.getResources().getColor(com.coruscate.customwidgets.R.color.labelGreen));
            } else if (AppConstant.getCurrentMillis() > items.get(position).getEndMillis()) {
                holder.taskStatus.setText("Completed");
                holder.taskStatus.setTextColor(context.getResources().getColor(com.coruscate.customwidgets.R.color.gray));
            }

            holder.eventRowLayout.setBackgroundColor(context.getResources().getColor(android.R.color.white));

            // Each role section shows only for a non-empty name. The getters are dereferenced
            // directly, so they must not return null.
            if (!items.get(position).getChairman().equals("")) {
                holder.chairmanLayout.setVisibility(View.VISIBLE);
                holder.chairman.setText(items.get(position).getChairman());
            } else {
                holder.chairmanLayout.setVisibility(View.GONE);
            }

            if (!items.get(position).getCoChairman().equals("")) {
                holder.coChairmanLayout.setVisibility(View.VISIBLE);
                holder.coChairman.setText(items.get(position).getCoChairman());
            } else {
                holder.coChairmanLayout.setVisibility(View.GONE);
            }

            if (!items.get(position).getConvenor().equals("")) {
                holder.convenorLayout.setVisibility(View.VISIBLE);
                holder.convenor.setText(items.get(position).getConvenor());
            } else {
                holder.convenorLayout.setVisibility(View.GONE);
            }

            if (!items.get(position).getCoConvenor().equals("")) {
                holder.coConvenorLayout.setVisibility(View.VISIBLE);
                holder.coConvenor.setText(items.get(position).getCoConvenor());
            } else {
                holder.coConvenorLayout.setVisibility(View.GONE);
            }

            if (!items.get(position).getModerator().equals("")) {
                holder.moderatorLayout.setVisibility(View.VISIBLE);
                holder.moderator.setText(items.get(position).getModerator());
            } else {
                holder.moderatorLayout.setVisibility(View.GONE);
            }
            // The tag is set even though the icon is hidden on this row type.
            holder.agendaImage.setTag(position);
        } else if (items.get(position).getItemId() == 2) {
            // Speaker rows show the agenda icon and hide the place and every role section; the
            // place text is still set below while hidden.
            holder.agendaImage.setVisibility(View.VISIBLE);
            holder.place.setVisibility(View.GONE);

            holder.chairmanLayout.setVisibility(View.GONE);
            holder.coChairmanLayout.setVisibility(View.GONE);
            holder.convenorLayout.setVisibility(View.GONE);
            holder.coConvenorLayout.setVisibility(View.GONE);
            holder.moderatorLayout.setVisibility(View.GONE);

            holder.taskName.setText(items.get(position).getTitle());
            holder.taskTime.setVisibility(View.GONE);
            if (items.get(position).getAddress() != null) {
                if (items.get(position).getAddress().contains("_")) {
                    holder.place.setText(items.get(position).getAddress().replace("_", " "));
                } else {
                    holder.place.setText(items.get(position).getAddress());
                }
            }


            holder.endTime.setText(AppConstant.formatTime(items.get(position).getStartMillis()) + " TO " + AppConstant.formatTime(items.get(position).getEndMillis()));

            Log.d("IirsiEventDayAdapter", "eventList.get(position).getIsCancelled():" + items.get(position).getIsCancelled());
            if (items.get(position).getIsCancelled() == 0) {
                holder.taskStatus.setText("Canceled");
                holder.taskStatus.setTextColor(context.getResources().getColor(com.coruscate.customwidgets.R.color.gray));

            } else if (AppConstant.getCurrentMillis() < items.get(position).getStartMillis()) {
                holder.taskStatus.setText("Not yet Started");
                holder.taskStatus.setTextColor(context.getResources().getColor(com.coruscate.customwidgets.R.color.gray));
            } else if (AppConstant.getCurrentMillis() > items.get(position).getStartMillis() && AppConstant.getCurrentMillis() < items.get(position).getEndMillis()) {
                holder.taskStatus.setText("Started");
                holder.taskStatus.setTextColor(context.getResources().getColor(com.coruscate.customwidgets.R.color.labelGreen));
            } else if (AppConstant.getCurrentMillis() > items.get(position).getEndMillis()) {
                holder.taskStatus.setText("Completed");
                holder.taskStatus.setTextColor(context.getResources().getColor(com.coruscate.customwidgets.R.color.gray));
            }

            holder.eventRowLayout.setBackgroundColor(context.getResources().getColor(android.R.color.white));

            String speakerResult = null;
            try {
                // thumbUrl is parsed as a JSON array of speaker names joined with ", ": ["A","B"]
                // gives "A, B". An empty array or a parse failure leaves speakerResult null, and
                // the section is hidden.
                JSONArray speakerJSONArray = new JSONArray(items.get(position).getThumbUrl());
                for (int i = 0; i < speakerJSONArray.length(); i++) {
                    if (speakerResult == null) {
                        speakerResult = speakerJSONArray.getString(i);

                    } else {
                        speakerResult = speakerResult + ", " + speakerJSONArray.getString(i);

                    }
                }

            } catch (Exception e) {
            }


            if (speakerResult != null) {
                holder.speakerLayout.setVisibility(View.VISIBLE);
                holder.speaker.setText(speakerResult);

            } else {
                holder.speakerLayout.setVisibility(View.GONE);
            }

            holder.agendaImage.setTag(position);

            // The agenda icon reflects the current attendance state: icon_agenda_2 when isAttending
            // is 0.
            if (items.get(position).getIsAttending() == 0) {
                holder.agendaImage.setImageResource(R.drawable.icon_agenda_2);
            } else {
                holder.agendaImage.setImageResource(R.drawable.icon_agenda_1);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Looks up overlapping ids for the event. Only for a non-null result and an EventList context
     * does it store the row position on the activity and start EventConflictActivity for a result
     * with request code 11. An SQLException is printed, and close is then skipped.
     */
    private void openConflictActivity(long startTime, long endTime, String eventId, long eventDate, int position) {
        try {
            dbAdapter.open();
            ArrayList<String> eventIds = dbAdapter.findOverlappingEventIds(startTime, endTime, eventDate, eventId);
            if (eventIds != null) {

                Intent i = new Intent(context, EventConflictActivity.class);
                i.putExtra("eventId", eventId);
                i.putExtra("position", position);
                i.putExtra("startTime", startTime);
                i.putExtra("endTime", endTime);
                i.putExtra("date", eventDate);
                // Any other context type means nothing is started, and the click has no visible
                // effect.
                if (context instanceof EventList) {
                    ((EventList) context).returnPosition = position;
                    ((EventList) context).startActivityForResult(i, 11);
                }
            }

            dbAdapter.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
