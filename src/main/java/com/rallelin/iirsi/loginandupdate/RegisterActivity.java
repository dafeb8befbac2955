/*
 * Collects a registration form for the cell number handed over in the launching intent and posts
 * it as a multipart request on a background task. The user can set a profile photo from the
 * gallery or the camera, followed by a 4:3 crop. The photo steps chain activity results: the
 * gallery result (code 1) copies the picked image, the camera result (code 2) follows a capture
 * aimed at photoFile, and both open the cropper (code 3). The cropped image is then decoded from
 * photoFile into photoBitmap. Permission requests 23 and 24 resume the camera or gallery step once
 * granted, and a successful response opens OtpActivity with the new user id and a "userObj" JSON,
 * then finishes.
 */
package com.rallelin.iirsi.loginandupdate;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.Constants;
import com.rallelin.iirsi.Util.InternalStorageContentProvider;
import com.rallelin.iirsi.Util.PermissionUtil;
import com.rallelin.iirsi.Util.UserDataPreferences;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

/**
 * Form state lives in these fields. The background task reads the views and intent extras directly
 * when it builds the request.
 */
public class RegisterActivity extends AppCompatActivity {
    /**
     * Set only after a completed crop. It decides whether the request's "image" part is JPEG bytes
     * or the string "false".
     */
    boolean hasNewPhoto = false;
    Toolbar toolbar;
    Button registerButton;
    private ScrollView mainScroll;
    private EditText nameField, cellField, emailField, educationField, cityField;
    ImageView profileImage;
    /**
     * Holds the cropped photo, or the image view's current bitmap when the user submits without
     * picking one. Only a cropped photo is uploaded.
     */
    private Bitmap photoBitmap;
    /**
     * One path shared by the camera output, the cropper's input path and the decode after
     * cropping.
     */
    private File photoFile;
    private String cellNumber;

    /**
     * Stay empty unless the intent supplies them. An ISO code of "IN" waives the email requirement
     * in submitRegistration.
     */
    private String countryIsoCode = "";
    private String countryCode = "";

    @Override
    protected void onCreate(Bundle savedAppInstance) {
        super.onCreate(savedAppInstance);
        AppConstant.clearActivityState(this);
        setContentView(R.layout.activity_register);
        // Uses external storage when it is mounted, otherwise app-private storage. launchCamera
        // makes the same check to choose between this file and the content provider URI.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            photoFile = new File(Environment.getExternalStorageDirectory(),
                    "profilePic.jpg");
        else
            photoFile = new File(getFilesDir(),
                    "profilePic.jpg");

