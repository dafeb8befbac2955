/*
 * Shows an OTP entry screen for the user id passed in the launching intent and checks the code
 * through CheckOtp. The check starts when the user taps the check button or presses Done, or on
 * its own when an "SmsBroadcast" intent with a "code" extra arrives. onCreate binds the views,
 * registers the SMS receiver, starts a one-minute countdown that keeps the resend link disabled,
 * and asks for RECEIVE_SMS at runtime. When the countdown ends or enableResendOtp is called, the
 * link becomes clickable. A successful resend posts the intent's "userObj" extra and restarts the
 * countdown, and onDestroy unregisters the receiver registered in onCreate.
 */
package com.rallelin.iirsi.loginandupdate;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.CheckOtp;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONParser;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the check button itself through onClick, while the keyboard, the SMS receiver and the
 * resend link each reach the server through their own paths below.
 */
public class OtpActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText otpField;
    private Button checkOtpButton;
    private TextView resendOtpText;
    private Toolbar toolbar;
    /**
     * Read from the "userId" extra and passed to every CheckOtp, whether the code was typed or
     * arrived by SMS.
     */
    private String userId;
    /**
     * Assigned in registerSmsReceiver during onCreate and unregistered in onDestroy, so both calls
     * act on this same receiver.
     */
    private BroadcastReceiver smsReceiver;
    /**
     * Replaced by a fresh timer after each successful resend, and cancelled by enableResendOtp.
     */
    private CountDownTimer resendTimer;//Resend otp countdown timer

    @Override
    protected void onCreate(Bundle savedAppInstance) {
        super.onCreate(savedAppInstance);
        AppConstant.clearActivityState(this);
        setContentView(R.layout.activity_get_otp);
        // A failure while styling the status bar is only logged, so the rest of onCreate still
        // binds the views and the listeners.
        try {
            AppConstant.setTransparentStatusBar(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bindViews();
        setupToolbar();
        // Read before the receiver is registered, so an SMS code that arrives early is checked
        // against this id.
        this.userId = getIntent().getStringExtra("userId");
        checkOtpButton.setOnClickListener(this);
        registerSmsReceiver();
        otpField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Done action submits. Returning false lets the editor also apply its
                // default handling for that action.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    submitOtp();
                }
                return false;
            }
        });
        // Counts 60000 ms with a 1000 ms tick, so the link shows the remaining whole seconds and
        // unlocks after one minute.
        resendTimer = new MyCountDownTimer(60000, 1000);
        resendTimer.start();
        requestSmsPermission();
    }

    /**
     * Asks only on Marshmallow or later and only while RECEIVE_SMS is not granted. If the system
     * says a rationale should be shown, an indefinite snackbar explains the need and asks only
     * when the user taps Ok; otherwise it asks at once. This activity does not override
     * onRequestPermissionsResult, so request code 6 has no callback here.
     */
    private void requestSmsPermission() {
        if (AppConstant.isMarshmallowOrAbove() && ActivityCompat.checkSelfPermission(OtpActivity.this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)) {
                //show a snackbar with permission
                Snackbar snackbar = Snackbar.make(otpField, "Permission required to read SMS.", Snackbar.LENGTH_INDEFINITE).setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(OtpActivity.this, new String[]{Manifest.permission.RECEIVE_SMS}, 6);
                    }
                });
                snackbar.show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, 6);
            }
        }
    }

    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        otpField = (EditText) findViewById(R.id.etOtp);
        checkOtpButton = (Button) findViewById(R.id.btnCkeckOtp);
        resendOtpText = (TextView) findViewById(R.id.txtResendOtp);
    }

    /**
     * Sets the toolbar as the action bar, with an Up button and the title "Verify OTP".
     * setActionBarTitle stays inside the null check because getSupportActionBar only returns a bar
     * after setSupportActionBar.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            setActionBarTitle("Verify OTP");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate so it does not keep a reference to the
        // finished activity.
        unregisterReceiver(smsReceiver);
    }

    private void registerSmsReceiver() {
        // Listens for the app-defined "SmsBroadcast" action, not the system SMS action. Passing
        // RECEIVE_SMS as the broadcast permission in registerReceiver means only senders holding
        // that permission reach this receiver.
        IntentFilter intentFilter = new IntentFilter("SmsBroadcast");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Puts the received code into the field so the user can see it, then checks it at
                // once. Unlike submitOtp, this path skips the network and empty-code checks.
                String smsCode = intent.getStringExtra("code");
                try {
                    otpField.setText(smsCode);
                    new CheckOtp(OtpActivity.this, smsCode, userId).execute();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        registerReceiver(smsReceiver, intentFilter, Manifest.permission.RECEIVE_SMS, null);
    }

    private void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(AppConstant.boldText(title, this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean isHandled;
        switch (menuItem.getItemId()) {
            // The toolbar's Up button just finishes this screen rather than opening a parent
            // activity.
            case android.R.id.home:
                goBack();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(menuItem);
        }
        return isHandled;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCkeckOtp:
                submitOtp();
                break;
            default:
                break;
        }
    }

    /**
     * With no network it only shows the no-internet dialog. Otherwise it clears any typed code so
     * a stale one is not submitted, then runs ResendOtp. The View parameter is not read.
     */
    public void resendOtp(View view) {
        if (!AppConstant.isNetworkConnected(this)) {
            AppConstant.showNoInternetDialog(this);
        } else {
            otpField.getText().clear();
            new ResendOtp().execute();
        }
    }

    /**
     * Shared by the button and the Done key. It needs a network connection first, then a non-empty
     * field. For example, an empty field shows a toast and sends nothing, while "1234" starts a
     * CheckOtp with "1234" and userId.
     */
    private void submitOtp() {
        if (AppConstant.isNetworkConnected(this)) {
            if (otpField.getText().toString().length() > 0) {
                new CheckOtp(this, otpField.getText().toString(), userId).execute();
            } else {
                AppConstant.showShortToast(this, "Please enter OTP code");
            }
        } else {
            AppConstant.showNoInternetDialog(this);
        }
    }

    private void goBack() {
        finish();
    }

    /*----------RESEND OTP BUTTON TIMER----------*/
    public class MyCountDownTimer extends CountDownTimer {

        /**
         * Drives the resend link: while counting it is unclickable and shows the seconds left, and
         * on finish it becomes a clickable "Resend Otp" link.
         */
        public MyCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            resendOtpText.setClickable(true);
            AppConstant.setLinkText(resendOtpText, "Resend Otp");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            resendOtpText.setClickable(false);
            resendOtpText.setText("" + millisUntilFinished);
            // Integer division truncates, so for example 59400 ms left shows "Wait for 59 seconds
            // to Re-Send OTP." This text replaces the one set just above.
            resendOtpText.setText("Wait for " + millisUntilFinished / 1000 + " seconds to Re-Send OTP.");
        }
    }

    /**
     * Cancels the countdown first, so a later onTick cannot make the link unclickable again. It
     * then unlocks the link at once with the same text that onFinish uses.
     */
    public void enableResendOtp() {
        resendTimer.cancel();
        resendOtpText.setClickable(true);
        AppConstant.setLinkText(resendOtpText, "Resend Otp");
    }

    /*---------Resend OTP AsyncTask----------*/
    private class ResendOtp extends AsyncTask<Void, Void, Void> {
        /**
         * If the request or the parsing throws, these keep their defaults: success false, response
         * null and statusCode 0. onPostExecute shows statusCode 0 as a server error.
         */
        private boolean success = false;
        JSONObject response;
        int statusCode;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable dialog blocks the screen until onPostExecute dismisses it, so a
            // second resend cannot start meanwhile.
            progressDialog = new ProgressDialog(OtpActivity.this, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONParser jsonParser = new JSONParser(getApplicationContext());
            try {
                // Posts the "userObj" extra, the JSON string that RegisterActivity builds from the
                // registration response. The parser's result is read as a status code string at
                // index 0 and a JSON body at index 1, and the body's "flag" decides success.
                String[] responseString = jsonParser.post("https://api.app-backend.example:1344/api/v1/check-cell-number", getIntent().getStringExtra("userObj"));//Getting response
                statusCode = Integer.parseInt(responseString[0]);
                response = new JSONObject(responseString[1]);
                success = response.getBoolean("flag");//Getting flag
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only status 200 with flag true counts as sent. Status 200 with flag false shows
                // the server's "message", and any other status shows the generic server error.
                if (statusCode == 200) {
                    if (success) {
                        Toast.makeText(OtpActivity.this, "You will shortly receive an Otp Code.", Toast.LENGTH_SHORT).show();
                        // Points the field at a new one-minute timer, which makes the link
                        // unclickable again while it counts down.
                        resendTimer = null;
                        resendTimer = new MyCountDownTimer(60000, 1000);
                        resendTimer.start();
                    } else {
                        AppConstant.showAlert(OtpActivity.this, "Error", response.getString("message"));
                    }
                } else {
                    AppConstant.showServerError(OtpActivity.this);
                }
            } catch (NullPointerException npe) {
                AppConstant.showServerError(OtpActivity.this);
            } catch (JSONException jre) {
                AppConstant.showServerError(OtpActivity.this);
            }
        }
    }
}
