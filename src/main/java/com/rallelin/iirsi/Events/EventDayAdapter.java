/*
 * Shows one conference day as a RecyclerView list in which header items (itemId 0) carry a start
 * time and the other items carry session details from EventDataItems. Binding picks the header or
 * the row layout by itemId, then fills status, place and role fields from each item. One holder
 * listener handles three taps: the notes icon opens EventNotesActivity, the agenda icon toggles
 * attendance in EventsDbAdapter and adjusts the block counts of conflicting events in both the
 * database and the list, and the row opens SessionActivity. The list is held by reference, so the
 * owner's changes show after notifyDataSetChanged.
 */
package com.rallelin.iirsi.Events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.MainActivityOld;
import com.rallelin.iirsi.MyAgenda.SessionActivity;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.model.EventDataItems;

import java.util.ArrayList;

public class EventDayAdapter extends RecyclerView.Adapter {

    /**
     * The owner's list, kept by reference: EventDayFragment clears and refills this same list, and
     * the agenda handler changes its items in place.
     */
    ArrayList<EventDataItems> items;
    Context context;
    LayoutInflater inflater;
    /**
     * Built once in the constructor, then opened and closed around each agenda tap.
     */
    EventsDbAdapter dbAdapter;
    /**
     * Passed unchanged to SessionActivity.launch when a row is tapped.
     */
    int fragmentNo;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder builds only RecyclerViewHolder instances.
        bindItem((RecyclerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public EventDayAdapter(ArrayList<EventDataItems> items, Context context, int fragmentNo) {
        super();
        this.items = items;
        this.context = context;
        dbAdapter = new EventsDbAdapter(context);
        inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.fragmentNo = fragmentNo;
    }

    /**
     * View type 0 gets the header layout, and types 1 and 2 both get the event row layout, so an
     * item whose itemId is neither 0 nor 1 is still drawn as a row.
     */
    public RecyclerViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        RecyclerViewHolder viewHolder = null;
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {// for header
            v = inflater.inflate(R.layout.event_list_header, parent, false);
            viewHolder = new RecyclerViewHolder(v);
        } else {// child
            v = inflater.inflate(R.layout.event_list_row, parent, false);
            viewHolder = new RecyclerViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position).getItemId() == 0) {
            return 0;
        } else if (items.get(position).getItemId() == 1) {
            return 1;
        }
        return 2;
    }

