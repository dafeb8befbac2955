/*
 * Screen that explains a permission and, when its button is tapped, asks for READ_PHONE_STATE if
 * the starting intent carries reqCode 90. If the permission is already held, or once the user
 * grants it, the activity sets 90 as its result code and finishes. A grant also starts push
 * registration on a background thread. A denial keeps the activity open and shows a Snackbar, and
 * any other reqCode leaves the button doing nothing.
 */
package com.rallelin.iirsi.permission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.GCMIntentService;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.PermissionUtil;

public class PermissionActivity extends AppCompatActivity {

    TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        messageView = (TextView)findViewById(R.id.txtPermMessage);

        // getIntExtra returns 0 when the extra is missing; any value other than 90 keeps the
        // message text from the layout.
        if(getIntent().getIntExtra("reqCode", 0) == 90)
            messageView.setText(getString(R.string.perm_notification));
    }

    /**
     * The public void method taking a View is the form an android:onClick handler declared in a
     * layout must have.
     */
    public void givePermClick(View view) {

        int reqCode = getIntent().getIntExtra("reqCode", 0);

        if(reqCode == 90)
            requestPhonePermission();

    }

    private void requestPhonePermission() {

        // When this check is false the method does nothing, so no result is set and the activity
        // stays open.
        if (AppConstant.isMarshmallowOrAbove()) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Both branches make the same request with code 5, so the rationale check does not
                // change what happens next.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            5);
                }
                else {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            5);
                }
            }
            else
            {
                // This path finishes without calling registerForPush; only the grant branch in
                // onRequestPermissionsResult starts registration.
                returnResult();
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // 5 matches the request code used in requestPhonePermission; every other code goes to the
        // superclass.
        if(requestCode == 5)
        {
            if(PermissionUtil.isAllGranted(grantResults))
            {
                registerForPush();
                returnResult();
            }
            else
                Snackbar.make( messageView, "You will not be able to use Quiz & Polls functionality.", Snackbar.LENGTH_LONG).show();
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void registerForPush()
    {
        // getRegistrationId runs inside doInBackground, off the main thread, and its return value
        // is discarded.
        new AsyncTask<Void, Void, Void>(){
            @Override protected Void doInBackground( Void... params )
            {
                new GCMIntentService(PermissionActivity.this).getRegistrationId();
                return null;
            }
        }.execute();
    }

    private void returnResult() {
        // The reqCode itself is the result code, so the caller receives 90 rather than RESULT_OK
        // (-1) and must compare against 90.
        setResult(getIntent().getIntExtra("reqCode", 0));
        finish();
    }
}
