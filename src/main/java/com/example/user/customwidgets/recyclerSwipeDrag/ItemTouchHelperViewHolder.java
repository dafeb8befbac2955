package com.example.user.customwidgets.recyclerSwipeDrag;

public interface ItemTouchHelperViewHolder {

    /**
     * Called when this holder becomes the active drag or swipe item.
     */
    void onItemSelected();

    /**
     * Called when the {@link ItemTouchHelper} has completed the move or swipe, and the active item
     * state should be cleared.
     */
    void onItemClear();
}
