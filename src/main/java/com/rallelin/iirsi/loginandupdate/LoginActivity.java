/*
 * Verifies a mobile number before sign-in. The user enters a number and picks a country code,
 * which defaults to India (IN, +91) until the CountryPicker callback changes it. Submitting posts
 * the identifier, number, country code and ISO code from a background task. On a 200 reply, the
 * task stores the conference details and locations in preferences. The flag in the reply then
 * sends the user to OtpActivity (known account) or RegisterActivity (new user), and any other
 * outcome shows a server error. On Marshmallow and above, it also asks for the RECEIVE_SMS
 * permission at start-up.
 */
package com.rallelin.iirsi.loginandupdate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.Constants;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/*
*   Cell Verification Interface
* */

public class LoginActivity extends AppCompatActivity {
    private EditText mobileInput;
    private TextView countryCodeText;
    private Button verifyButton;
    private CountryPicker countryPicker;
    /**
     * The ISO code and dial code change together only through the picker listener.
     */
    private String countryIso = "IN";
    private String countryCode = "+91";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstant.clearActivityState(this);
        setContentView(R.layout.activity_login);
        countryPicker = CountryPicker.newInstance("Select Country");
        // Any touch on the root layout hides the keyboard; returning false leaves the touch
        // unconsumed, so child views still receive it.
        findViewById(R.id.linearLogInActivity).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppConstant.hideKeyboard(LoginActivity.this, v);
                return false;
            }
        });
        // A failure to make the status bar transparent is only printed and does not stop setup.
        try {
            AppConstant.setTransparentStatusBar(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mobileInput = (EditText) findViewById(R.id.etVerifyMobile);
        countryCodeText = (TextView) findViewById(R.id.etVerifyCC);
        countryCodeText.setText(countryCode);
        verifyButton = (Button) findViewById(R.id.btnVerifyMobile);
        mobileInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Go action submits; returning false lets the editor's default
                // handling continue.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitMobile();
                }
                return false;
            }
        });
        countryCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
            }
        });
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitMobile();
            }
        });
        countryPicker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, int code, String iso, String flag) {
                // The picker reports a bare number, so a code of 44 becomes "+44" in both the
                // stored field and the label.
                countryIso = iso;
                countryCode = "+" + code;
                countryCodeText.setText("+" + code);
                countryPicker.dismiss();
            }
        });
        requestSmsPermission();
    }

    private void requestSmsPermission() {
        // Runtime permission checks apply only from Marshmallow onward; older versions skip this
        // block.
        if (AppConstant.isMarshmallowOrAbove()) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                /*
                 * Should we show an explanation?
                 */
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECEIVE_SMS)) {

                    // When a rationale is due, the request is made only after the user taps Ok on
                    // this indefinite snackbar.
                    final Snackbar snackbar = Snackbar.make(mobileInput, "Permission required to read SMS.", Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Ok", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            /*
                             * Request Permission
                             */
                            ActivityCompat.requestPermissions(LoginActivity.this,
                                    new String[]{Manifest.permission.RECEIVE_SMS},
                                    6);
                        }
                    });
                    snackbar.show();
                } else {
                    // This is the same request with the same request code 6 as the snackbar path,
                    // made without an explanation.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECEIVE_SMS},
                            6);
                }
            }
        }
    }

    private void submitMobile() {
        // The network check runs before input validation, so an offline user sees the no-internet
        // dialog even when the field is empty.
        if (AppConstant.isNetworkConnected(this)) {
            //Input validations
            if (mobileInput.length() == 0) {
                AppConstant.showAlert(this, "Error!!!", "Please add mobile number.");
            } else {
                // The emptiness check uses the raw field length, while the number sent is trimmed.
                new VerifyMobile(mobileInput.getText().toString().trim()).execute();
            }
        } else {
            AppConstant.showNoInternetDialog(this);
        }
    }

    /**
     * Runs the number check off the main thread and keeps its results in fields that onPostExecute
     * reads.
     */
    private class VerifyMobile extends AsyncTask<Void, Void, Void> {
        String mobileNumber;
        private boolean hasAccount = false;
        private ProgressDialog progressDialog;
        /**
         * Stays 0 unless the post returns, so a request that fails early leads to the server-error
         * path.
         */
        int statusCode;
        JSONObject response;
        String
                id,
                title,
                subTitle,
                startDate,
                endDate,
                address,
                latitude,
                longitude,
                cell,
                phone,
                email,
                link;

        public VerifyMobile(String mobileNumber) {
            this.mobileNumber = mobileNumber;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(LoginActivity.this, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(true);
            // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONParser parser = new JSONParser(getApplicationContext());
            try {
                // The reply is used as a pair: element 0 is the HTTP status as text and element 1
                // is the body, read only on 200.
                String[] result = parser.post("https://api.conference.example:1344/api/v1/check-cell-number", new JSONStringer()
                        .object()
                        .key("identifier")
                        .value(Constants.tags)
                        .key("cell")
                        .value(mobileNumber)
                        .key("country_code")
                        .value(countryCode)
                        .key("country_iso_code")
                        .value(countryIso)
                        .endObject().toString());
                statusCode = Integer.parseInt(result[0]);
                if (statusCode == 200) {
                    response = new JSONObject(result[1]);

                    // hasAccount is true only when "flag" exists and is true; a missing flag means
                    // a new user.
                    hasAccount = response.has("flag") && response.getBoolean("flag");
                    JSONObject conference = response.getJSONObject("data").getJSONObject("conference");
                    try {
                        // The IPL activation block is optional: its JSONException is caught here,
                        // so a missing block does not abort the rest of the parsing.
                        JSONObject jsonObject = conference.getJSONObject("ipl_module_activation");
                        UserDataPreferences.setIplActive(LoginActivity.this, jsonObject.getBoolean("is_active"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Unlike the IPL block, "data", "conference" and "locations" are required; if
                    // any is missing, the outer catch sets statusCode to 0.
                    JSONArray locationArray = conference.getJSONArray("locations");
                    UserDataPreferences.setConferenceLocation(LoginActivity.this, locationArray.toString());
                    // Each other field maps both a missing key and a JSON null to ""; id checks
                    // only for presence.
                    id = conference.has("id") ? conference.getString("id") : "";
                    title = conference.has("title") ? (conference.isNull("title") ? "" : conference.getString("title")):  "";
                    subTitle = conference.has("sub_title") ? (conference.isNull("sub_title") ? "" : conference.getString("sub_title")) : "";
                    startDate = conference.has("start_date") ? (conference.isNull("start_date") ? "" : conference.getString("start_date")) : "";
                    endDate = conference.has("end_date") ? (conference.isNull("end_date") ? "" : conference.getString("end_date")) : "";
                    address = conference.has("address") ? (conference.isNull("address") ? "" : conference.getString("address")) : "";
                    latitude = conference.has("lat") ? (conference.isNull("lat") ? "" :conference.getString("lat")) : "";
                    longitude = conference.has("lng") ? (conference.isNull("lng") ? "" :conference.getString("lng")) :"";
                    cell = conference.has("cell") ?  (conference.isNull("cell") ? "" : conference.getString("cell")) : "";
                    phone = conference.has("phone") ? (conference.isNull("phone") ? "" : conference.getString("phone")) : "";
                    email = conference.has("email") ? (conference.isNull("email") ? "" : conference.getString("email")) : "";
                    link = conference.has("link") ? (conference.isNull("link") ? "" : conference.getString("link")) : "";
                    // The details are saved in the background, before the result is shown.
                    UserDataPreferences.saveConferenceDetail(LoginActivity.this, id, title, subTitle, startDate, endDate, address, latitude, longitude, cell, phone, email, link);
                }
            } catch (JSONException e) {
                // Resetting to 0 makes a reply that was 200 but broke during parsing end in the
                // server-error dialog instead of navigation.
                statusCode = 0;
                e.printStackTrace();
            } catch (NullPointerException e) {
                // A NullPointerException or IOException leaves statusCode as it was, so an
                // IOException during the post keeps 0 and shows a server error.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            try {
                // The dialog is dismissed before any branch, so it never stays up after the task
                // ends.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (statusCode == 200) {
                    JSONObject userInfo;
                    // Known accounts go to OTP entry with the user id and a JSON copy of the
                    // request fields; new users go to registration.
                    if (hasAccount) {
                        // We have all information
                        userInfo = response.getJSONObject("data");
                        JSONObject objectUser = new JSONObject();
                        objectUser.put("identifier", Constants.tags);
                        // The cell is read again from the field, untrimmed, rather than taken from
                        // mobileNumber.
                        objectUser.put("cell", mobileInput.getText().toString());
                        objectUser.put("country_code", countryCode);
                        objectUser.put("country_iso_code", countryIso);
                        Intent intent = new Intent(LoginActivity.this, OtpActivity.class);
                        // The user id comes from data.id and falls back to "" when the key is
                        // absent.
                        intent.putExtra("userId", userInfo.has("id") ? userInfo.getString("id") : "");
                        intent.putExtra("userObj", objectUser.toString());
                        startActivity(intent);
                    } else {
                        // We do not have information of user
                        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                        // Registration receives the number, dial code and ISO code as separate
                        // extras instead of one JSON string.
                        intent.putExtra("cell", mobileInput.getText().toString());
                        intent.putExtra("country_code", countryCode);
                        intent.putExtra("country_iso_code", countryIso);
                        startActivity(intent);
                    }
                } else {
                    AppConstant.showServerError(LoginActivity.this);
                }
            } catch (NullPointerException e) {
                // A NullPointerException in this block, such as from a null response, is shown as
                // a server error.
                AppConstant.showServerError(LoginActivity.this);
            } catch (JSONException e) {
                // A JSONException here is only printed, so the user stays on this screen with no
                // message.
                e.printStackTrace();
            }
        }
    }

}
