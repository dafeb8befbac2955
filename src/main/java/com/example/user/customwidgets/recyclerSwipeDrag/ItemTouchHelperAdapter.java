/*
 * Receives list changes from drag and swipe gestures, given as adapter positions.
 */
package com.example.user.customwidgets.recyclerSwipeDrag;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemSwiped(int position, SwipeDirection direction);
}