        try {
            AppConstant.setTransparentStatusBar(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bindViews();
        // getStringExtra returns null for a missing "cell" extra. The exception that follows is
        // swallowed, so the form keeps its defaults and the country codes stay empty.
        try {
            if (!getIntent().getStringExtra("cell").isEmpty()) {
                cellField.setText(getIntent().getStringExtra("cell"));
                cellField.setEnabled(false);
                cellNumber = getIntent().getStringExtra("cell");

                countryIsoCode = getIntent().getStringExtra("country_iso_code");
                countryCode = getIntent().getStringExtra("country_code");
                // Replaces the plain number with a prefixed display form, such as "+1 " followed
                // by the number. The request still posts the raw "cell" extra.
                cellField.setText(countryCode + " " + getIntent().getStringExtra("cell"));

                // Any dial code other than "+91" marks email as required in the hint.
                // submitRegistration itself decides this from countryIsoCode "IN".
                if (!countryCode.equals("+91")) {
                    emailField.setHint("Email Id *");
                }

            }
        } catch (Exception ex) {
        }
        // Submits first, then hides the keyboard for the tapped view.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegistration();
                AppConstant.hideKeyboard(RegisterActivity.this, view);
            }
        });
        cityField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The Go key on the city field also submits. Returning false keeps the editor's
                // default handling.
                if (i == EditorInfo.IME_ACTION_GO) {
                    submitRegistration();
                }
                return false;
            }
        });
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoPickerDialog();
            }
        });
    }

    /**
     * Requires a network connection, a non-blank name, and either ISO code "IN" or a non-blank
     * email. An email that is not empty must also pass AppConstant.isValidEmail. For example, ISO
     * "US" with a blank email shows "Please Add Email Id.", while ISO "IN" with a blank email goes
     * straight to RegisterUser.
     */
    private void submitRegistration() {
        if (AppConstant.isNetworkConnected(this)) {
            if (nameField.getText().toString().trim().length() == 0) {
                AppConstant.showShortToast(this, "Please enter Name.");
            } else if (countryIsoCode.equals("IN") || emailField.getText().toString().trim().length() > 0) {
                // With no cropped photo, the image view's drawable supplies the bitmap. This cast
                // needs that drawable to be a BitmapDrawable.
                if (photoBitmap == null) {
                    photoBitmap = ((BitmapDrawable) profileImage.getDrawable()).getBitmap();
                }
                if (emailField.getText().toString().length() > 0) {
                    //Run only if email is not empty
                    if (!AppConstant.isValidEmail(emailField.getText().toString().trim())) {
                        //Email id is invalid
                        Toast.makeText(this, "Please enter valid Email Id.", Toast.LENGTH_SHORT).show();
                    } else {
                        //Email id is valid
                        new RegisterUser(true).execute();
                    }
                } else {
                    //Email id is empty so no need to check email validity
                    new RegisterUser(true).execute();
                }

            } else {
                Toast.makeText(this, "Please Add Email Id.", Toast.LENGTH_SHORT).show();
            }
        } else {
            AppConstant.showAlert(this, "Network Error!!!", "Please check your Internet Connection");
        }
    }

    /**
     * The register button sits inside the toolbar, so it is looked up there. The toolbar becomes
     * the action bar with its title hidden, and the cell field is disabled whatever the intent
     * holds.
     */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.registerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Found through the toolbar rather than the activity, since the toolbar contains it.
        registerButton = (Button) toolbar.findViewById(R.id.btnRegister);
        mainScroll = (ScrollView) findViewById(R.id.scrollViewMain);
        profileImage = (ImageView) findViewById(R.id.imgRegisterProfilePic);
        nameField = (EditText) findViewById(R.id.etRegisterName);
        cellField = (EditText) findViewById(R.id.etRegisterCNum);
        cellField.setEnabled(false);
        emailField = (EditText) findViewById(R.id.etRegisterEmail);
        educationField = (EditText) findViewById(R.id.etRegisterEducation);
        cityField = (EditText) findViewById(R.id.etRegisterCity);
    }

    /**
     * Item 0 (gallery) needs storage permission and item 1 (camera) needs camera plus storage
     * permission on Marshmallow or later. If one is missing, it asks directly, or through an
     * indefinite snackbar when a rationale should be shown. onRequestPermissionsResult then
     * resumes with code 24 for the gallery or 23 for the camera. Below Marshmallow, or when
     * already granted, it opens the picker or the camera at once.
     */
    private void showPhotoPickerDialog() {
        final String[] items = {"Pick From Gallery", "Take Photo"};
        AlertDialog.Builder photoPickerDialog = new AlertDialog.Builder(this);
        photoPickerDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0://Pick From Gallery
                        //Add Runtime permission check
                        if (AppConstant.isMarshmallowOrAbove()) {
                            //Used Runtime Permission
                            if (ActivityCompat.checkSelfPermission(RegisterActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(RegisterActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    //Show a snackbar with permission
                                    Snackbar snackbar = Snackbar.make(mainScroll, "Storage permission is needed to access shared external storage.", Snackbar.LENGTH_INDEFINITE).setAction("ok", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 24);
                                        }
                                    });
                                    snackbar.show();
                                } else {
                                    //Ask for permission
                                    ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 24);
                                }
                            } else {
                                pickFromGallery();
                            }
                        } else {
                            pickFromGallery();
                        }
                        break;
                    case 1://Take Photo
                        //Add Runtime permission check
                        if (AppConstant.isMarshmallowOrAbove()) {
                            //Used Runtime Permission
                            if (ActivityCompat.checkSelfPermission(RegisterActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(RegisterActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // A rationale for either permission is enough to show the
                                // snackbar. Both permissions are then requested together under
                                // code 23.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(RegisterActivity.this, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(RegisterActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    //Show a snackbar with permission
                                    Snackbar snackbar = Snackbar.make(mainScroll, "Camera permission is needed to access device camera.", Snackbar.LENGTH_INDEFINITE).setAction("ok", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23);
                                        }
                                    });
                                    snackbar.show();
                                } else {
                                    //Ask for permission
                                    ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23);
                                }
                            } else {
                                launchCamera();
                            }
                        } else {
                            launchCamera();
                        }
                        break;
                }
            }
        });
        photoPickerDialog.show();
    }

    /**
     * Points the camera's full-size output at photoFile when external storage is mounted,
     * otherwise at InternalStorageContentProvider.CONTENT_URI. The result returns as code 2, which
     * goes straight to cropping. If no camera app can handle the intent, the
     * ActivityNotFoundException is only logged.
     */
    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Uri.fromFile(photoFile) : InternalStorageContentProvider.CONTENT_URI);
            cameraIntent.putExtra("return-data", true);
            startActivityForResult(cameraIntent, 2);
        } catch (ActivityNotFoundException err) {
            Log.d("Sign Up", "cannot take picture", err);
        }
    }

    /**
     * The picked image returns under request code 1, where it is copied before cropping.
     */
    private void pickFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored entirely, including the call to super.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    try {
                        //Create the photoFile
                        InputStream inputStream = getContentResolver().openInputStream(data.getData());
                        AppConstant.copyImageStream(RegisterActivity.this, inputStream);
                        cropPhoto();
                    } catch (Exception e) {
                        Log.e("Sign Up", "Error while creating temp file", e);
                    }

                }
                break;
                case 2: {
                    // The camera already wrote to the output location set in launchCamera, so
                    // cropping starts directly.
                    cropPhoto();
                }
                break;
                case 3: {
                    // The cropper returns IMAGE_PATH when it completes. The bitmap is then
                    // reloaded from photoFile, the path the cropper was given, and hasNewPhoto
                    // turns on the upload. A missing path returns early and also skips the call to
                    // super.
                    if (data.getStringExtra(CropImage.IMAGE_PATH) != null) {
                        Log.d("Gallery Result", "Activity Result");
                        photoBitmap = BitmapFactory.decodeFile(photoFile.getPath());
                        profileImage.setImageBitmap(photoBitmap);
                        hasNewPhoto = true;
                    } else {
                        return;
                    }
                }
                break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Gives the cropper photoFile's path with scaling off and a fixed 4:3 aspect ratio. Its result
     * comes back as request code 3.
     */
    private void cropPhoto() {
        Intent cropIntent = new Intent(RegisterActivity.this, CropImage.class);
        cropIntent.putExtra(CropImage.IMAGE_PATH, photoFile.getPath());
        cropIntent.putExtra(CropImage.SCALE, false);
        cropIntent.putExtra(CropImage.ASPECT_X, 4);
        cropIntent.putExtra(CropImage.ASPECT_Y, 3);
        startActivityForResult(cropIntent, 3);
    }

    /**
     * Resumes the step that asked only when PermissionUtil reports every result granted, so a
     * denial simply stops there. Codes other than 23 and 24 go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 23) {
            if (PermissionUtil.isAllGranted(grantResults)) {
                //Permission is granted now start camera.
                launchCamera();
            }
        } else if (requestCode == 24) {
            if (PermissionUtil.isAllGranted(grantResults)) {
                //Permission is granted now pick from gallery.
                pickFromGallery();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs postRegistration off the main thread, then handleRegisterResponse on it, with a
     * non-cancelable progress dialog shown in between.
     */
    private class RegisterUser extends AsyncTask<Void, Void, String> {
        InputStream responseStream;
        String responseBody;
        String message = "";
        boolean useOtp;
        ProgressDialog progressDialog;

        public RegisterUser(boolean useOtp) {
            this.useOtp = useOtp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RegisterActivity.this, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            return postRegistration();
        }

        @Override
        protected void onPostExecute(String response) {
            handleRegisterResponse(response);
        }

        /**
         * Builds a browser-compatible multipart form. It always sends name, cell, country_code,
         * country_iso_code, conference_id, req_as_member and is_otp, and adds reg_id (from the
         * education field), email and city only when they are non-blank. It returns the body text,
         * or null when building or sending the request throws. If only reading the body fails,
         * responseBody stays null as well.
         */
        protected String postRegistration() {

            try {
                HttpClient hc = new DefaultHttpClient();
                BasicHttpContext localContext = new BasicHttpContext();
                HttpPost httpPost = new HttpPost("https://api.app-backend.example:1344/user/register");

                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                entity.addPart("name", new StringBody(nameField.getText().toString(), Charset.forName("UTF-8")));

                if (!educationField.getText().toString().trim().equals("")) {
                    entity.addPart("reg_id", new StringBody(educationField.getText().toString(), Charset.forName("UTF-8")));
                }
                // The cell number and country codes come from the intent extras, not from the
                // prefixed text shown in cellField.
                entity.addPart("cell", new StringBody(getIntent().getStringExtra("cell")));

                entity.addPart("country_code", new StringBody(getIntent().getStringExtra("country_code")));

                entity.addPart("country_iso_code", new StringBody(getIntent().getStringExtra("country_iso_code")));

                if (!emailField.getText().toString().trim().equals("")) {
                    entity.addPart("email", new StringBody(emailField.getText().toString().trim(), Charset.forName("UTF-8")));
                }

                if (!cityField.getText().toString().trim().equals("")) {
                    entity.addPart("city", new StringBody(cityField.getText().toString().trim(), Charset.forName("UTF-8")));
                }
                entity.addPart("conference_id", new StringBody(UserDataPreferences.getConferenceId(RegisterActivity.this)));
                entity.addPart("req_as_member", new StringBody("true"));

                entity.addPart("is_otp", new StringBody("true"));

                if (hasNewPhoto) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Re-encodes the cropped bitmap as a JPEG at quality 100 and attaches it as
                    // "myImage.jpg".
                    photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] data = bos.toByteArray();
                    entity.addPart("image", new ByteArrayBody(data, "myImage.jpg"));
                } else {
                    entity.addPart("image", new StringBody("false"));
                }


                //Encoding POST data
                httpPost.setEntity(entity);

                HttpResponse response = hc.execute(httpPost, localContext);

                try {
                    responseStream = response.getEntity().getContent();

                    // Decodes the body as ISO-8859-1, one line at a time, adding a newline after
                    // each line. A one-line JSON reply therefore ends with "\n".
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    responseStream.close();
                    responseBody = sb.toString();
                } catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }
                return responseBody;
            } catch (Exception e) {
                Log.e("Do in back" + e.getClass().getName(), e.getMessage(), e);
            }
            return null;
        }


        /**
         * Dismisses the dialog first, so every outcome unblocks the screen. When flag is true, the
         * "data" object supplies the user id and the cell, country_code and country_iso_code.
         * Together with Constants.tags, these make the userObj that OtpActivity posts when
         * resending. Absent keys fall back to "" or false, and flag false shows a generic alert.
         */
        protected void handleRegisterResponse(String response) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                //Checking response
                if (response != null) {
                    Log.d("Json", response);
                    JSONObject json = new JSONObject(response);
                    message = json.has("message") ? json.getString("message") : "";
                    boolean flag = json.has("flag") ? json.getBoolean("flag") : false;
                    if (flag) {
                        // getJSONObject throws when "data" is absent, which sends control to the
                        // catch below.
                        JSONObject data = json.getJSONObject("data");
                        String userId = data.has("id") ? data.getString("id") : "";
                        JSONObject userObj = new JSONObject();
                        userObj.put("identifier", Constants.tags);
                        userObj.put("cell", data.has("cell") ? data.getString("cell") : "");
                        userObj.put("country_code", data.has("country_code") ? data.getString("country_code") : "");
                        userObj.put("country_iso_code", data.has("country_iso_code") ? data.getString("country_iso_code") : "");
                        Intent otpIntent = new Intent(RegisterActivity.this, OtpActivity.class);
                        otpIntent.putExtra("userId", userId);
                        otpIntent.putExtra("userObj", userObj.toString());
                        startActivity(otpIntent);
                        // Finishing removes the registration screen, so leaving the OTP screen
                        // does not return to this form.
                        finish();
                    } else {
                        AppConstant.showAlert(RegisterActivity.this, "Error", "Something went wrong.\nPlease try again");
                    }
                } else if (message.equals("")) {
                    AppConstant.showAlert(RegisterActivity.this, "Error", "Something went wrong.\nPlease try again");
                }
            } catch (Exception jse) {
                AppConstant.showNoInternetDialog(RegisterActivity.this);
                Log.e(jse.getClass().getName(), jse.getMessage(), jse);
            }
        }
    }
}
