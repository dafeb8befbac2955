package com.example.user.customwidgets.recyclerSwipeDrag;

/**
 * The direction SimpleItemTouchHelperCallback reports for a swiped row.
 */
public enum SwipeDirection {
    LEFT
}
