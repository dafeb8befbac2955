/*
 * Shows each NotesData as a notes_row with its event name and note text, and handles the two
 * gestures the list supports. Tapping a row opens EventNotesActivity for that note's event, but
 * only when the adapter's context is a NotesListActivity, which receives the result under request
 * code 91. Swiping a row reports it to the ItemSwipeDeleted listener and removes the row; moving
 * rows is refused.
 */
package com.rallelin.iirsi.Events;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.user.customwidgets.recyclerSwipeDrag.ItemTouchHelperAdapter;
import com.example.user.customwidgets.recyclerSwipeDrag.SwipeDirection;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.ItemSwipeDeleted;
import com.rallelin.iirsi.model.NotesData;

import java.util.ArrayList;

/**
 * Recycler view adapter for Notes list
 */


public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.RecyclerViewHolder> implements ItemTouchHelperAdapter {

    ArrayList<NotesData> items = new ArrayList<>();
    Context context;
    ItemSwipeDeleted swipeListener;

    public NotesAdapter(ArrayList<NotesData> list, Context ctx, ItemSwipeDeleted itemSwipeDeleted) {
        // items is the caller's own list object, and setItems refills that same object. Changes
        // made through either reference show in both until the caller points its variable at
        // another list.
        this.items = list;
        context = ctx;
        swipeListener = itemSwipeDeleted;
    }

    //view holder for the list
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView eventNameText, noteText;

        public RecyclerViewHolder(View view) {
            super(view);

            noteText = (TextView) view.findViewById(R.id.txtNotes);
            eventNameText = (TextView) view.findViewById(R.id.txtNotesEventName);
            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            Intent notesArticleIntent = new Intent(context, EventNotesActivity.class);
            // getLayoutPosition gives the row's current place in items, which swipes may have
            // shifted since the row was bound.
            notesArticleIntent.putExtra("eventId", items.get(getLayoutPosition()).getEventId());
            notesArticleIntent.putExtra("eventName", items.get(getLayoutPosition()).getEventName());

            if (context instanceof NotesListActivity) {
                ((NotesListActivity) context).startActivityForResult(notesArticleIntent, 91);
            }

        }
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createRowHolder(viewGroup, viewType);
    }

    //this method creates the view holder for each row of the adapter
    public RecyclerViewHolder createRowHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notes_row, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder recyclerViewHolder, int position) {
        bindRow(recyclerViewHolder, position);
    }

    //this function binds the data for each row of the list
    public void bindRow(RecyclerViewHolder holder, final int position) {
        holder.eventNameText.setText(items.get(position).getEventName());
        holder.noteText.setText(items.get(position).getNote());
    }

    public void setItems(ArrayList<NotesData> list) {
        // list must be a different object from items; otherwise clearing first would empty both
        // before the copy.
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
// do nothing
        return false;
    }

    @Override
    public void onItemSwiped(int position, SwipeDirection direction) {
        // The listener is told before the row is removed, so items.get(position) still holds the
        // swiped note. onSwipeDelete runs afterwards, once the list has shrunk.
        swipeListener.onSwipeDeleteAt(position, items.get(position).getEventId());
        items.remove(position);
        notifyItemRemoved(position);
        swipeListener.onSwipeDelete();
    }
}
