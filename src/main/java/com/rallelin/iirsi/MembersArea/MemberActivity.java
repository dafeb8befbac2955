/*
 * Hosts the delegate directory screen: sets the layout, tries to make the status bar transparent,
 * and sets up the toolbar as an action bar with a bold title and an up button. The up button and
 * the back key both end the activity through closeActivity. The options menu comes from menu_main;
 * the notification, attachment and event-note items are hidden, and only the search item is shown,
 * with an expandable SearchView.
 */
package com.rallelin.iirsi.MembersArea;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;

public class MemberActivity extends AppCompatActivity{
	
	Toolbar toolbar;
	public SearchView searchView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member);
		try{
		// The call sits in its own try so that a failure only logs and onCreate still goes on to
		// set up the toolbar.
		AppConstant.setTransparentStatusBar(this);}
		catch (Exception e){
			e.printStackTrace();
		}
		
		initToolbar();
		
	}
	private void initToolbar(){
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		// If the layout has no toolbar view, no action bar is set, and the title and up button are
		// skipped.
		if(toolbar != null){
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(AppConstant.boldText("Delegate Directory",MemberActivity.this));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		switch(item.getItemId()){
		// This is the up arrow enabled below in initToolbar.
		case android.R.id.home:
			closeActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		closeActivity();
	}
	private void closeActivity() {
		finish();
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
            MenuItem searchItem = menu.findItem(R.id.itemSearch);  
            menu.findItem(R.id.itemNotification).setVisible(false);
            menu.findItem(R.id.itemAttachment).setVisible(false);
            menu.findItem(R.id.itemEventNote).setVisible(false);
            searchItem.setVisible(true);

            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				
				@Override
				public boolean onClose() {
					// Returning false lets the SearchView run its default close handling.
					return false;
				}
			});
            searchView.setOnSearchClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Focus moves to the expanded field so the user can type at once.
					searchView.requestFocus();
				}
			});

		// Returning true makes the menu appear.
		return true;
    }
	
	
}