    public void bindItem(RecyclerViewHolder viewHolder, int position) {
        // Branches on itemId rather than on the view type, so any itemId other than 0 is bound
        // with the row fields.
        if (items.get(position).getItemId() == 0) {
            try {
                // Header titles are normally start times in milliseconds written as a decimal
                // string by loadEvents. A title that does not parse falls to the catch and is
                // shown as text with each underscore turned into a space, so Main_Hall reads Main
                // Hall.
                long startMillis = Long.parseLong(items.get(position).getItemTitle());
                viewHolder.headerText.setText(AppConstant.formatTime(startMillis));
            } catch (Exception e) {
                if (items.get(position).getItemTitle().contains("_")) {
                    viewHolder.headerText.setText(items.get(position).getItemTitle().replace("_", " "));
                } else
                    viewHolder.headerText.setText(items.get(position).getItemTitle());
            }
        } else {
            viewHolder.taskName.setText(items.get(position).getTitle());
            // The row's time field is always hidden, and only the end time is shown, through
            // endTime.
            viewHolder.taskTime.setVisibility(View.GONE);

            // A non-empty hall is shown with underscores as spaces. " -" and the address
            // value are added only when more than one conference location is stored. A null or
            // empty hall shows the address value alone.
            if (items.get(position).getHall() != null && !items.get(position).getHall().equals("")) {
                if (items.get(position).getHall().contains("_")) {
                    // For example, hall Hall_B, address Annex and a location count of 2 give Hall
                    // B -Annex, while a count of 1 gives just Hall B.
                    viewHolder.place.setText(items.get(position).getHall().replace("_", " ") + (UserDataPreferences.getConferenceLocationCount(context) > 1 ? (" -" + items.get(position).getAddress()) : ""));
                } else
                    viewHolder.place.setText(items.get(position).getHall() + (UserDataPreferences.getConferenceLocationCount(context) > 1 ? (" -" + items.get(position).getAddress()) : ""));
            } else {
                viewHolder.place.setText(items.get(position).getAddress());
            }


            // loadEvents sets isActive from EventsDbAdapter.isNoteDeleted, and true shows the
            // notes icon.
            if (items.get(position).isActive())
                viewHolder.notesIcon.setVisibility(View.VISIBLE);
            else
                viewHolder.notesIcon.setVisibility(View.GONE);

            viewHolder.endTime.setText("End Time " + AppConstant.formatTime(items.get(position).getEndMillis()));
            // isCancelled 0 wins over every time check. When the current time equals the start or
            // end exactly, no branch runs and the status keeps what a recycled row last held.
            if (items.get(position).getIsCancelled() == 0) {
                viewHolder.taskStatus.setText("Canceled");
                viewHolder.taskStatus.setTextColor(context.getResources().getColor(com.coruscate.customwidgets.R.color.gray));
            } else if (AppConstant.getCurrentMillis() < items.get(position).getStartMillis()) {
                viewHolder.taskStatus.setText("Not yet Started");
                viewHolder.taskStatus.setTextColor(context.getResources().getColor(com.coruscate.customwidgets.R.color.gray));
            } else if (AppConstant.getCurrentMillis() > items.get(position).getStartMillis() && AppConstant.getCurrentMillis() < items.get(position).getEndMillis()) {
                viewHolder.taskStatus.setText("Started");
                viewHolder.taskStatus.setTextColor(context.getResources().getColor(com.coruscate.customwidgets.R.color.labelGreen));
            } else if (AppConstant.getCurrentMillis() > items.get(position).getEndMillis()) {
                viewHolder.taskStatus.setText("Completed");
                viewHolder.taskStatus.setTextColor(context.getResources().getColor(com.coruscate.customwidgets.R.color.gray));
            }
            // isAttending is the attending state, which a click on the agenda icon toggles between
            // 0 and 1.
            if (items.get(position).getIsAttending() == 0) {
                viewHolder.agendaIcon.setImageResource(R.drawable.icon_agenda_2);
            } else {
                viewHolder.agendaIcon.setImageResource(R.drawable.icon_agenda_1);
            }
            // The background is reset on every bind, so a recycled view starts from white.
            viewHolder.eventRowLayout.setBackgroundColor(context.getResources().getColor(android.R.color.white));
            // A non-zero blockCount marks a row blocked by an overlapping event, which hides its
            // agenda icon.
            if (items.get(position).getBlockCount() == 0)
                viewHolder.agendaIcon.setVisibility(View.VISIBLE);
            else viewHolder.agendaIcon.setVisibility(View.GONE);

            viewHolder.agendaIcon.setTag(position);

            // Each of the five role lines below shows its layout only for a non-empty name and
            // hides it otherwise. Both branches set visibility because holders are reused across
            // items.
            if (!items.get(position).getChairman().equals("")) {
                viewHolder.chairmanLayout.setVisibility(View.VISIBLE);
                viewHolder.chairman.setText(items.get(position).getChairman());
            } else
                viewHolder.chairmanLayout.setVisibility(View.GONE);

            if (!items.get(position).getCoChairman().equals("")) {
                viewHolder.coChairmanLayout.setVisibility(View.VISIBLE);
                viewHolder.coChairman.setText(items.get(position).getCoChairman());
            } else
                viewHolder.coChairmanLayout.setVisibility(View.GONE);

            if (!items.get(position).getConvenor().equals("")) {
                viewHolder.convenorLayout.setVisibility(View.VISIBLE);
                viewHolder.convenor.setText(items.get(position).getConvenor());
            } else
                viewHolder.convenorLayout.setVisibility(View.GONE);

            if (!items.get(position).getCoConvenor().equals("")) {
                viewHolder.coConvenorLayout.setVisibility(View.VISIBLE);
                viewHolder.coConvenor.setText(items.get(position).getCoConvenor());
            } else
                viewHolder.coConvenorLayout.setVisibility(View.GONE);

            if (!items.get(position).getModerator().equals("")) {
                viewHolder.moderatorLayout.setVisibility(View.VISIBLE);
                viewHolder.moderator.setText(items.get(position).getModerator());
            } else
                viewHolder.moderatorLayout.setVisibility(View.GONE);


        }
    }

