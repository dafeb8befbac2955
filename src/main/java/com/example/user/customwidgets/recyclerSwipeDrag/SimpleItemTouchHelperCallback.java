/*
 * Connects RecyclerView drag and swipe gestures to an ItemTouchHelperAdapter. Moves and swipes
 * reported by ItemTouchHelper are passed on as adapter positions, and view holders that implement
 * ItemTouchHelperViewHolder are told when an item is picked up and when it is released. The
 * allowed directions depend on the layout manager. During a swipe the row fades as it slides, and
 * clearView restores full opacity afterward.
 */
package com.example.user.customwidgets.recyclerSwipeDrag;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Each callback keeps its own flags, so one list's settings do not reach another's.
     */
    public boolean dragEnabled = false;
    public boolean swipeEnabled = false;
    public boolean swipeAllowed = false;

    /**
     * Receives every accepted move and each swipe. It is set once in the constructor.
     */
    private final ItemTouchHelperAdapter adapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter, boolean isDragEnabled, boolean isSwipeEnabled) {

        this.adapter = adapter;
        dragEnabled = isDragEnabled;
        swipeEnabled = isSwipeEnabled;
        if (isDragEnabled || isSwipeEnabled) {
            // swipeAllowed stays false unless this callback enables drag or swipe.
            swipeAllowed = true;
        }
    }

    /**
     * A long press starts a drag only when drag was enabled at construction.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    /**
     * Swipe gestures follow swipeAllowed, not swipeEnabled.
     */
    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeAllowed;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Grids drag in all four directions and cannot be swiped. Other layouts drag vertically
        // and swipe horizontally.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        boolean move = false;
        // Items of different view types are never swapped. Returning false tells ItemTouchHelper
        // that the move did not happen.
        if (source.getItemViewType() != target.getItemViewType()) {
            move = false;
        } else {
            // The adapter's boolean result is not consulted; once the view types match, the move
            // counts as done.
            adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            move = true;
        }
        return move;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        // The direction argument is not forwarded; the adapter receives SwipeDirection.LEFT for a
        // swipe either way.
        adapter.onItemSwiped(viewHolder.getAdapterPosition(), SwipeDirection.LEFT);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Opacity falls linearly with swipe distance. On a 400px row, a dX of -100 gives alpha
            // 0.75, and a full-width swipe gives 0.
            float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            // The translation is set here instead of by super, so the fade and the slide stay in
            // step.
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
                    actionState, isCurrentlyActive);
        }
    }


    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item to change
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Only holders that implement the interface get the selection callback; super still
            // handles every holder.
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder =
                        (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Undoes the fade from onChildDraw so that a returned or recycled row is fully opaque
        // again.
        viewHolder.itemView.setAlpha(1.0f);

        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder =
                    (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }
}
