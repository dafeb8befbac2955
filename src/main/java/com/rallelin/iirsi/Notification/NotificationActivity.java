/*
 * Shows the stored update notifications as a vertical list, or a "No notification found" text when
 * none are stored. onCreate sets up the toolbar and views first. It then zeroes the stored unread
 * count and hides the badge on MainActivityOld. Only after that does it read the list from
 * UserDataPreferences and hand the raw strings to NotificationAdapter. Leaving by the up button or
 * the back key closes the screen with a slide animation.
 */
package com.rallelin.iirsi.Notification;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.MainActivityOld;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.UserDataPreferences;

import java.util.ArrayList;

public class NotificationActivity extends AppCompatActivity {
	private Toolbar toolbar;

	TextView noResultText;
	private RecyclerView.LayoutManager layoutManager;
	RecyclerView notificationList;
	ArrayList<String> notifications;
	private NotificationAdapter adapter;
    private static int pageIndex = 1;

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		AppConstant.clearActivityState(this);
		setContentView(R.layout.activity_notification);
		try {
			AppConstant.setTransparentStatusBar(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setupToolbar();
        // Must run before the visibility changes below, because it looks up the RecyclerView and
        // the empty-state text that they use.
        initViews();

		// Opening this screen resets the stored unread count to 0 and hides the badge. The badge
		// is a static view on MainActivityOld, so this relies on that screen having set it.
		UserDataPreferences.setNotificationCount(this, 0);
		MainActivityOld.notificationBadge.setVisibility(View.GONE);

		// Replaces the placeholder list made in initViews. A null result is handled by the check
		// below the same way as an empty list.
		notifications = UserDataPreferences.getUpdateNotificationList(this);

        if (notifications!=null&&notifications.size()>0) {
            noResultText.setVisibility(View.GONE);
            notificationList.setVisibility(View.VISIBLE);
            adapter = new NotificationAdapter(notifications,this);
            notificationList.setAdapter(adapter);
        }
        else{
            notificationList.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        }
	}


    public void initViews(){
        notifications = new ArrayList<>();
        notificationList=(RecyclerView)findViewById(R.id.recyclerNotification);
        noResultText = (TextView)findViewById(R.id.txtNoResult);
        noResultText.setVisibility(View.GONE);
        noResultText.setText("No notification found");
        // Tells RecyclerView that its own size does not depend on the adapter contents, so item
        // changes need not re-measure it.
        notificationList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        notificationList.setLayoutManager(layoutManager);
    }
	
	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(AppConstant.boldText("Notification",NotificationActivity.this));

			// Show the up button
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// When the back is pressed
		case android.R.id.home:
			exitWithTransition();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		exitWithTransition();
	}

	// Function to Exit the Activity with a Transition
	private void exitWithTransition() {
		finish();
		// Called right after finish, so the closing animation uses these slide resources instead
		// of the default transition.
		overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
	}

	
}
