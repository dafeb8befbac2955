package com.rallelin.iirsi.Util;

public interface ItemSwipeDeleted {

    // Called before the swiped row is removed from the list.
    void onSwipeDeleteAt(int position, String noteId);

    // Called after the row has been removed.
    void onSwipeDelete();
}