    @Override
    public int getItemCount() {
        // Headers and events live in one list, so both are counted.
        return items.size();
    }

    /**
     * Holds the views of either layout, and fields that a layout lacks stay null. Being an inner
     * class, it reaches the adapter's items, context, dbAdapter and fragmentNo from onClick.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView headerText;

        LinearLayout childLayout, eventRowLayout, chairmanLayout, coChairmanLayout,
                convenorLayout, coConvenorLayout, moderatorLayout, speakerLayout;
        TextView taskName;
        TextView taskTime, place, endTime, taskStatus;
        ImageView agendaIcon, notesIcon;
        TextView chairman, coChairman, convenor, coConvenor, moderator, speaker;

        public RecyclerViewHolder(View parent) {
            super(parent);
            // The header lookup has its own try, so the row lookups below still run.
            try {
                headerText = (TextView) parent.findViewById(R.id.txtEventHeader);
            } catch (Exception e) {
            }
            // In a layout without the agenda icon, findViewById yields null and setOnClickListener
            // throws. The empty catch then ends the block, so no listeners are set and any later
            // steps are skipped.
            try {
                childLayout = (LinearLayout) parent.findViewById(R.id.childLayout);
                eventRowLayout = (LinearLayout) parent.findViewById(R.id.eventRowLayout);
                chairmanLayout = (LinearLayout) parent.findViewById(R.id.chairmanLayout);
                coChairmanLayout = (LinearLayout) parent.findViewById(R.id.coChairmanLayout);
                convenorLayout = (LinearLayout) parent.findViewById(R.id.convenorLayout);
                coConvenorLayout = (LinearLayout) parent.findViewById(R.id.coConvenorLayout);
                moderatorLayout = (LinearLayout) parent.findViewById(R.id.moderatorLayout);
                speakerLayout = (LinearLayout) parent.findViewById(R.id.speakerLayout);

                taskName = (TextView) parent.findViewById(R.id.txtTaskName);
                taskTime = (TextView) parent.findViewById(R.id.txtTaskTime);
                place = (TextView) parent.findViewById(R.id.txtPlace);
                endTime = (TextView) parent.findViewById(R.id.txtEndTime);
                taskStatus = (TextView) parent.findViewById(R.id.txtTaskStatus);
                chairman = (TextView) parent.findViewById(R.id.txtChairman);
                coChairman = (TextView) parent.findViewById(R.id.txtCoChairman);
                convenor = (TextView) parent.findViewById(R.id.txtConvenor);
                coConvenor = (TextView) parent.findViewById(R.id.txtCoConvenor);
                moderator = (TextView) parent.findViewById(R.id.txtModerator);
                speaker = (TextView) parent.findViewById(R.id.txtSpeaker);
                agendaIcon = (ImageView) parent.findViewById(R.id.imageViewAgenda);
                notesIcon = (ImageView) parent.findViewById(R.id.imgNotes);
                // All three listeners route to this holder's onClick, which tells them apart by
                // view id.
                agendaIcon.setOnClickListener(this);
                notesIcon.setOnClickListener(this);
                eventRowLayout.setOnClickListener(this);
            } catch (Exception e) {

            }
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.imgNotes) {
                // The eventId and eventName keys match the getStringExtra calls in
                // EventNotesActivity.
                Intent in = new Intent(context, EventNotesActivity.class);
                // The event id and the title, as the event name, are passed on.
                in.putExtra("eventId", items.get(getLayoutPosition()).getEventId());
                in.putExtra("eventName", items.get(getLayoutPosition()).getTitle());
                context.startActivity(in);
            }
            else if (view.getId() == R.id.imageViewAgenda) {
                // This is the position as known to the adapter, and it is used for every lookup in
                // this branch.
                int pos = getAdapterPosition();
                long sessionStartTime = items.get(pos).getStartMillis();
                long sessionEndTime = items.get(pos).getEndMillis();
                // attendingFlag is the new state, the inverse of the current isAttending value.
                int attendingFlag = 0;
                if (items.get(pos).getIsAttending() == 0) {
                    attendingFlag = 1;
                } else {
                    attendingFlag = 0;
                }
                // A row with a non-zero blockCount skips the toggle and database work but still
                // reaches the agenda refresh below. bindItem hides the icon of such a row.
                if (items.get(pos).getBlockCount() == 0) {
                    // find other events with overlapping timing and update their block state
                    boolean offline = false;
                    // A failed open is only logged, so the calls below still run.
                    try {
                        dbAdapter.open();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ArrayList<String> conflictIds = dbAdapter.findConflictingEventIds(sessionStartTime, sessionEndTime, items.get(pos).getDateMillis(), items.get(pos).getEventId());
                    // A null result is the refusal case and only shows a toast. An empty list
                    // still counts as allowed and updates this event alone.
                    if (conflictIds != null) {
                        if (AppConstant.isNetworkConnected(context)) {
                            // The task gets the attending state from before the toggle, as a
                            // boolean.
                            new WillAttendTask(context, items.get(pos).getIsAttending() != 0, items.get(pos).getEventId()).execute();
                            offline = false;
                        } else {
                            offline = true;
                        }

                        // The last argument is 1 when no network was found and the task was not
                        // started, and 0 when the task was started.
                        dbAdapter.updateAttendingAndSynced(items.get(pos).getEventId(), attendingFlag, (offline ? 1 : 0));
                        // The in-memory item is updated to match, so the next bind shows the new
                        // icon.
                        items.get(pos).setIsAttending(attendingFlag);
                        // Only event rows (itemId 1) whose id is in the conflict list are touched.
                        // Each match has its block count adjusted in the database, and its
                        // blockCount changes only in the two cases below.
                        for (int i = 0; i < items.size(); i++) {
                            for (int j = 0; j < conflictIds.size(); j++) {
                                if (items.get(i).getItemId() == 1 && items.get(i).getEventId().equals(conflictIds.get(j))) {
                                    // attendingFlag 0 (attending) sets the block mark, 1 (leaving) clears it
                                    if (attendingFlag == 0) {
                                        int blockCount = dbAdapter.adjustBlockCount(conflictIds.get(j), false);
                                        if (blockCount != 0)
                                            items.get(i).setBlockCount(1);
                                    } else {
                                        int blockCount = dbAdapter.adjustBlockCount(conflictIds.get(j), true);
                                        if (blockCount == 0)
                                            items.get(i).setBlockCount(0);
                                    }
                                }
                            }
                        }
                    } else {
                        AppConstant.showShortToast(context, "Cannot attend");
                    }

                    // Closed on both paths. The whole list is then rebound, because conflicting
                    // rows anywhere in it may have changed.
                    dbAdapter.close();
                    notifyDataSetChanged();
                }
                // Runs for every agenda tap, blocked or not, and refreshes the host's agenda only
                // when the context is MainActivityOld.
                if (context instanceof MainActivityOld) {
                    MainActivityOld activityOld = (MainActivityOld) context;
                    activityOld.agendaRefresher.refresh();
                }
            } else if (view.getId() == R.id.eventRowLayout) {
                // flagTwo is cleared first, and EventDayFragment.onCreateView loads events only
                // while it is false.
                AppConstant.flagTwo = false;
                int coordinates[] = new int[2];
                view.getLocationOnScreen(coordinates);
                // The x coordinate moves from the view's left edge to its horizontal center while
                // y stays at the top: a view at x 40 with width 600 gives 340.
                coordinates[0] = coordinates[0] + view.getWidth() / 2;
                String eventId = items.get(getLayoutPosition()).getEventId();
                // The cast requires the adapter's context to be an Activity, and any other Context
                // throws ClassCastException here.
                SessionActivity.launch(coordinates, (Activity) context, eventId, getLayoutPosition(), fragmentNo, false);
            }
        }
    }
}
