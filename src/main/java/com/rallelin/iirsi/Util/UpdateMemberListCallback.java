package com.rallelin.iirsi.Util;

public interface UpdateMemberListCallback {

    // position is the list position of the member whose contact request changed.
    void onMemberListUpdate(int position);
}
