/*
 * Shows one day's agenda, a flat list of header items and session items, in a RecyclerView and
 * handles taps on its rows. getItemViewType returns each item's id, createEventViewHolder inflates
 * a header layout for 0 and a row layout otherwise, and bindItem fills only the views that item
 * type uses. The list is held by reference, so its owner can refill it in place and call
 * notifyDataSetChanged. A tap on a row opens the session screen. A tap on the agenda icon flips
 * the attending flag in the database and in the item, starts a WillAttendTask when online, and
 * then asks the agenda to reload.
 */
package com.rallelin.iirsi.MyAgenda;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Events.WillAttendTask;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.model.EventDataItems;

import java.util.ArrayList;

import org.json.JSONArray;

public class MyAgendaDayAdapter extends RecyclerView.Adapter {

    /**
     * The same list object the caller passed in; clearing or refilling it from outside changes
     * what this adapter shows after a notify call.
     */
    ArrayList<EventDataItems> events;
    /**
     * Passed unchanged to SessionActivity.launch when a row is tapped.
     */
    int dayIndex;
    /**
     * Used as the context for the database, network and preference calls, and receives loadEvents
     * and finish after an icon tap.
     */
    private MyAgenda agenda;
    /**
     * One database helper for the adapter's lifetime; onClick opens it and closes it around each
     * icon tap.
     */
    EventsDbAdapter dbAdapter;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        // The cast holds because onCreateViewHolder only ever creates RecyclerViewHolder
        // instances.
        bindItem((RecyclerViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        return createEventViewHolder(viewGroup, i);
    }

    /**
     * One holder class serves both item types; fields for views missing from the inflated layout
     * stay null, and bindItem touches only the fields its item type uses.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView headerText, taskNameText, taskTimeText, placeText, endTimeText, taskStatusText,
                chairmanText, coChairmanText,convenorText,coConvenorText,moderatorText,speakerText;
        ImageView agendaImage, notesImage;
        LinearLayout eventRowLayout,chairmanLayout, coChairmanLayout,convenorLayout,coConvenorLayout,moderatorLayout,speakerLayout;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            // The header lookup has its own try, so an exception among the row lookups below
            // cannot leave headerText unset.
            try {
                headerText = (TextView) itemView.findViewById(R.id.txtEventHeader);
            } catch (Exception e) {
            }
            try {
                eventRowLayout = (LinearLayout) itemView.findViewById(R.id.eventRowLayout);

                chairmanLayout = (LinearLayout) itemView.findViewById(R.id.chairmanLayout);
                coChairmanLayout = (LinearLayout) itemView.findViewById(R.id.coChairmanLayout);
                convenorLayout = (LinearLayout) itemView.findViewById(R.id.convenorLayout);
                coConvenorLayout = (LinearLayout) itemView.findViewById(R.id.coConvenorLayout);
                moderatorLayout = (LinearLayout) itemView.findViewById(R.id.moderatorLayout);
                speakerLayout = (LinearLayout) itemView.findViewById(R.id.speakerLayout);


                taskNameText = (TextView) itemView.findViewById(R.id.txtTaskName);
                taskTimeText = (TextView) itemView.findViewById(R.id.txtTaskTime);

                placeText = (TextView) itemView.findViewById(R.id.txtPlace);
                endTimeText = (TextView) itemView.findViewById(R.id.txtEndTime);
                taskStatusText = (TextView) itemView.findViewById(R.id.txtTaskStatus);

                agendaImage = (ImageView) itemView.findViewById(R.id.imageViewAgenda);
                notesImage = (ImageView) itemView.findViewById(R.id.imgNotes);

                chairmanText = (TextView) itemView.findViewById(R.id.txtChairman);
                coChairmanText = (TextView) itemView.findViewById(R.id.txtCoChairman);
                convenorText = (TextView) itemView.findViewById(R.id.txtConvenor);
                coConvenorText = (TextView) itemView.findViewById(R.id.txtCoConvenor);
                moderatorText = (TextView) itemView.findViewById(R.id.txtModerator);
                speakerText = (TextView) itemView.findViewById(R.id.txtSpeaker);

                // Both listeners go to onClick, which tells them apart by view id; in a layout
                // without these views the null reference throws, the catch absorbs it, and the
                // holder gets no click handling.
                agendaImage.setOnClickListener(this);
                eventRowLayout.setOnClickListener(this);
            } catch (Exception e) {
            }


        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.eventRowLayout) {
                AppConstant.flagTwo=false;
                int[] loc = new int[2];
                v.getLocationOnScreen(loc);
                // loc starts as the row's top-left corner on screen; adding half the width moves x
                // to the row's centre, so left 0 and width 1080 give x 540, while y stays at the
                // top edge.
                loc[0] += v.getWidth() / 2;
                // The layout position indexes the list as currently laid out, and the same index
                // is passed on to the session screen.
                SessionActivity.launch(loc, agenda, events.get(getLayoutPosition()).getEventId(), getLayoutPosition(), dayIndex, true);
            } else if (v.getId() == R.id.imageViewAgenda) {
                // The adapter position is used here, not the tag set in bindItem.
                int index = getAdapterPosition();
                long sessionStart = events.get(index).getStartMillis();
                long sessionEnd = events.get(index).getEndMillis();
                int attendingFlag;

                // This computes the new isAttending value, flipping it: 0 becomes 1, and any other
                // value becomes 0.
                if (events.get(index).getIsAttending() == 0) {
                    attendingFlag = 1;
                } else {
                    attendingFlag = 0;
                }
                // A click on the icon only changes anything when blockCount is 0.
                if (events.get(index).getBlockCount() == 0) {
                    // toAdd is read before the flag changes, so it is true when the item's current
                    // isAttending is non-zero; it is handed to WillAttendTask.
                    boolean toAdd = events.get(index).getIsAttending() != 0;

                    // An open failure is only printed, and the steps below still run on the
                    // helper.
                    try {
                        dbAdapter.open();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Ids of events overlapping this session's start and end on its date, with
                    // this event's id also passed in; a null result skips every update below, but
                    // the close and the reload still run.
                    ArrayList<String> conflictIds = dbAdapter.findConflictingEventIds(sessionStart, sessionEnd, events.get(index).getDateMillis(),events.get(index).getEventId());

                    if (conflictIds != null) {
                        // internet is reused: after this check it holds the last argument for
                        // updateAttendingAndSynced, 0 when the task was started and 1 when
                        // offline.
                        boolean internet = AppConstant.isNetworkConnected(agenda);
                        // when offline the change is stored as not yet synced
                        if (internet) {
                            new WillAttendTask(agenda, toAdd, events.get(index).getEventId()).execute();
                            internet = false;
                        } else {
                            internet = true;
                        }

                        // The database row and the in-memory item get the same flipped value, so a
                        // rebind before the reload already reflects it.
                        dbAdapter.updateAttendingAndSynced(events.get(index).getEventId(), attendingFlag, internet ? 1 : 0);
                        events.get(index).setIsAttending(attendingFlag);
                        // Each conflicting id is passed to adjustBlockCount with true, one call
                        // per id.
                        for (int i = 0; i < conflictIds.size(); i++) {
                            if (dbAdapter.adjustBlockCount(conflictIds.get(i), true) == 0) {
                            }
                        }
                    }
                    // Closed whether or not conflictIds was null.
                    dbAdapter.close();

                    // The agenda is read again, as after a change on the session screen, so a day
                    // left without sessions loses its header too (the list is the screen's own).
                    agenda.loadEvents();
                    // Checked after agenda.loadEvents returns; with zero or one item left in the
                    // list, the agenda screen is finished.
                    if (events.size() == 1 || events.size() == 0) {
                        agenda.finish();
                    }

                }
            }
        }
    }

    /**
     * Keeps the list by reference; the agenda also serves as the context for the database helper
     * built here.
     */
    public MyAgendaDayAdapter(ArrayList<EventDataItems> list, MyAgenda myAgenda, int dayIndex) {
        events = list;
        agenda = myAgenda;
        this.dayIndex = dayIndex;
        dbAdapter = new EventsDbAdapter(agenda);
    }

    public RecyclerViewHolder createEventViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        RecyclerViewHolder viewHolder = null;
        // view type 0 is a day header, anything else is an event row
        if (viewType == 0) {
            // The parent is passed only for layout params, with false, because RecyclerView
            // attaches the view itself.
            View view = inflater.inflate(R.layout.event_list_header, parent, false);
            viewHolder = new RecyclerViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.event_list_row, parent, false);
            viewHolder = new RecyclerViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {

        // The item id is the view type, so every id other than 0 shares the row layout; the
        // fragment gives event rows 1.
        return events.get(position).getItemId();
    }

    public void bindItem(RecyclerViewHolder holder, int i) {

        if (events.get(i).getItemId() == 0) {
            // A header with item level 0 hides its text; any other level shows its title as a
            // date.
            if (events.get(i).getItemLevel() == 0) {
                holder.headerText.setVisibility(View.GONE);
            } else {
                holder.headerText.setVisibility(View.VISIBLE);
                // The title must be a number string: the fragment stores a start time in
                // milliseconds there, and a non-numeric title makes Long.parseLong throw
                // NumberFormatException out of the bind.
                holder.headerText.setText(AppConstant.formatLongDate(Long.parseLong(events.get(i).getItemTitle())));
            }
        } else {
            // Events with isAttending equal to 1 keep their row but hide all of its content.
            if (events.get(i).getIsAttending() == 1) {
                holder.eventRowLayout.setVisibility(View.GONE);
            } else {
                // Set visible again because holders are recycled, and this one may have been
                // hidden for an attending item.
                holder.eventRowLayout.setVisibility(View.VISIBLE);

                holder.taskNameText.setText(events.get(i).getTitle());

                // Underscores in the hall become spaces, so "Hall_A" shows as "Hall A". The
                // " -" plus address suffix is added only when more than one conference location
                // is configured.
                if (events.get(i).getHall() != null && !events.get(i).getHall().equals("")) {
                    if (!events.get(i).getHall().contains("_")) {
                        // With two locations configured, hall "Hall A" and address "Annex" give
                        // "Hall A -Annex"; with one location the result is just "Hall A".
                        holder.placeText.setText(events.get(i).getHall() + (UserDataPreferences.getConferenceLocationCount(agenda) > 1 ? " -" + events.get(i).getAddress() : ""));
                    } else {
                        holder.placeText.setText(events.get(i).getHall().replace("_", " ") + (UserDataPreferences.getConferenceLocationCount(agenda) > 1 ? " -" + events.get(i).getAddress() : ""));
                    }
                } else {
                    // When the hall is empty or null, only the address value is shown.
                    holder.placeText.setText(events.get(i).getAddress());
                }


                // notesImage follows isActive, which the fragment fills from isNoteDeleted for
                // this event id.
                if (events.get(i).isActive()) {
                    holder.notesImage.setVisibility(View.VISIBLE);
                } else {
                    holder.notesImage.setVisibility(View.GONE);
                }


                // Despite the view's name, this shows both start and end times, joined by " TO ".
                holder.endTimeText.setText(AppConstant.formatTime(events.get(i).getStartMillis()) + " TO " + AppConstant.formatTime(events.get(i).getEndMillis()));

                // An isCancelled of 0 shows "Canceled" no matter what the current time is.
                if (events.get(i).getIsCancelled() == 0) {
                    holder.taskStatusText.setText("Canceled");
                } else if (AppConstant.getCurrentMillis() < events.get(i).getStartMillis()) {
                    // This branch and the two below use strict comparisons, so a current time
                    // exactly at the start or the end matches none of them, and the text from an
                    // earlier bind of this recycled holder stays.
                    holder.taskStatusText.setText("Not Started");
                } else if (AppConstant.getCurrentMillis() > events.get(i).getStartMillis() && AppConstant.getCurrentMillis() < events.get(i).getEndMillis()) {
                    holder.taskStatusText.setText("Started");
                } else if (AppConstant.getCurrentMillis() > events.get(i).getEndMillis()) {
                    holder.taskStatusText.setText("Completed");
                }

                holder.agendaImage.setVisibility(View.VISIBLE);

                // The icon marks isAttending 0 apart from every other value.
                if (events.get(i).getIsAttending() == 0) {
                    holder.agendaImage.setImageResource(R.drawable.icon_agenda_2);
                } else {
                    holder.agendaImage.setImageResource(R.drawable.icon_agenda_1);
                }
                holder.agendaImage.setTag(i);

                String name = null;
                try {
                    // thumbUrl is read as a JSON array of names joined with ", ", so ["A","B"]
                    // gives "A, B"; an empty array, or text that does not parse, leaves name null
                    // and the speaker line hidden.
                    JSONArray arr = new JSONArray(events.get(i).getThumbUrl());
                    for (int j = 0; j < arr.length(); j++) {
                        if (name == null) {
                            name = arr.getString(j);
                        } else {
                            name = name + ", " + arr.getString(j);
                        }
                    }
                } catch (Exception e) {
                }

                if (name != null) {
                    holder.speakerLayout.setVisibility(View.VISIBLE);
                    holder.speakerText.setText(name);
                } else {
                    holder.speakerLayout.setVisibility(View.GONE);
                }


                // Each optional line shows only when its field is not empty.
                if (!events.get(i).getChairman().equals("")) {
                    holder.chairmanLayout.setVisibility(View.VISIBLE);
                    holder.chairmanText.setText(events.get(i).getChairman());
                } else {
                    // Each else branch here hides its line again, because a recycled holder may
                    // still show a previous item's value.
                    holder.chairmanLayout.setVisibility(View.GONE);
                }

                if (!events.get(i).getCoChairman().equals("")) {
                    holder.coChairmanLayout.setVisibility(View.VISIBLE);
                    holder.coChairmanText.setText(events.get(i).getCoChairman());
                } else {
                    holder.coChairmanLayout.setVisibility(View.GONE);
                }

                if (!events.get(i).getConvenor().equals("")) {
                    holder.convenorLayout.setVisibility(View.VISIBLE);
                    holder.convenorText.setText(events.get(i).getConvenor());
                } else {
                    holder.convenorLayout.setVisibility(View.GONE);
                }


                if (!events.get(i).getCoConvenor().equals("")) {
                    holder.coConvenorLayout.setVisibility(View.VISIBLE);
                    holder.coConvenorText.setText(events.get(i).getCoConvenor());
                } else {
                    holder.coConvenorLayout.setVisibility(View.GONE);
                }

                if (!events.get(i).getModerator().equals("")) {
                    holder.moderatorLayout.setVisibility(View.VISIBLE);
                    holder.moderatorText.setText(events.get(i).getModerator());
                } else {
                    holder.moderatorLayout.setVisibility(View.GONE);
                }

            }

        }
    }

    @Override
    public int getItemCount() {

        // Counts header items and event items alike, from the shared list.
        return events.size();
    }

}
