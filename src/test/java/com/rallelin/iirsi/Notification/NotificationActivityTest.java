/*
 * Tests the notification list screen by pushing messages through the push helper, watching the
 * home screen's static notificationBadge and the stored unread count, and then opening the list
 * from the home menu. The rows are read field by field with shownText, so a hidden field counts as
 * empty. Taps are checked through the intent each one records. The badge and the stored count are
 * shared state: pushes raise them, and opening the list brings both back to zero, so the order of
 * steps in the first test matters.
 */
package com.rallelin.iirsi.Notification;

import static com.rallelin.iirsi.GCMNotificationIntentServiceTest.push;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.HomeTestBase;
import com.rallelin.iirsi.MainActivityOld;
import com.rallelin.iirsi.MembersArea.MemberActivity;
import com.rallelin.iirsi.MyAgenda.SessionActivity;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.UserDataPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationActivityTest extends HomeTestBase {

    /** Opens the list from the home screen's menu item, as a tap on it does. */
    private NotificationActivity openList() {
        // Idling the main looper runs the work the activity posted at start, so its rows exist
        // before a test reads them.
        NotificationActivity list = openFromMenu(R.id.itemNotification, NotificationActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static RecyclerView rows(NotificationActivity list) {
        return list.findViewById(R.id.recyclerNotification);
    }

    /** The field's text, or "" when the row hides it. */
    private static String shownText(View row, int id) {
        TextView view = row.findViewById(id);
        // Returning "" for a hidden field lets the tests join several fields with "|" and assert
        // on the row's visible shape; for example, a row whose middle field is gone reads
        // "title||age".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Taps the row; the screen it starts. */
    private static Intent tap(NotificationActivity list, int position) {
        rows(list).getChildAt(position).performClick();
        // The shadow hands out each recorded intent once, so consecutive taps each read their own
        // started screen.
        return shadowOf(list).getNextStartedActivity();
    }

    private static String iso(long millis) {
        // The format renders millis as UTC with milliseconds and a literal Z, the shape given to
        // the pushed updatedAt fields.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    @Test
    public void theBadgeCountsPushesUntilTheListIsOpenedAndRowsOpenTheirScreens() throws Exception {
        // Before any push the badge is hidden, and the list opens to its no-result text instead of
        // an empty RecyclerView.
        assertEquals(View.GONE, MainActivityOld.notificationBadge.getVisibility());
        NotificationActivity empty = openList();
        assertEquals(View.GONE, rows(empty).getVisibility());
        assertEquals("No notification found", ((TextView) empty.findViewById(R.id.txtNoResult)).getText().toString());
        empty.finish();

        // Four pushes use updated_module 0, 10, 11 and 2, and each module decides what its row
        // shows and which screen a tap opens.
        push(new JSONObject().put("updated_module", 0).put("message", "Lunch is served in Hall B."));
        push(new JSONObject().put("updated_module", 10).put("message", "The keynote starts at 10.")
                .put("data", new JSONObject().put("event", new JSONObject().put("id", "e1"))));
        push(new JSONObject().put("updated_module", 11).put("message", "Asha accepted your contact request."));
        // The session change is dated five minutes back, so its row's age reads "5 Minutes ago".
        String changed = iso(AppConstant.getCurrentMillis() - 5 * 60000);
        push(new JSONObject().put("updated_module", 2).put("message", "Session changed").put("updatedAt", changed)
                .put("data", new JSONObject().put("id", "e3").put("title", "Cornea Symposium").put("address", "Hall C")
                        .put("updatedAt", changed)));
        // the session change posts no notification, so three are unread
        assertEquals(View.VISIBLE, MainActivityOld.notificationBadge.getVisibility());
        assertEquals("3", MainActivityOld.notificationBadge.getText().toString());

        NotificationActivity list = openList();
        TestSupport.show(list, "notifications");
        // Opening the list hides the badge and resets the stored count to 0, which is why the
        // badge was checked before this point.
        assertEquals(View.GONE, MainActivityOld.notificationBadge.getVisibility());
        assertEquals(0, UserDataPreferences.getNotificationCount(app));
        assertEquals(View.GONE, list.findViewById(R.id.txtNoResult).getVisibility());
        RecyclerView rows = rows(list);
        // Four rows appear even though the badge counted three, so the session change is listed
        // without adding to the unread count.
        assertEquals(4, rows.getChildCount());
        // Row 0 holds the last push and row 3 the first, so the list runs newest first.
        assertEquals("Cornea Symposium|Hall C|5 Minutes ago", shownText(rows.getChildAt(0), R.id.first_bold) + "|"
                + shownText(rows.getChildAt(0), R.id.first_normal) + "|" + shownText(rows.getChildAt(0), R.id.third_txt));
        // The contact row was pushed moments ago, so its age rounds down to "0 Minutes ago".
        assertEquals("Asha accepted your contact request.|0 Minutes ago",
                shownText(rows.getChildAt(1), R.id.first_bold) + "|" + shownText(rows.getChildAt(1), R.id.third_txt));
        assertEquals("The keynote starts at 10.", shownText(rows.getChildAt(2), R.id.first_bold));
        assertEquals("Lunch is served in Hall B.", shownText(rows.getChildAt(3), R.id.first_bold));

        // Row 0 (module 2) opens SessionActivity with data.id as eventId. Row 1 (module 11) opens
        // MemberActivity. Row 2 (module 10) passes data.event.id. Row 3 (module 0) opens the
        // message view.
        Intent session = tap(list, 0);
        assertEquals(SessionActivity.class.getName(), session.getComponent().getClassName());
        assertEquals("e3", session.getStringExtra("eventId"));
        assertEquals(MemberActivity.class.getName(), tap(list, 1).getComponent().getClassName());
        assertEquals("e1", tap(list, 2).getStringExtra("eventId"));
        Intent message = tap(list, 3);
        // The shadow only records the intent, so the message view is built from it here to check
        // that the text travels in the intent.
        NotificationMessageView view = Robolectric.buildActivity(NotificationMessageView.class, message).setup().get();
        assertEquals("Lunch is served in Hall B.", ((TextView) view.findViewById(R.id.txtViewMessage)).getText().toString());
    }

    @Test
    public void aSessionChangeWithoutItsTimeStillShowsItsTitleAndAddress() throws Exception {
        // No updatedAt is given at either level, and the title and address still show.
        push(new JSONObject().put("updated_module", 2).put("message", "Session changed")
                .put("data", new JSONObject().put("id", "e3").put("title", "Cornea Symposium").put("address", "Hall C")));
        View row = rows(openList()).getChildAt(0);
        assertEquals("Cornea Symposium|Hall C", shownText(row, R.id.first_bold) + "|" + shownText(row, R.id.first_normal));
    }

    @Test
    public void ageIsToldInMinutesHoursDaysAndMonths() throws Exception {
        long now = AppConstant.getCurrentMillis();
        List<String> stored = new ArrayList<>();
        // The ages in minutes trace as follows: -2 lies in the future and reads 0 minutes, 59
        // stays 59 minutes, 150 truncates to 2 hours, 3000 is 50 hours and reads 2 days, and 90000
        // is 62.5 days and reads 2 months.
        for (long minutes : new long[]{-2, 59, 150, 3000, 90000}) {
            stored.add(new JSONObject().put("updated_module", 11).put("message", "m").put("date", now - minutes * 60000).toString());
        }
        // Writing the stored list directly skips push, so each entry's date can be set; the rows
        // keep the saved order.
        UserDataPreferences.saveUpdateNotificationList(app, stored);
        RecyclerView rows = rows(openList());
        List<String> ages = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) ages.add(shownText(rows.getChildAt(i), R.id.third_txt));
        assertEquals(List.of("0 Minutes ago", "59 Minutes ago", "2 Hours ago", "2 Days ago", "2 Months ago"), ages);
    }
}
