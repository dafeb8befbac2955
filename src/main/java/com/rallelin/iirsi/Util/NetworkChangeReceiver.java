package com.rallelin.iirsi.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.rallelin.iirsi.AsyncTask.AddNotesTask;
import com.rallelin.iirsi.AsyncTask.DeleteNotesTask;
import com.rallelin.iirsi.AsyncTask.SaveIplRattings;
import com.rallelin.iirsi.AsyncTask.SyncRattingComment;
import com.rallelin.iirsi.Events.WillAttendTask;
import com.rallelin.iirsi.db.EventsDbAdapter;

import java.sql.SQLException;

/**
 * Once the device is online again, sends what a signed-in user changed offline: will-attend
 * choices, notes and their deletions, session ratings and comments, and IPL ratings.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        attendEventsIfLoggedIn(context);
    }

    public void attendEventsIfLoggedIn(Context context) {
        if (UserDataPreferences.getUserId(context).equals("") || !AppConstant.isNetworkConnected(context)) {
            return;
        }
        EventsDbAdapter dbAdapter = new EventsDbAdapter(context);
        try {
            dbAdapter.open();
            // isSynced 1 marks a change still to be sent; isAttending 0 means attending
            Cursor cursor = dbAdapter.getSyncedEventsCursor();
            while (cursor.moveToNext()) {
                new WillAttendTask(context, cursor.getInt(1) == 0, cursor.getString(0)).execute();
                dbAdapter.updateSynced(cursor.getString(0), 0);
            }
            cursor.close();
            dbAdapter.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        new AddNotesTask(context, null).execute();
        new DeleteNotesTask(context).execute();
        new SyncRattingComment(context).execute();
        new SaveIplRattings(context).execute();
    }
}
