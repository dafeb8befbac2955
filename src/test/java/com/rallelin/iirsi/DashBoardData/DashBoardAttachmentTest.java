/*
 * Robolectric tests for the attachments screen, opened from the home menu. Helpers read its
 * RecyclerView rows: names gives the visible titles, row finds one row by title, and shows encodes
 * which of the download icon, progress pie and open button are visible. storedDownloadStatus reads
 * the status kept in the local attachments table. The tests cover search filtering, saving a
 * download under "Conference/" in external storage, opening it through a viewer intent, listing
 * offline from the stored table, the storage permission request, a failed download, and a download
 * that finishes on its own attachment while the list is filtered.
 */
package com.rallelin.iirsi.DashBoardData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.HomeTestBase;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.db.CommonTables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashBoardAttachmentTest extends HomeTestBase {

    /** Opens the attachments from the home screen's menu item and waits for the list. */
    private DashBoardAttachment open() throws Exception {
        // Returns only once the list has at least one child, so callers can read rows straight
        // away.
        DashBoardAttachment screen = openFromMenu(R.id.itemAttachment, DashBoardAttachment.class);
        TestSupport.waitUntil(() -> list(screen).getChildCount() > 0);
        return screen;
    }

    private static RecyclerView list(DashBoardAttachment screen) {
        return screen.findViewById(R.id.recylerDashBoardAttachment);
    }

    private static List<String> names(DashBoardAttachment screen) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(screen);
        // A list that is not visible counts as showing no names, whatever children it still holds.
        if (list.getVisibility() != View.VISIBLE) return names;
        // Only children currently laid out are read, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtAttachmentName)).getText().toString());
        }
        return names;
    }

    private static View row(DashBoardAttachment screen, String name) {
        RecyclerView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txtAttachmentName)).getText().toString().equals(name)) return row;
        }
        // Fails the test and names the missing title, rather than returning null.
        throw new AssertionError("no row " + name);
    }

    /** Which of download, pie and open the row shows. */
    private static String shows(View row) {
        // Joins the names of the visible parts. A row with only its open button visible gives
        // "open"; one with both the icon and the pie visible would give "downloadpie".
        return (row.findViewById(R.id.imageviewDownload).getVisibility() == View.VISIBLE ? "download" : "")
                + (row.findViewById(R.id.progressPieView).getVisibility() == View.VISIBLE ? "pie" : "")
                + (row.findViewById(R.id.btnOpen).getVisibility() == View.VISIBLE ? "open" : "");
    }

    /**
     * Opens its own CommonTables and scans every row of queryAttachments. It keeps the int in
     * column 7 of the row whose column 0 equals id, so -1 means no row matched and a later
     * duplicate id wins.
     */
    private int storedDownloadStatus(String id) throws Exception {
        CommonTables tables = new CommonTables(app);
        tables.open();
        Cursor cursor = tables.queryAttachments();
        int status = -1;
        while (cursor.moveToNext()) {
            if (cursor.getString(0).equals(id)) status = cursor.getInt(7);
        }
        cursor.close();
        tables.close();
        return status;
    }

    private static File saved(String fileName) {
        return new File(Environment.getExternalStorageDirectory(), "Conference/" + fileName);
    }

    private void grantStorage() {
        // Granted on the application shadow, so a download click goes straight to downloading
        // instead of asking for the permission.
        shadowOf(app).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void attachmentsAreListedSearchedDownloadedOpenedAndKeptForOffline() throws Exception {
        grantStorage();
        DashBoardAttachment screen = open();
        // The order is checked as well as the contents.
        assertEquals(List.of("Scientific Programme", "Welcome Note", "Venue Map"), names(screen));

        SearchView search = (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.itemSearch).getActionView();
        search.setQuery("welcome", false);
        // "welcome" matches "Welcome Note", so the filter ignores case.
        TestSupport.waitUntil(() -> names(screen).equals(List.of("Welcome Note")));
        search.setQuery("agenda", false);
        // A query matching nothing brings up the no-result text.
        TestSupport.waitUntil(() -> screen.findViewById(R.id.txtNoResult).getVisibility() == View.VISIBLE);
        search.setQuery("", false);
        TestSupport.waitUntil(() -> names(screen).size() == 3);

        row(screen, "Welcome Note").findViewById(R.id.imageviewDownload).performClick();
        // Once the file is saved, the row shows the open button alone.
        TestSupport.waitUntil(() -> shows(row(screen, "Welcome Note")).equals("open"));
        TestSupport.show(screen, "attachments");
        // The saved file must hold the same bytes the backend serves for that path.
        assertArrayEquals(backend.store().file("/uploads/attachments/welcome.txt"),
                Files.readAllBytes(saved("welcome.txt").toPath()));
        // Local id "1" belongs to the downloaded note, and the untouched Venue Map row still
        // offers download.
        assertEquals(1, storedDownloadStatus("1"));
        assertEquals("download", shows(row(screen, "Venue Map")));

        row(screen, "Welcome Note").findViewById(R.id.btnOpen).performClick();
        // Opening starts an ACTION_VIEW intent typed text/plain that points at the saved file.
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        assertEquals(saved("welcome.txt").getPath(), viewer.getData().getPath());
        // With activity checking on, the same intent no longer resolves, so the second open falls
        // back to the toast.
        shadowOf(app).checkActivities(true);
        row(screen, "Welcome Note").findViewById(R.id.btnOpen).performClick();
        assertEquals("No application found to open this file.", ShadowToast.getTextOfLatestToast());

        // without a network the stored list is shown, with what was downloaded
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Reopened after the network is removed, so the three names come from the stored table.
        DashBoardAttachment offline = open();
        assertEquals(3, names(offline).size());
        assertEquals("open", shows(row(offline, "Welcome Note")));
    }

    @Test
    public void aDownloadWaitsForTheStoragePermissionAndAFailedOneIsNotKept() throws Exception {
        JsonObject programme = backend.store().find("attachments", "id", "a1");
        // The record is edited and put back before the screen opens, so the list it fetches
        // carries the changed path.
        programme.addProperty("file", "/uploads/attachments/withdrawn.pdf");
        backend.store().put("attachments", programme);
        DashBoardAttachment screen = open();

        row(screen, "Scientific Programme").findViewById(R.id.imageviewDownload).performClick();
        // Without the storage permissions, the click requests them with code 24 and the row stays
        // on download.
        assertEquals(24, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals("download", shows(row(screen, "Scientific Programme")));
        grantStorage();
        // The result is delivered by hand; the screen only toasts and does not download, so the
        // row has to be clicked again.
        screen.onRequestPermissionsResult(24, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted! try again to download attachment", ShadowToast.getTextOfLatestToast());

        // downloading shows the pie; a file the backend doesn't have goes back to "not downloaded"
        row(screen, "Scientific Programme").findViewById(R.id.imageviewDownload).performClick();
        // The pie shows right after the click, before the request ends.
        assertEquals("pie", shows(row(screen, "Scientific Programme")));
        TestSupport.waitUntil(() -> "Unable to download file.".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitUntil(() -> shows(row(screen, "Scientific Programme")).equals("download"));
        // The local row with id "0" keeps status 0, and no partial file is left at the saved path.
        assertEquals(0, storedDownloadStatus("0"));
        assertFalse(saved("withdrawn.pdf").exists());
    }

    @Test
    public void aDownloadEndsOnItsOwnAttachmentWhenTheListIsSearchedMeanwhile() throws Exception {
        grantStorage();
        DashBoardAttachment screen = open();
        // The download starts, then the filter hides Venue Map's row while the download runs.
        row(screen, "Venue Map").findViewById(R.id.imageviewDownload).performClick();
        SearchView search = (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.itemSearch).getActionView();
        search.setQuery("welcome", false);
        // Venue Map's id "2" must reach status 1 while only Welcome Note is shown, and Welcome
        // Note's id "1" must stay at 0. Progress therefore follows the attachment, not the row
        // position.
        TestSupport.waitUntil(() -> storedDownloadStatus("2") == 1);
        assertEquals(0, storedDownloadStatus("1"));
        search.setQuery("", false);
        // Clearing the search brings Venue Map's row back showing the open button.
        TestSupport.waitUntil(() -> shows(row(screen, "Venue Map")).equals("open"));
    }
}
