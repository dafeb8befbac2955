/*
 * Shows the user's saved profile so it can be edited, or, when started with the isMemberArea
 * extra, a panel for requesting membership authentication. onCreate chooses a local file for the
 * profile photo, fills the fields from UserDataPreferences and loads the stored picture through
 * the shared image loader. A new photo passes through a chain of activity results: the gallery
 * (request 1) or the camera (request 2) leads to the crop screen (request 3), which decodes
 * profilePicFile into profileBitmap and sets profilePicChanged; permission requests 23 and 24
 * reopen the camera or the gallery once granted. submitProfile validates the form and starts
 * UpdateUser, which posts a multipart form and, on success, saves the returned data and finishes
 * with result 12. AuthenticateUser posts a member request and stores the returned flags, which its
 * own onPostExecute and refreshMemberStatus then read back.
 */
package com.rallelin.iirsi.loginandupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.GetuserDetails;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.InternalStorageContentProvider;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.PermissionUtil;
import com.rallelin.iirsi.Util.UserDataPreferences;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Acts as the click listener for the toolbar submit button, the photo, the skip button and the
 * request button, and as the focus listener for all five text fields, choosing the action by view
 * id.
 */
public class UpdateProfileActivity extends AppCompatActivity implements View.OnClickListener,View.OnFocusChangeListener {
    Toolbar toolbar;
    Button registerButton;
    ScrollView scrollView;
    ImageView profilePicView;
    private EditText nameField,cellNumberField,emailField,educationField,cityField;
    /**
     * Set only after a successful crop, and read by UpdateUser only while profilePicChanged is
     * true.
     */
    private Bitmap profileBitmap;
    /**
     * One shared path: the camera writes here when external storage is mounted, the crop screen is
     * pointed at this path, and the cropped result is decoded back from it.
     */
    private File profilePicFile;
    /**
     * Becomes true only in the crop result branch, and decides whether UpdateUser attaches any
     * image parts to the form.
     */
    boolean profilePicChanged = false;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;
    private Button reqMemberButton,skipButton;
    private TextView reqTextView;
    private LinearLayout reqMemberLayout,profileLayout;
    /**
     * Relative image path read from preferences; the literal "false" means no stored picture,
     * which selects the placeholder image and changes which image parts are sent.
     */
    private String profilePicUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstant.clearActivityState(this);
        setContentView(R.layout.activity_update_profile);
        // External storage is used when mounted, otherwise the app's private files directory;
        // openCamera repeats the same test to choose the camera's output target.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            profilePicFile = new File(Environment.getExternalStorageDirectory(), "profilePic.jpg");
        }else{
            profilePicFile = new File(getFilesDir(), "profilePic.jpg");
        }
        // A failure while styling the status bar is only printed, so the screen still opens.
        try{
            AppConstant.setTransparentStatusBar(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Must run before anything below, because it assigns every view field that the following
        // lines use.
        initViews();
        profilePicUrl = UserDataPreferences.getUserImage(this);
        // Shows the user icon while loading and rounds the corners by AppConstant.smallSpacing;
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves the bitmap
        // memory.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_user)
                .cacheInMemory(true).displayer(new RoundedBitmapDisplayer(AppConstant.smallSpacing))
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        if(!profilePicUrl.equals("false")){
            imageLoader.displayImage("https://api.conference-app.example:1344/"+profilePicUrl, profilePicView, displayOptions);
        }else{
            imageLoader.displayImage("drawable://" + R.drawable.icon_user, profilePicView, displayOptions);
        }
        nameField.setText(UserDataPreferences.getUserName(UpdateProfileActivity.this));
        cellNumberField.setText(UserDataPreferences.getUserCell(UpdateProfileActivity.this));
        emailField.setText(UserDataPreferences.getUserEmail(UpdateProfileActivity.this));
        // For any country code other than "in", the email field is locked and its hint marks it as
        // required; submitProfile applies the same country test to demand a non-empty email.
        if(!UserDataPreferences.getUserCountryIsoCode(this).equalsIgnoreCase("in")){
            emailField.setEnabled(false);
            emailField.setHint("Email Id *");
        }
        // This field shows the stored registration id, is disabled in initViews, and UpdateUser
        // sends its text as reg_id.
        educationField.setText(UserDataPreferences.getUserRegId(UpdateProfileActivity.this));
        cityField.setText(UserDataPreferences.getUserCity(UpdateProfileActivity.this));
        registerButton.setOnClickListener(this);
        AppConstant.hideKeyboard(this, nameField);
        // Pressing Done on the city field, the last field, submits the form; the listener returns
        // false, so the editor's default Done handling also runs.
        cityField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitProfile();
                    handled = false;
                }
                return handled;
            }
        });
        profilePicView.setOnClickListener(this);
        nameField.setOnFocusChangeListener(this);
        cellNumberField.setOnFocusChangeListener(this);
        emailField.setOnFocusChangeListener(this);
        educationField.setOnFocusChangeListener(this);
        cityField.setOnFocusChangeListener(this);

    }

    /**
     * Checks run in order and the first failure shows a toast and stops: blank name, then a blank
     * email for countries other than "in", then any non-empty email that fails isValidEmail. Only
     * when every check passes is UpdateUser started.
     */
    private void submitProfile() {
        if(nameField.getText().toString().trim().equals(""))
            AppConstant.showShortToast(this, "Please enter Name.");
        else if(!UserDataPreferences.getUserCountryIsoCode(this).equalsIgnoreCase("in") && emailField.getText().toString().trim().length() == 0 )
            AppConstant.showShortToast(this, "Please enter Email Address Number.");
        else if(emailField.getText().toString().length() > 0 && !AppConstant.isValidEmail(emailField.getText().toString().trim()))
            Toast.makeText(UpdateProfileActivity.this, "Please enter valid Email Id.", Toast.LENGTH_SHORT).show();
        else {
            new UpdateUser().execute();
        }
    }

    /**
     * The toolbar up arrow closes the screen with any shared-element transition reversed; other
     * menu items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status;
        switch (item.getItemId()) {
              case android.R.id.home:
                  supportFinishAfterTransition();
                status = true;
                 break;
            default:
                status = super.onOptionsItemSelected(item);
        }
        return status;
    }

    /**
     * Binds the views and makes the toolbar the action bar with an up button. The cell and
     * registration-id fields are disabled, so their stored values are shown and sent back
     * unchanged.
     */
    private void initViews() {
        toolbar = (Toolbar)findViewById(R.id.registerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        registerButton = (Button)toolbar.findViewById(R.id.btnRegister);
        scrollView = (ScrollView)findViewById(R.id.scrollViewMain);
        profilePicView = (ImageView)findViewById(R.id.imgRegisterProfilePic);
        nameField = (EditText)findViewById(R.id.etRegisterName);
        // Focus moves forward from name straight to email, passing over the disabled cell field.
        nameField.setNextFocusForwardId(R.id.etRegisterEmail);
        cellNumberField = (EditText)findViewById(R.id.etRegisterCNum);
        cellNumberField.setEnabled(false);
        emailField = (EditText)findViewById(R.id.etRegisterEmail);
        educationField = (EditText)findViewById(R.id.etRegisterEducation);
        educationField.setEnabled(false);
        cityField = (EditText)findViewById(R.id.etRegisterCity);
        profileLayout = (LinearLayout)findViewById(R.id.profileLayout);
        reqMemberLayout = (LinearLayout)findViewById(R.id.layoutReqMember);
        reqMemberButton = (Button)findViewById(R.id.btnReqMember);
        skipButton = (Button)findViewById(R.id.btnSkip);
        reqTextView = (TextView)findViewById(R.id.txtReq);
        // With the isMemberArea extra (default false), the profile form is hidden and
        // GetuserDetails is started. Because that call runs asynchronously, the panel is first set
        // from the flags already stored. A member sees only the "Get OTP Code" button; a pending
        // requester sees the waiting text with no buttons; anyone else keeps the request and skip
        // buttons, while the toolbar submit button is hidden. refreshMemberStatus makes a similar
        // choice later.
        if(getIntent().getBooleanExtra("isMemberArea", false)){
            reqMemberLayout.setVisibility(View.VISIBLE);
            profileLayout.setVisibility(View.GONE);
            getSupportActionBar().setTitle(AppConstant.boldText("Authenticate", this));
            new GetuserDetails(UpdateProfileActivity.this, true).execute();
            if (UserDataPreferences.isMember(UpdateProfileActivity.this)){
                reqTextView.setText("You are one step away from being authenticated to Conference app");
                reqMemberButton.setText("Get OTP Code");
                skipButton.setVisibility(View.GONE);
                registerButton.setVisibility(View.GONE);
            }else if(UserDataPreferences.isRequestedMember(UpdateProfileActivity.this)){
                reqMemberButton.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                reqTextView.setText("Your request for Authentication is in process, once approved you will be notify.");
            }else{
                registerButton.setVisibility(View.GONE);
            }
        }else{
            profileLayout.setVisibility(View.VISIBLE);
            getSupportActionBar().setTitle(AppConstant.boldText("Update Profile",this));
            registerButton.setVisibility(View.VISIBLE);
            reqMemberLayout.setVisibility(View.GONE);
        }
        // These listeners are attached in both modes, although the buttons are only visible in the
        // authentication panel.
        skipButton.setOnClickListener(this);
        reqMemberButton.setOnClickListener(this);

    }

    /**
     * Hides the keyboard, locks the name, cell, email and registration-id fields and the photo,
     * and removes the submit button; the city field is left as it is.
     */
    private void disableFields(){
        AppConstant.hideKeyboard(UpdateProfileActivity.this, nameField);
        nameField.setEnabled(false);
        cellNumberField.setEnabled(false);
        emailField.setEnabled(false);
        educationField.setEnabled(false);
        profilePicView.setEnabled(false);
        registerButton.setVisibility(View.GONE);
    }

    /**
     * Reads the stored flags in priority order: authenticated, then member, then pending request,
     * then none. An authenticated user gets a toast and the screen closes. The other three cases
     * show the request panel with the matching text and buttons and lock the profile through
     * disableFields. Unlike initViews, this does not hide profileLayout.
     */
    public void refreshMemberStatus(){
        if(UserDataPreferences.isAuth(UpdateProfileActivity.this)){
            Toast.makeText(UpdateProfileActivity.this, "Authorization Successful.Now you can access the feature.", Toast.LENGTH_SHORT).show();
            finish();
        }else if(UserDataPreferences.isMember(UpdateProfileActivity.this)){
            reqMemberLayout.setVisibility(View.VISIBLE);
            reqTextView.setText("You are one step away from being authenticated to Conference app");
            reqMemberButton.setText("Get OTP Code");
            reqMemberButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);
            disableFields();
        }else if(UserDataPreferences.isRequestedMember(UpdateProfileActivity.this)){
            reqMemberLayout.setVisibility(View.VISIBLE);
            reqMemberButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            reqTextView.setText("Your request for Authentication is in process, once approved you will be notify.");
            disableFields();
        }else{
            registerButton.setVisibility(View.GONE);
            reqMemberLayout.setVisibility(View.VISIBLE);
            disableFields();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The keyboard is hidden after submitProfile has already either shown a toast or
            // started the upload.
            case R.id.btnRegister:
                submitProfile();
                AppConstant.hideKeyboard(UpdateProfileActivity.this, v);
                break;
            case R.id.imgRegisterProfilePic:
                showImageSourceDialog();
                break;
            case R.id.btnSkip:
                finish();
                break;
            case R.id.btnReqMember:
                // The same member request is sent whether the button reads "Get OTP Code" or keeps
                // its layout label.
                new AuthenticateUser().execute();
                break;
        }
    }

    /**
     * Item 0 opens the gallery and item 1 the camera. On Android 6 and above a missing permission
     * is requested first. If the user has already denied it once, an indefinite snackbar explains
     * why, and its "ok" action sends the request; otherwise the request is sent at once. The
     * gallery checks write access but asks for write and read under code 24, and the camera asks
     * for camera and write under code 23. onRequestPermissionsResult maps these codes back to the
     * right opener. Below Android 6, permissions are granted at install time, so the opener runs
     * directly.
     */
    private void showImageSourceDialog(){
        String[] items = new String[]{"Pick From Gallery","Take Photo"};
        AlertDialog.Builder dialog = new AlertDialog.Builder(UpdateProfileActivity.this);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0:
                        if(AppConstant.isMarshmallowOrAbove()){
                            if (ActivityCompat.checkSelfPermission(UpdateProfileActivity.this,
                                    WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if(ActivityCompat.shouldShowRequestPermissionRationale(UpdateProfileActivity.this,
                                        WRITE_EXTERNAL_STORAGE)){
                                    Snackbar.make(scrollView,
                                            "Storage permission is needed to access shared external storage.",
                                            Snackbar.LENGTH_INDEFINITE).setAction("ok", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ActivityCompat.requestPermissions(UpdateProfileActivity.this,
                                                    new String[]{WRITE_EXTERNAL_STORAGE,READ_EXTERNAL_STORAGE}, 24);
                                        }
                                    }).show();
                                }else{
                                    ActivityCompat.requestPermissions(UpdateProfileActivity.this, new String[]
                                            {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, 24);
                                }
                            }else{
                                openGallery();
                            }
                        }else{
                            openGallery();
                        }
                        break;
                    case 1:
                        if(AppConstant.isMarshmallowOrAbove()){
                            if (ActivityCompat.checkSelfPermission(UpdateProfileActivity.this,
                                    CAMERA) != PackageManager.PERMISSION_GRANTED
                                    || ActivityCompat.checkSelfPermission(UpdateProfileActivity.this,
                                    WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(UpdateProfileActivity.this,
                                        CAMERA) ||
                                        ActivityCompat.shouldShowRequestPermissionRationale(UpdateProfileActivity.this,
                                                WRITE_EXTERNAL_STORAGE)) {
                                    Snackbar.make(scrollView, "Camera permission is needed to access device camera.",
                                            Snackbar.LENGTH_INDEFINITE).setAction("ok", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ActivityCompat.requestPermissions(UpdateProfileActivity.this, new String[]
                                                    {CAMERA, WRITE_EXTERNAL_STORAGE}, 23);
                                        }
                                    }).show();
                                } else {
                                    ActivityCompat.requestPermissions(UpdateProfileActivity.this, new String[]{CAMERA,WRITE_EXTERNAL_STORAGE}, 23);
                                }
                            } else {
                                openCamera();
                            }
                        }else{
                            openCamera();
                        }
                        break;
                }
            }
        });
        dialog.show();
    }


    /**
     * When storage is mounted, EXTRA_OUTPUT tells the camera app to write the full image to
     * profilePicFile; otherwise it writes to the internal content provider's URI. If no camera app
     * can handle the intent, the ActivityNotFoundException is only logged and nothing else
     * happens.
     */
    private void openCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try{
            if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(profilePicFile));
            }else{
                intent.putExtra(MediaStore.EXTRA_OUTPUT, InternalStorageContentProvider.CONTENT_URI);
            }
            intent.putExtra("return-data", true);
            // Result 2 goes straight to cropping, because the photo already sits at the output
            // location.
            startActivityForResult(intent, 2);
        }catch (ActivityNotFoundException e){
            Log.d("Sign Up", "cannot take picture", e);
        }
    }


    private void openGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    /**
     * Only RESULT_OK is handled; a cancelled pick, photo or crop is ignored, and the super call is
     * skipped as well. For the gallery, the picked Uri's stream is handed to copyImageStream
     * before cropping; any exception, including a result without data, is logged and cropping does
     * not start. A crop result without IMAGE_PATH returns early. Otherwise the bitmap is decoded
     * from profilePicFile, not from the returned path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode) {
                case 1:
                    try{
                        AppConstant.copyImageStream(this,getContentResolver().openInputStream(data.getData()));
                        startCropImage();
                    }catch (Exception e){
                        Log.e("Sign Up", "Error while creating temp file", e);
                    }
                    break;
                case 2:
                    startCropImage();
                    break;
                case 3:
                    String path = data.getStringExtra(CropImage.IMAGE_PATH);
                    if(path == null)
                        return;
                    profileBitmap = BitmapFactory.decodeFile(profilePicFile.getPath());
                    profilePicView.setImageBitmap(profileBitmap);
                    // From here on, UpdateUser will compress profileBitmap and upload it.
                    profilePicChanged = true;
                    break;
            }
            super.onActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * The crop screen works on profilePicFile in place, without scaling, with a 4:3 frame (for
     * example, a 400 by 300 region), and reports back under request code 3.
     */
    private void startCropImage() {

        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra(CropImage.IMAGE_PATH, profilePicFile.getPath());
        intent.putExtra(CropImage.SCALE, false);
        intent.putExtra(CropImage.ASPECT_X, 4);
        intent.putExtra(CropImage.ASPECT_Y, 3);

        startActivityForResult(intent, 3);
    }

    /**
     * The camera or gallery opens only if PermissionUtil.isAllGranted accepts every result; a
     * denial simply ends the flow without a message. Unknown codes go to the default handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 23:
                if (PermissionUtil.isAllGranted(grantResults)) {
                    openCamera();
                }
                break;
            case 24:
                if (PermissionUtil.isAllGranted(grantResults)) {
                    openGallery();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Runs on both gaining and losing focus and moves the cursor to the trimmed text length. For
     * example, "Pune  " with two trailing spaces has a trimmed length of 4, so the cursor lands
     * after "Pune" and before the spaces.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()){
            case R.id.etRegisterCNum:
                cellNumberField.setSelection(cellNumberField.getText().toString().trim().length());
                break;
            case R.id.etRegisterName:
                nameField.setSelection(nameField.getText().toString().trim().length());
                break;
            case R.id.etRegisterEmail:
                emailField.setSelection(emailField.getText().toString().trim().length());
                break;
            case R.id.etRegisterEducation:
                educationField.setSelection(educationField.getText().toString().trim().length());
                break;
            case R.id.etRegisterCity:
                cityField.setSelection(cityField.getText().toString().trim().length());
                break;
        }
    }

    /**
     * Shows a modal, non-cancelable progress dialog while the form is posted, so no second submit
     * can start; the background step returns the raw response body, or null on failure.
     */
    private class UpdateUser extends AsyncTask<Void, Void, String> {

        ProgressDialog progressDialog;
        InputStream responseStream;
        String responseBody;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(UpdateProfileActivity.this,AlertDialog.THEME_HOLO_DARK);
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpClient mHttpClient = new DefaultHttpClient();

                HttpContext mHttpContext=new BasicHttpContext();
                // A browser-compatible multipart form always carries name, cell, conference_id and
                // user_id. reg_id, email and city are added only when non-blank, and email and
                // city are trimmed first. Parts built without an explicit charset use StringBody's
                // default.
                HttpPost mHttpPost = new HttpPost("https://api.conference-app.example:1344/user/update");
                MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                mpEntity.addPart("name", new StringBody(nameField.getText().toString(), Charset.forName("UTF-8")));
                if (!educationField.getText().toString().trim().equals(""))
                    mpEntity.addPart("reg_id", new StringBody(educationField.getText().toString(), Charset.forName("UTF-8")));
                mpEntity.addPart("cell",new StringBody(cellNumberField.getText().toString()));
                if(!emailField.getText().toString().trim().equals(""))
                    mpEntity.addPart("email", new StringBody(emailField.getText().toString().trim(), Charset.forName("UTF-8")));
                if (!cityField.getText().toString().trim().equals(""))
                    mpEntity.addPart("city", new StringBody(cityField.getText().toString().trim(), Charset.forName("UTF-8")));
                mpEntity.addPart("conference_id", new StringBody(UserDataPreferences.getConferenceId(UpdateProfileActivity.this)));
                mpEntity.addPart("user_id",new StringBody(UserDataPreferences.getUserId(UpdateProfileActivity.this)));
                // With no stored picture and a new crop, new_image and the JPEG are sent; with a
                // stored picture and a new crop, old_image carrying the current path is sent as
                // well. When the photo was not changed, no image parts are sent. JPEG quality 100
                // is the highest setting.
                if (profilePicUrl.equals("false")) {
                    if (profilePicChanged) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        profileBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                stream);  //compress to which format you want.
                        byte[] imageBytes = stream.toByteArray();
                        mpEntity.addPart("new_image", new StringBody("true"));
                        mpEntity.addPart("image", new ByteArrayBody(imageBytes, "myImage.jpg"));
                    }
                } else if (profilePicChanged) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    profileBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                            stream);  //compress to which format you want.
                    byte[] imageBytes = stream.toByteArray();
                    mpEntity.addPart("old_image",new StringBody(profilePicUrl));
                    mpEntity.addPart("new_image", new StringBody("true"));
                    mpEntity.addPart("image", new ByteArrayBody(imageBytes, "myImage.jpg"));
                }
                mHttpPost.setEntity(mpEntity);
                // The body is read line by line as ISO-8859-1, with a newline added after each
                // line and an 8-character buffer. If reading fails, the error is logged and
                // responseBody stays null.
                HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost,mHttpContext);
                try {
                    responseStream=mHttpResponse.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            responseStream, "iso-8859-1"), 8);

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
                return null;
            }
        }

        /**
         * A missing flag counts as false. With flag true, a "data" object is required; without it,
         * the JSON exception falls to the generic connection alert. On success, the data is saved,
         * result code 12 is set and the screen finishes. On a false flag, the server's message is
         * shown, or a fallback text if it is empty.
         */
        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            if(result != null){
                try{
                    Log.d("Json", result);
                    JSONObject response = new JSONObject(result);
                    boolean flag = false;
                    String message = "";
                    if(response.has("flag"))
                        flag = response.getBoolean("flag");
                    if(response.has("message"))
                        message = response.getString("message");
                    if(flag){
                        Toast.makeText(UpdateProfileActivity.this,"Successfully Updated",Toast.LENGTH_LONG).show();
                        JSONObject data = response.getJSONObject("data");
                        UserDataPreferences.saveUserData(UpdateProfileActivity.this,data);
                        UpdateProfileActivity.this.setResult(12);
                        UpdateProfileActivity.this.finish();
                    }else{
                        if(message.equals(""))
                            AppConstant.showAlert(UpdateProfileActivity.this,"Error","Something went wrong.\nPlease try again");
                        else
                            AppConstant.showAlert(UpdateProfileActivity.this,"Error", message);
                    }
                }catch(Exception e){
                    AppConstant.showAlert(UpdateProfileActivity.this,"Error","Unable to connect Web Services.\nPlease try again.");
                    Log.e(e.getClass().getName(), e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Posts a JSON body of req_as_member true plus the user and conference ids through
     * JSONParser.post, which returns the status code at index 0 and the body at index 1. The
     * fields hold the outcome for onPostExecute.
     */
    public class AuthenticateUser extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        JSONParser jsonParser;
        private boolean flag = false,isMember = false,isAuthenticated = false,reqAsMember=false;
        String message;
        int statusCode;

        public AuthenticateUser() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(UpdateProfileActivity.this,AlertDialog.THEME_HOLO_DARK);
            progressDialog.setMessage("Authenticating please wait...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            jsonParser = new JSONParser(UpdateProfileActivity.this);
            try {
                String res[] = jsonParser.post("https://api.conference-app.example:1344/user/member-request",
                        new JSONStringer().object().key("req_as_member").value(true)
                        .key("user_id").value(UserDataPreferences.getUserId(UpdateProfileActivity.this))
                        .key("conference_id").value(UserDataPreferences.getConferenceId(UpdateProfileActivity.this))
                        .endObject().toString());
                // Only status 200 is parsed; any other code leaves flag false, so onPostExecute
                // just closes the dialog.
                statusCode = Integer.parseInt(res[0]);
                if (statusCode == 200) {
                    JSONObject object = new JSONObject(res[1]);
                    if (object.has("flag")) {
                        flag = object.getBoolean("flag");
                    }
                    if (object.has("message")) {
                        message = object.getString("message");
                    } else {
                        message = "";
                    }
                    // Keys missing from data default to false, and all three flags are written to
                    // preferences, replacing earlier values. For example, data of
                    // {"is_member":true} stores member true, authenticated false and requested
                    // false.
                    if (flag){
                        JSONObject data = object.getJSONObject("data");
                        if (data.has("is_member"))
                            isMember = data.getBoolean("is_member");
                        if (data.has("is_authenticated"))
                            isAuthenticated = data.getBoolean("is_authenticated");
                        if(data.has("req_as_member"))
                            reqAsMember = data.getBoolean("req_as_member");
                        UserDataPreferences.setRequestedMember(UpdateProfileActivity.this,reqAsMember);
                        UserDataPreferences.setMember(UpdateProfileActivity.this, isMember);
                        UserDataPreferences.setAuth(UpdateProfileActivity.this,isAuthenticated);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Reads back the preferences that doInBackground just wrote. Authenticated shows a toast
         * and finishes. A pending request hides both buttons and shows the server message in a
         * dialog whose OK closes the screen; dismissing it by cancelling keeps the screen open. A
         * member who is neither authenticated nor pending gets no change here. Any exception in
         * these UI steps is silently ignored.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            try{
                if (flag && statusCode == 200){
                    if (UserDataPreferences.isAuth(UpdateProfileActivity.this)){
                        Toast.makeText(UpdateProfileActivity.this,"Authorization Successful.Now you can access the feature.",Toast.LENGTH_SHORT).show();
                        finish();
                    }else if(UserDataPreferences.isRequestedMember(UpdateProfileActivity.this)){
                        try{
                            reqMemberButton.setVisibility(View.GONE);
                            skipButton.setVisibility(View.GONE);
                            reqTextView.setText("Your request is in process.");
                            AlertDialog dialog = new AlertDialog.Builder(UpdateProfileActivity.this)
                                    .setTitle("Error Message")
                                    .setMessage(message)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                                    .setCancelable(true).show();
                        }catch (Exception e){}
                    }
                 }
            }catch (Exception e){}

        }
    }

}
