/*
 * Shows the full text of a plain notification, passed in the "message" extra by
 * NotificationAdapter, under a toolbar whose up button closes the screen.
 */
package com.rallelin.iirsi.Notification;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;

public class NotificationMessageView extends AppCompatActivity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		AppConstant.clearActivityState(this);
		
		try {
			AppConstant.setTransparentStatusBar(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Initiating the Layout
		setContentView(R.layout.activity_messageview);
		
		// Initiating Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.messageViewToolbar);
		setSupportActionBar(toolbar);
		
		// Enable the back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		TextView message = (TextView) findViewById(R.id.txtViewMessage);
		
		try{
		// A missing extra gives null. The catch only covers errors thrown while reading the intent
		// or setting the text.
		String passedMessage = getIntent().getStringExtra("message");
		message.setText(passedMessage);

		}catch(Exception e){
            e.printStackTrace();
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
            
    	switch (item.getItemId()) {
             
    		// When the back is pressed
    		case android.R.id.home:
    			// Closes with the default transition, unlike the slide animation that
    			// NotificationActivity uses.
    			finish();
    			return true;
             
             	default:
                    return super.onOptionsItemSelected(item);
              }
    }

}
