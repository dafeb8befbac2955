/*
 * Shows a searchable list of conference attachments, reading them first from the local
 * CommonTables store in onCreate and fetching from the server only when that store returns no
 * rows. GetAttachment posts the stored conference id, rebuilds both the local table and the
 * attachments list from the reply, and then, on the UI thread, calls showAttachments or
 * showEmptyState. The attachments field is the full list that the search box filters through the
 * adapter, which is given its own copy. Swipe-to-refresh reruns the same fetch, and each item's
 * downloaded flag comes from whether a same-named file already exists in the app's folder on
 * external storage.
 */
package com.rallelin.iirsi.DashBoardData;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.PermissionUtil;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.File;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class DashBoardAttachment extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Static, so these references belong to the class rather than to one screen and are
     * overwritten each time initViews runs.
     */
    static  public RecyclerView recyclerView;
    static public TextView noResultText;
    ProgressBar progressBar;
    /**
     * Full unfiltered list used as the search source; GetAttachment replaces the object on each
     * fetch that reaches the parse step, so other code should not hold on to an older reference.
     */
    public ArrayList<AttachmentData> attachments;
    DashBoardAttachmentAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    SwipeRefreshLayout swipeRefresh;
    public  MenuItem notificationItem;
    /**
     * Opened in onCreate and also used from GetAttachment's background thread to clear and refill
     * the attachment table.
     */
    CommonTables database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure of the transparent status bar call below is only printed, and the screen
        // carries on without it.
        AppConstant.clearActivityState(this);
        setContentView(R.layout.activity_dash_board_attachment);
        try {
            AppConstant.setTransparentStatusBar(DashBoardAttachment.this);
        } catch (Exception e) {e.printStackTrace();}

        // initViews must run before the cursor loop, because it creates the attachments list and
        // the views that the loop and showAttachments use.
        setupToolbar();
        initViews();

        database=new CommonTables(this);
        try {
            // If open throws, the error is only printed and queryAttachments is still called on
            // the same object.
            database.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Columns are read by position, six strings then two ints, in the same order the values
        // are passed to insertAttachment in GetAttachment.
        Cursor attachmentListCursor=database.queryAttachments();
        // If the cache has any row, no network call is made here; only swipe-to-refresh asks the
        // server again.
        if(attachmentListCursor.moveToFirst()){
            progressBar.setVisibility(ProgressBar.GONE);
            do{
                attachments.add(new AttachmentData(attachmentListCursor.getString(0),
                        attachmentListCursor.getString(1),
                        attachmentListCursor.getString(2),
                        attachmentListCursor.getString(3),
                        attachmentListCursor.getString(4),
                        attachmentListCursor.getString(5),
                        attachmentListCursor.getInt(6),
                        attachmentListCursor.getInt(7)));

            }while(attachmentListCursor.moveToNext());

            showAttachments();

        }else {

            // With an empty cache and no network, only the dialog appears; the list and the
            // no-result text stay hidden, as initViews left them.
            if (AppConstant.isNetworkConnected(this)) {
                new GetAttachment().execute();
            } else {
                AppConstant.showNoInternetDialog(this);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared main menu is reused, with search as the only visible item.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.itemNotification).setVisible(false);
        menu.findItem(R.id.itemSearch).setVisible(true);
        menu.findItem(R.id.itemAttachment).setVisible(false);


        //setup SearchView
        MenuItem item = menu.findItem(R.id.itemSearch);
        // The notification item is kept hidden; the close and search-click listeners hide it again
        // each time.
        notificationItem = menu.findItem(R.id.itemNotification);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        notificationItem.setVisible(false);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                notificationItem.setVisible(false);
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationItem.setVisible(false);
                searchView.requestFocus();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true consumes the submit; filtering is done on every text change
                // instead.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty list may mean no adapter exists yet, since showAttachments is only
                // reached with at least one item.
                if(attachments.size()>0) {
                    adapter.filter(newText);
                }


                return true;
            }

        });

        return true;
    }

    /**
     * Assigned in onCreateOptionsMenu and read by the anonymous listeners set there.
     */
    SearchView searchView;

    private void initViews() {
        attachments=new ArrayList<AttachmentData>();
        recyclerView = (RecyclerView) findViewById(R.id.recylerDashBoardAttachment);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        noResultText = (TextView) findViewById(R.id.txtNoResult);
        // Both start hidden; the cache path or GetAttachment later decides which one is shown.
        progressBar.setVisibility(ProgressBar.GONE);
        noResultText.setVisibility(TextView.GONE);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).build());
        swipeRefresh=(SwipeRefreshLayout)findViewById(R.id.item_swipe_container_list);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);

        // The refresh spinner is switched off right after the task starts, so GetAttachment's own
        // progress bar is what shows the loading.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                if (AppConstant.isNetworkConnected(DashBoardAttachment.this))
                {
                    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                    // of waiting in the default serial queue.
                    new GetAttachment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    swipeRefresh.setRefreshing(false);
                }
                else
                {
                    swipeRefresh.setRefreshing(false);
                    showEmptyState();
                    AppConstant.showNoInternetDialog(DashBoardAttachment.this);
                }
            }
        });

        // Creates the app folder on external storage; GetAttachment checks this same folder to set
        // each item's downloaded flag. The result of mkdirs is ignored.
        String path= Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getResources().getString(R.string.app_name);
        File pathFile =new File(path);
        if(!pathFile.exists())
        {
            pathFile.mkdirs();
        }

    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout, the title and the up button are not set.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(AppConstant.boldText("Attachment", this));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * The fields pass the outcome of doInBackground, mainly statusCode and flag, to onPostExecute
     * on the UI thread, and hold the values of the item being parsed.
     */
    private class GetAttachment extends AsyncTask<Void, Void, Void>
    {
        private int statusCode;
        private boolean flag;
        private boolean hasErrors;
        String id;
        String name;
        String desc;
        String file;
        String fileName;
        String extension;
        int viewed;
        int downloaded;
        URL url;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is hidden while loading, even if it was showing cached rows.
            recyclerView.setVisibility(View.GONE);
            noResultText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String[] postResult = null;
            JSONParser jParser = new JSONParser(DashBoardAttachment.this);
            try
            {

                // Request body is a single object with the stored conference id under
                // conference_id.
                JSONStringer userJson = new JSONStringer().object()
                        .key("conference_id").value(UserDataPreferences.getConferenceId(DashBoardAttachment.this)).endObject();


                // post returns a pair: index 0 is the status code as text and index 1 is the body.
                // A non-numeric code makes valueOf throw, the catch below prints it, and
                // statusCode keeps its default 0, so onPostExecute shows the server error.
                postResult = jParser.post("https://api.conference-app.example:1344/dashboard/list", userJson.toString());
                statusCode = Integer.valueOf(postResult[0]);
                final String response = postResult[1];


                if(statusCode==200) {
                    final JSONObject jsonObject = new JSONObject(response);

                    // A reply without flag counts as false, and nothing is parsed.
                    if (jsonObject.has("flag")) {
                        flag = jsonObject.getBoolean("flag");
                    } else {
                        flag = false;
                    }

                    if (flag == true) {

                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        JSONArray jsonattachment = jsonData.optJSONArray("attachments");

                        // The cache is emptied before rebuilding; if a later item throws, the
                        // table and the list hold only the items added before that point.
                        database.clearTable("attachment");


                        attachments=new ArrayList<AttachmentData>(jsonattachment.length());

                        for (int i = 0; i < jsonattachment.length(); i++) {
                            JSONObject obj = jsonattachment.getJSONObject(i);

                            // The id is the item's index in the reply, so skipped items leave
                            // gaps: if only items 0 and 2 have a file, the ids are "0" and "2".
                            id=i+"";

                            // A missing key and a JSON null both become an empty string; desc and
                            // file follow the same rule.
                            if (obj.has("name")) {
                                if (obj.isNull("name")) {
                                    name = "";
                                } else {
                                    name = obj.getString("name");
                                }
                            } else {
                                name = "";
                            }


                            if (obj.has("desc")) {
                                if (obj.isNull("desc")) {
                                    desc = "";
                                } else {
                                    desc = obj.getString("desc");
                                }

                            } else {
                                desc = "";
                            }


                            if (obj.has("file")) {
                                if (obj.isNull("file")) {
                                    file = "";
                                } else {
                                    file = obj.getString("file");
                                }

                            } else {
                                file = "";
                            }

                            // Items without a file path are left out of both the list and the
                            // table.
                            if(file.length()>0) {
                                // file is a server-relative path added to the base address. For
                                // "/docs/agenda.pdf", fileName is "agenda.pdf" and extension
                                // "pdf"; with no dot, lastIndexOf gives -1, so extension is the
                                // whole fileName. getFile keeps any query string, which then ends
                                // up in fileName.
                                url = new URL("https://api.conference-app.example:1344" + file);
                                fileName = url.getFile().substring(url.getFile().lastIndexOf('/') + 1);
                                extension = fileName.substring((fileName.lastIndexOf(".") + 1), fileName.length());
                                // viewed is always reset to 0 here, and clearTable has already
                                // removed any earlier value.
                                viewed=0;
                                File fileToDownload = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +"/"+ getResources().getString(R.string.app_name)+ "/", fileName);
                                // downloaded is 1 when a file of the same name already exists in
                                // the folder initViews creates.
                                if (fileToDownload.exists())
                                {
                                    downloaded=1;
                                }
                                else
                                {
                                    downloaded=0;
                                }

                                attachments.add(new AttachmentData(id,name,desc,file,fileName,extension,viewed,downloaded));

                                database.insertAttachment(id,name,desc,file,fileName,extension,viewed,downloaded);
                            }

                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, whether network, status text or JSON, is only printed; statusCode
                // and flag keep whatever was set before it.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                progressBar.setVisibility(ProgressBar.GONE);
                // On a non-200 reply the error dialog is shown, and the empty state only when
                // attachments has no items.
                if (hasErrors || (statusCode != 200)) {
                    AppConstant.showServerError(DashBoardAttachment.this);
                    if (attachments.size() == 0) {
                        showEmptyState();
                    }
                } else {


                    // A 200 reply with flag false leaves both the list and the no-result text
                    // hidden.
                    if ((flag == true)) {

                        if (attachments.size() == 0) {
                            showEmptyState();
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            showAttachments();
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void showEmptyState()
    {
        recyclerView.setVisibility(View.GONE);
        noResultText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(ProgressBar.GONE);
    }

    private void showAttachments()
    {
        progressBar.setVisibility(ProgressBar.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // The adapter filters its own copy, so the full list stays here for the search.
        adapter = new DashBoardAttachmentAdapter(new ArrayList<AttachmentData>(attachments), this);
        recyclerView.setAdapter(adapter);
        // The adapter shows the copy passed above and is given the full list here as its filter
        // source.
        adapter.setAttachments(attachments);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // When every permission for this request code is granted, the user is asked to retry
            // and the rows are rebound; a denial does nothing.
            case 24:
                if(PermissionUtil.isAllGranted(grantResults))
                {

                    AppConstant.showShortToast(this,"Permission granted! try again to download attachment");

                    adapter.notifyDataSetChanged();

                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home returns result 1 like the back button, but with the transition finish.
            case android.R.id.home:
                setResult(1);
                supportFinishAfterTransition();
                return true;
            // Search and notification are consumed with no action, since the SearchView and its
            // listeners handle search.
            case R.id.itemSearch:
                return true;
            case R.id.itemNotification:
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * Shared by back; always returns result code 1 to the caller.
     */
    private void finishActivity()
    {
        setResult(1);
        finish();
    }
}
