/*
 * Binds the rows of a conflict list. Items with itemId 0 become date headers, and all others
 * become session rows with title, hall, date and time range, status, speakers and an attendance
 * icon. Tapping the icon flips the item's attendance in EventsDbAdapter and starts WillAttendTask
 * when the network is up. It then updates blockCount on each listed event whose id the database
 * reports as conflicting. When the host is EventConflictActivity, each tap then asks it to remove
 * the tapped row from the shared list, which can end with that activity finishing. The adapter
 * itself never adds or removes entries; it only changes fields of existing items.
 */
package com.rallelin.iirsi.eventiirsi;

import android.content.Context;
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

import java.util.ArrayList;

import org.json.JSONArray;

public class EventConflictAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, so removals the caller makes to this list are seen on the next bind and
     * in getItemCount.
     */
    ArrayList<EventDataItems> events;
    private Context context;
    /**
     * One EventsDbAdapter per adapter, opened and closed around each icon tap.
     */
    private EventsDbAdapter dbAdapter;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        fillHolder((RecyclerViewHolder) holder, position);

    }
    public EventConflictAdapter(ArrayList<EventDataItems> events, Context context) {
        this.events = events;
        this.context = context;
        dbAdapter = new EventsDbAdapter(context);
    }

    public RecyclerViewHolder inflateHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerViewHolder holder = null;
        View view;
        // viewType is the item's itemId (see getItemViewType). 0 inflates the header layout and
        // anything else the row layout.
        if (viewType == 0) {
            view = inflater.inflate(R.layout.event_list_header, parent, false);
            holder = new RecyclerViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.event_list_row, parent, false);
            holder = new RecyclerViewHolder(view);
        }
        return holder;
    }

    public void fillHolder(RecyclerViewHolder recyclerViewHolder, final int position) {

        // Header items carry their date in itemTitle as millisecond text, so a non-numeric
        // itemTitle makes parseLong throw. An itemLevel of 0 hides the header text instead.
        if (events.get(position).getItemId() == 0) {
            if (events.get(position).getItemLevel() == 0){
                recyclerViewHolder.headerText.setVisibility(View.GONE);
            }else{
                recyclerViewHolder.headerText.setVisibility(View.VISIBLE);
                recyclerViewHolder.headerText.setText(AppConstant.formatDate(Long.parseLong(events.get(position).getItemTitle())));
            }
        }
        else {
            recyclerViewHolder.rowLayout.setVisibility(View.VISIBLE);
            recyclerViewHolder.taskNameText.setText(events.get(position).getTitle());
            recyclerViewHolder.agendaImage.setVisibility(View.VISIBLE);
            // Underscores in the hall name are shown as spaces, so Hall_A appears as Hall A.
            recyclerViewHolder.placeText.setText(events.get(position).getHall().replace("_"," "));
            // startMillis and endMillis are shown as the session's date and its time range.
            recyclerViewHolder.endTimeText.setText(AppConstant.formatDate(events.get(position).getStartMillis()) + "(" + AppConstant.formatTime(events.get(position).getStartMillis()) + " TO " + AppConstant.formatTime(events.get(position).getEndMillis()) + ")");
            // isCancelled 0 wins over any time check. When the current time equals startMillis or
            // endMillis exactly, no branch matches and a recycled view keeps its previous
            // status text.
            if (events.get(position).getIsCancelled() == 0){
                recyclerViewHolder.statusText.setText("Canceled");
            }else if (AppConstant.getCurrentMillis() < events.get(position).getStartMillis()){
                recyclerViewHolder.statusText.setText("Not Started");
            }else if (AppConstant.getCurrentMillis() > events.get(position).getStartMillis() && AppConstant.getCurrentMillis() < events.get(position).getEndMillis()){
                recyclerViewHolder.statusText.setText("Started");
            }else if (AppConstant.getCurrentMillis() > events.get(position).getEndMillis()){
                recyclerViewHolder.statusText.setText("Completed");
            }
            // thumbUrl is read as a JSON array of speaker names, the same form EventList writes
            // for its sub-events.
            String speakers = null;
            Log.d("EventConflictAdapter",events.get(position).getThumbUrl());
            // Join the speaker names stored as a JSON array
            try {
                // Example: ["A","B"] gives "A, B". An empty array, or text that fails to parse,
                // leaves speakers null.
                JSONArray jsonArray = new JSONArray(events.get(position).getThumbUrl());
                for (int j = 0; j < jsonArray.length(); j++) {
                    if (speakers == null) {
                        speakers = jsonArray.getString(j);
                    } else {
                        speakers += ", " + jsonArray.getString(j);
                    }
                }
            }catch (Exception e){}

            // A null speakers hides the whole speaker block, so an empty array shows no empty
            // speaker label.
            if (speakers != null) {
                recyclerViewHolder.speakerLayout.setVisibility(View.VISIBLE);

                recyclerViewHolder.speakerText.setText(speakers);
            }else {
                recyclerViewHolder.speakerLayout.setVisibility(View.GONE);
            }

            // The listener keeps the position from this bind, so a tap acts on whatever item sits
            // at that index in events when it fires.
            recyclerViewHolder.agendaImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    long startTime = events.get(position).getStartMillis();
                    long endTime = events.get(position).getEndMillis();
                    // attend and notAttend are always opposites. isAttending 0 means attending, so a
                    // tap on it clears attendance (writes 1).
                    boolean attend = events.get(position).getIsAttending()==0;
                    boolean notAttend = events.get(position).getIsAttending()!=0;

                    // A failure to open is only logged, and the conflict lookup below still runs.
                    try {
                        dbAdapter.open();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A null result refuses the tap with a toast and writes nothing. An empty list
                    // still toggles attendance but adjusts no counts.
                    ArrayList<String> conflictEvents = dbAdapter.findConflictingEventIds(startTime,endTime,events.get(position).getDateMillis(),events.get(position).getEventId());
                    if (conflictEvents != null) {
                        int synced = 0;
                        // When online, WillAttendTask is started with notAttend and synced is
                        // written as 0. When offline, nothing is sent and synced is written as 1.
                        if (AppConstant.isNetworkConnected(context)) {
                            new WillAttendTask(context,notAttend,events.get(position).getEventId()).execute();
                        } else {
                            synced = 1;
                        }
                        // Toggle attendance, then update the block counts of the conflicting events
                        dbAdapter.updateAttendingAndSynced(events.get(position).getEventId(),attend ? 1 : 0,synced);
                        events.get(position).setIsAttending(attend ? 1 : 0);
                        // Only conflicting ids that are also present in this list get
                        // adjustBlockCount. When joining, the count call uses false, and a nonzero
                        // result marks blockCount 1. When leaving, it uses true, and a zero
                        // result resets blockCount 0.
                        for (int i = 0; i < events.size(); i++) {
                            // Every matching pair triggers one adjustBlockCount call, so an id
                            // that appears twice in conflictEvents is adjusted twice.
                            for (int j = 0; j < conflictEvents.size(); j++) {
                                if (events.get(i).getEventId().equals(conflictEvents.get(j))) {
                                    if (notAttend) {
                                        if (dbAdapter.adjustBlockCount(conflictEvents.get(j),false) != 0) {
                                            events.get(i).setBlockCount(1);
                                        }
                                    } else {
                                        if (dbAdapter.adjustBlockCount(conflictEvents.get(j),true) == 0) {
                                            events.get(i).setBlockCount(0);
                                        }
                                    }
                                }
                            }
                        }
                    }else {
                        AppConstant.showShortToast(context,"Cannot attend");
                    }
                    dbAdapter.close();
                    // The list is redrawn on both paths, including the Cannot attend one, before
                    // the host acts.
                    notifyDataSetChanged();
                    // In EventConflictActivity the tapped row is then removed. If none remain,
                    // that activity writes its own event's attendance and finishes with result 11.
                    if (context instanceof EventConflictActivity) {
                        ((EventConflictActivity)context).refreshEvents(position);
                    }
                }
            });
            // The icon follows isAttending: 0 shows icon_agenda_2 and anything else icon_agenda_1.
            if(events.get(position).getIsAttending() == 0){
                recyclerViewHolder.agendaImage.setImageResource(R.drawable.icon_agenda_2);
            }else {
                recyclerViewHolder.agendaImage.setImageResource(R.drawable.icon_agenda_1);
            }
            recyclerViewHolder.agendaImage.setTag(position);
        }
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public int getItemViewType(int position) {
        // itemId is returned directly as the view type, so onCreateViewHolder inflates the header
        // for 0 and the row layout for any nonzero itemId.
        return events.get(position).getItemId();
    }

    /**
     * Every holder looks up both the header and row views. findViewById returns null for ids the
     * inflated layout lacks, so a header holder has null row fields and a row holder has a null
     * headerText. fillHolder touches only the fields that match the item's itemId.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder {

        LinearLayout rowLayout,speakerLayout;
        TextView headerText, taskNameText,taskTimeText,endTimeText,speakerText,placeText,statusText;
        ImageView agendaImage;

        public RecyclerViewHolder(View view) {
            super(view);
            try {
                headerText = (TextView) view
                        .findViewById(R.id.txtEventHeader);
            } catch (Exception ex) {

            }

            try {
                rowLayout = (LinearLayout) view
                        .findViewById(R.id.eventRowLayout);
                speakerLayout = (LinearLayout) view
                        .findViewById(R.id.speakerLayout);
                speakerText = (TextView) view
                        .findViewById(R.id.txtSpeaker);
                taskNameText = (TextView) view
                        .findViewById(R.id.txtTaskName);
                taskTimeText = (TextView) view
                        .findViewById(R.id.txtTaskTime);
                placeText = (TextView) view
                        .findViewById(R.id.txtPlace);
                endTimeText = (TextView) view
                        .findViewById(R.id.txtEndTime);
                statusText = (TextView) view
                        .findViewById(R.id.txtTaskStatus);
                agendaImage = (ImageView) view
                        .findViewById(R.id.imageViewAgenda);
            } catch (Exception ex) {

            }
        }
    }
    }
