/*
 * Builds a speaker's profile screen from the JSON string passed in the "profile" intent extra, and
 * lets the user send that speaker a message. onCreate sets up the toolbar and then calls
 * bindViews, which parses the extra and fills the photo, name, designation, description, location
 * and social links. bindViews then stores the speaker id and calls loadEvents, which reads the
 * speaker's sessions from the local events database and has addAgendaRows inflate one card per
 * session. onCreateOptionsMenu parses the same extra again to decide whether the mail item shows,
 * and showMailDialog posts the typed message through SendSpeakerMailTask. The speakerId field
 * carries state from bindViews to loadEvents, so it must be assigned before that call.
 */
package com.rallelin.iirsi.Speakers;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.OnApiCalled;
import com.rallelin.iirsi.AsyncTask.SendSpeakerMailTask;
import com.rallelin.iirsi.MyAgenda.SessionActivity;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONData;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.model.EventDataItems;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the social icons; bindViews registers it only on icons whose
 * URL is not empty.
 */
public class SpeakerProfile extends AppCompatActivity implements View.OnClickListener {

    ImageView profileImage, facebookIcon, twitterIcon, linkedInIcon, googleIcon;
    Toolbar toolbar;
    CardView socialCard, descriptionCard, eventsCard, contactCard;
    TextView specializationText, descriptionText, addressText, callText, emailText;
    TextView nameText;
    DisplayImageOptions imageOptions;
    /**
     * Assigned in onCreateOptionsMenu once the menu is inflated, and null before then.
     */
    MenuItem mailMenuItem;
    /**
     * Filled by bindViews from the profile JSON, each one an empty string when its key is absent;
     * speakerId is the key loadEvents queries with.
     */
    String facebookUrl, twitterUrl, linkedInUrl, googleUrl, speakerId;
    LinearLayout agendaLayout, emailLayout, contactLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so whatever it resets is in place before any view of this
        // screen exists.
        AppConstant.clearActivityState(SpeakerProfile.this);
        setContentView(R.layout.activity_speaker_profile);

        // A failure here is only logged, and the screen keeps building with the default status
        // bar.
        try {
            AppConstant.setTransparentStatusBar(SpeakerProfile.this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // setupToolbar has to come after setContentView because it looks the toolbar up in the
        // inflated layout.
        setupToolbar();
        bindViews();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id comes from the up arrow enabled in setupToolbar. The mail item's listener
        // returns false, so that click also reaches this method and falls through to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes the activity, reversing a shared-element transition if one was used to
                // open it.
                supportFinishAfterTransition();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void bindViews() {

        contactCard = (CardView) findViewById(R.id.cardViewSpeakerContact);
        emailLayout = (LinearLayout) findViewById(R.id.speakerEmailLayout);
        contactLayout = (LinearLayout) findViewById(R.id.speakerContactLayout);

        agendaLayout = (LinearLayout) findViewById(R.id.speakerAgendaLayout);
        profileImage = (ImageView) findViewById(R.id.imageViewSpeakerProfile);
        eventsCard = (CardView) findViewById(R.id.cardViewSpeakerEvents);
        socialCard = (CardView) findViewById(R.id.cardViewSpeakerSocial);
        descriptionCard = (CardView) findViewById(R.id.cardViewSpeakerDesc);
        facebookIcon = (ImageView) findViewById(R.id.imageViewFaceBook);
        twitterIcon = (ImageView) findViewById(R.id.imageViewTwiter);
        linkedInIcon = (ImageView) findViewById(R.id.imageViewLinkedIn);
        googleIcon = (ImageView) findViewById(R.id.imageViewGoogle);
        nameText = (TextView) findViewById(R.id.txtSpeakerProfileName);
        specializationText = (TextView) findViewById(R.id.txtSpeakerProfileSpecialization);
        descriptionText = (TextView) findViewById(R.id.txtSpeakerProfileDescription);
        callText = (TextView) findViewById(R.id.txtSpeakerCall);
        emailText = (TextView) findViewById(R.id.txtSpeakerEmail);
        addressText = (TextView) findViewById(R.id.txtSpeakerProfileAddress);

        // Rounds the photo's corners by AppConstant.smallSpacing and shows nav_header_bg while
        // loading. It caches in memory and on disk, honours EXIF orientation and decodes as
        // RGB_565, two bytes per pixel with no alpha.
        imageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(AppConstant.smallSpacing)).showImageOnLoading(R.drawable.nav_header_bg).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        try {
            // One try block covers all parsing and binding, so a parse failure or a JSONException
            // partway through skips every later step, loadEvents included, and leaves those views
            // as the layout defined them.
            JSONObject speakerObject = new JSONObject(getIntent().getStringExtra("profile"));
            Log.d("SpeakerProfile", speakerObject.toString());

            // Each optional key is checked with has() first, so a missing key becomes an empty
            // string instead of throwing.
            speakerId = speakerObject.has("id") ? speakerObject.getString("id") : "";

            String imagePath = speakerObject.has("image") ? speakerObject.getString("image") : "";
            // A non-empty image value is treated as a path on the API server and appended to its
            // base address.
            if (!imagePath.equals("")) {
                ImageLoader.getInstance().displayImage("https://api.conference.example:1344/" + imagePath, profileImage, imageOptions);
            } else {
                // no image from the server: show the bundled placeholder drawable
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.icon_user, profileImage, imageOptions);
            }

            nameText.setText(speakerObject.has("name") ? speakerObject.getString("name") : "");
            specializationText.setText(speakerObject.has("designation") ? speakerObject.getString("designation") : "");
            descriptionText.setText(speakerObject.has("desc") ? speakerObject.getString("desc") : "");

            facebookUrl = speakerObject.has("facebook") ? speakerObject.getString("facebook") : "";
            googleUrl = speakerObject.has("google") ? speakerObject.getString("google") : "";
            twitterUrl = speakerObject.has("twitter") ? speakerObject.getString("twitter") : "";
            linkedInUrl = speakerObject.has("linkedin") ? speakerObject.getString("linkedin") : "";

            // The card hides only when all four links are empty. Example: facebook "" and twitter
            // set keeps the card visible, and only the twitter icon is switched on below.
            if (facebookUrl.length() == 0 && googleUrl.length() == 0 && twitterUrl.length() == 0 && linkedInUrl.length() == 0) {
                socialCard.setVisibility(View.GONE);
            } else {
                socialCard.setVisibility(View.VISIBLE);
            }

            // Both a present key and a non-empty value are needed; otherwise the address line is
            // removed from the layout with GONE.
            if (speakerObject.has("location") && speakerObject.getString("location").length() > 0) {
                addressText.setVisibility(View.VISIBLE);
                addressText.setText(speakerObject.getString("location"));
            } else {
                addressText.setVisibility(View.GONE);
            }

            // Each icon is only ever made visible and clickable here, so an icon with an empty URL
            // keeps the visibility the layout gave it and gets no listener.
            if (facebookUrl.length() != 0) {
                facebookIcon.setVisibility(View.VISIBLE);
                facebookIcon.setOnClickListener(SpeakerProfile.this);
            }
            if (googleUrl.length() != 0) {
                googleIcon.setVisibility(View.VISIBLE);
                googleIcon.setOnClickListener(SpeakerProfile.this);
            }
            if (twitterUrl.length() != 0) {
                twitterIcon.setVisibility(View.VISIBLE);
                twitterIcon.setOnClickListener(SpeakerProfile.this);
            }
            if (linkedInUrl.length() != 0) {
                linkedInIcon.setVisibility(View.VISIBLE);
                linkedInIcon.setOnClickListener(SpeakerProfile.this);
            }

            // Reads the description back from the TextView after the setText above, so a missing
            // or empty "desc" hides the whole card.
            if (descriptionText.getText().length() == 0) {
                descriptionCard.setVisibility(View.GONE);
            } else {
                descriptionCard.setVisibility(View.VISIBLE);
            }

            // The contact card is always hidden here, even though callText and emailText are
            // bound.
            contactCard.setVisibility(View.GONE);

            // Must stay after the speakerId assignment, because the database query uses that
            // field.
            loadEvents();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the speaker's sessions and decides whether the events card shows at all.
     */
    public void loadEvents() {
        EventsDbAdapter eventsDB = new EventsDbAdapter(SpeakerProfile.this);

        try {
            eventsDB.open();

        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<EventDataItems> eventsArr = eventsDB.getEventsForSpeaker(speakerId);

        // The adapter is closed before any row is built; the rows use only the returned list.
        eventsDB.close();

        // With no sessions the events card is removed; with any, every session is added as a row
        // below.
        if (eventsArr.size() > 0) {
            eventsCard.setVisibility(View.VISIBLE);
            addAgendaRows(eventsArr);

        } else {
            eventsCard.setVisibility(View.GONE);
        }

    }

    /**
     * Inflates one speaker_agenda_row card per session, fills it and appends it to agendaLayout in
     * list order, so the list order is the on-screen order.
     */
    private void addAgendaRows(ArrayList<EventDataItems> eventsArr) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < eventsArr.size(); i++) {
            // Inflated with no parent, then attached by addView at the end of each pass.
            CardView sessionRowView = (CardView) inflater.inflate(R.layout.speaker_agenda_row, null);

            TextView txtSessionTitle = (TextView) sessionRowView.findViewById(R.id.txtSessionName);
            TextView txtSessionAddress = (TextView) sessionRowView.findViewById(R.id.txtSessionAddress);
            TextView txtSessionDate = (TextView) sessionRowView.findViewById(R.id.txtSessionDate);
            TextView txtSessionTime = (TextView) sessionRowView.findViewById(R.id.txtSessionToFromTime);
            TextView txtSessionStartStatus = (TextView) sessionRowView.findViewById(R.id.txtSessionAboutTostart);
            View rowBorder = sessionRowView.findViewById(R.id.rowBorder);

            TextView txtChairman = (TextView) sessionRowView.findViewById(R.id.txtChairman);
            TextView txtCoChairman = (TextView) sessionRowView.findViewById(R.id.txtCoChairman);
            TextView txtConvenor = (TextView) sessionRowView.findViewById(R.id.txtConvenor);
            TextView txtCoConvenor = (TextView) sessionRowView.findViewById(R.id.txtCoConvenor);
            TextView txtModerator = (TextView) sessionRowView.findViewById(R.id.txtModerator);

            LinearLayout layoutChairman = (LinearLayout) sessionRowView.findViewById(R.id.chairmanLayout);
            LinearLayout layoutCoChairman = (LinearLayout) sessionRowView.findViewById(R.id.coChairmanLayout);
            LinearLayout layoutConvenor = (LinearLayout) sessionRowView.findViewById(R.id.convenorLayout);
            LinearLayout layoutCoConvenor = (LinearLayout) sessionRowView.findViewById(R.id.coConvenorLayout);
            LinearLayout layoutModerator = (LinearLayout) sessionRowView.findViewById(R.id.moderatorLayout);

            // Hides the divider only on the final row. Example: with 3 sessions, i = 2 gives 2 + 1
            // == 3.
            if ((i + 1) == eventsArr.size()) {
                rowBorder.setVisibility(View.GONE);
            }

            txtSessionTitle.setText(eventsArr.get(i).getTitle());

            String location = "";
            // Underscores in the hall name become spaces for display. Example: "Main_Hall_B"
            // becomes "Main Hall B".
            if (eventsArr.get(i).getHall().contains("_")) {
                location = eventsArr.get(i).getHall().replace("_", " ");
            } else {
                location = eventsArr.get(i).getHall();
            }
            // Shows the location with underscores turned into spaces, then " , " and the value of
            // getAddress(). Example: "Hall_A" and "2nd floor" give "Hall A , 2nd floor".
            txtSessionAddress.setText(location + " , " + eventsArr.get(i).getAddress());
            txtSessionDate.setText(AppConstant.formatLongDate(eventsArr.get(i).getStartMillis()));
            // getStartMillis() is shown as the session start and getEndMillis() as its end. The
            // status check below uses the same two bounds.
            txtSessionTime.setText("Time : " + AppConstant.formatTime(eventsArr.get(i).getStartMillis()) + " - " + AppConstant.formatTime(eventsArr.get(i).getEndMillis()));

            // An isCancelled of 0 marks the session canceled, which takes priority over any
            // time-based status.
            if (eventsArr.get(i).getIsCancelled() == 0) {
                txtSessionStartStatus.setText("Canceled");
            } else if (AppConstant.getCurrentMillis() < eventsArr.get(i).getStartMillis()) {
                txtSessionStartStatus.setText("Not Started");
            } else if (AppConstant.getCurrentMillis() > eventsArr.get(i).getStartMillis() && AppConstant.getCurrentMillis() < eventsArr.get(i).getEndMillis()) {
                txtSessionStartStatus.setText("Started");
            } else if (AppConstant.getCurrentMillis() > eventsArr.get(i).getEndMillis()) {
                txtSessionStartStatus.setText("Completed");
            }

            // Each of the five role lines (chairman, co-chairman, convenor, co-convenor,
            // moderator) shows only when its value is not the empty string, so a session lists
            // just the roles it has.
            if (!eventsArr.get(i).getChairman().equals("")) {
                layoutChairman.setVisibility(View.VISIBLE);
                txtChairman.setText(eventsArr.get(i).getChairman());
            } else {
                layoutChairman.setVisibility(View.GONE);
            }

            if (!eventsArr.get(i).getCoChairman().equals("")) {
                layoutCoChairman.setVisibility(View.VISIBLE);
                txtCoChairman.setText(eventsArr.get(i).getCoChairman());
            } else {
                layoutCoChairman.setVisibility(View.GONE);
            }

            if (!eventsArr.get(i).getConvenor().equals("")) {
                layoutConvenor.setVisibility(View.VISIBLE);
                txtConvenor.setText(eventsArr.get(i).getConvenor());
            } else {
                layoutConvenor.setVisibility(View.GONE);
            }

            if (!eventsArr.get(i).getCoConvenor().equals("")) {
                layoutCoConvenor.setVisibility(View.VISIBLE);
                txtCoConvenor.setText(eventsArr.get(i).getCoConvenor());
            } else {
                layoutCoConvenor.setVisibility(View.GONE);
            }

            if (!eventsArr.get(i).getModerator().equals("")) {
                layoutModerator.setVisibility(View.VISIBLE);
                txtModerator.setText(eventsArr.get(i).getModerator());
            } else {
                layoutModerator.setVisibility(View.GONE);
            }

            // Copied into a final local on each pass so every row's listener keeps its own
            // session's id.
            final String eventId = eventsArr.get(i).getEventId();

            sessionRowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the session screen for this event, passing position and fragPosition
                    // of 0 and isMyAgenda true.
                    Intent intent = new Intent(SpeakerProfile.this, SessionActivity.class);
                    intent.putExtra("eventId", eventId);
                    intent.putExtra("position", 0);
                    intent.putExtra("fragPosition", 0);
                    intent.putExtra("isMyAgenda", true);
                    startActivity(intent);
                }
            });

            agendaLayout.addView(sessionRowView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflating menu_speaker creates itemMail, which the next line looks up and keeps.
        getMenuInflater().inflate(R.menu.menu_speaker, menu);

        mailMenuItem = menu.findItem(R.id.itemMail);

        try {
            // The profile extra is parsed again here rather than kept from bindViews.
            JSONObject speakerObject = new JSONObject(getIntent().getStringExtra("profile"));

            String email = JSONData.getString(speakerObject, "email");

            // The mail item shows only when the speaker's email is non-empty.
            if (email.length() > 0) {
                mailMenuItem.setVisible(true);
            } else {
                mailMenuItem.setVisible(false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The click handler parses the extra a third time and passes the email to showMailDialog.
        mailMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    JSONObject speakerObject = new JSONObject(getIntent().getStringExtra("profile"));

                    showMailDialog(JSONData.getString(speakerObject, "email"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Returning false leaves the click unconsumed, so the framework still offers it to
                // onOptionsItemSelected.
                return false;
            }
        });

        return true;
    }

    private void setupToolbar() {
        // The null check lets this run on a layout without a toolbar, in which case no action bar
        // is set up.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The title is set to a bolded empty string, so the toolbar shows no text.
            getSupportActionBar().setTitle(AppConstant.boldText("", SpeakerProfile.this));

            // Enabling the up arrow is what makes android.R.id.home reach onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {

        // Maps each social icon id to its stored URL and hands it to AppConstant.openUrl; any
        // other id is ignored.
        switch (v.getId()) {
            case R.id.imageViewFaceBook:
                AppConstant.openUrl(SpeakerProfile.this, facebookUrl);
                break;
            case R.id.imageViewGoogle:
                AppConstant.openUrl(SpeakerProfile.this, googleUrl);
                break;
            case R.id.imageViewTwiter:
                AppConstant.openUrl(SpeakerProfile.this, twitterUrl);
                break;
            case R.id.imageViewLinkedIn:
                AppConstant.openUrl(SpeakerProfile.this, linkedInUrl);
                break;
        }

    }

    @SuppressLint("NewApi")
    public void showMailDialog(final String emailId) {
        final Dialog dialog = new Dialog(SpeakerProfile.this);
        // The window feature has to be requested before setContentView; the framework rejects it
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.speaker_mail_popup);

        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        final EditText etMessage = (EditText) dialog.findViewById(R.id.etMessage);

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The message is trimmed first, so input made only of spaces counts as empty and
                // gets the "Please enter message." toast.
                if (etMessage.getText().toString().trim().length() > 0) {
                    // With no network, no request is built and the dialog stays open behind the
                    // no-internet dialog.
                    if (AppConstant.isNetworkConnected(SpeakerProfile.this)) {
                        try {
                            // The request body carries four keys: conference id and user id from
                            // stored preferences, the speaker's email and the trimmed message.
                            JSONObject sendObject = new JSONObject();
                            sendObject.put("conference_id", UserDataPreferences.getConferenceId(SpeakerProfile.this));
                            sendObject.put("user", UserDataPreferences.getUserId(SpeakerProfile.this));
                            sendObject.put("email", emailId);
                            sendObject.put("message", etMessage.getText().toString().trim());

                            // Runs the send in the background; the dialog's outcome depends on
                            // which callback the task calls.
                            new SendSpeakerMailTask(SpeakerProfile.this, sendObject, new OnApiCalled() {
                                @Override
                                public void onApiResultWithCode(String result, int statusCode) {
                                    // This callback closes the dialog and shows the result text as
                                    // a toast.
                                    dialog.dismiss();
                                    AppConstant.showShortToast(SpeakerProfile.this, result);
                                }

                                @Override
                                public void onApiResult(String result) {
                                    // This callback only shows the toast and leaves the dialog
                                    // open, so the user can edit and resend.
                                    AppConstant.showShortToast(SpeakerProfile.this, result);
                                }
                            }).execute();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        AppConstant.showNoInternetDialog(SpeakerProfile.this);
                    }
                } else {
                    AppConstant.showShortToast(SpeakerProfile.this, "Please enter message.");
                }
            }
        });

        // Nothing is sent until OK is pressed; showing the dialog only wires up the two buttons.
        dialog.show();
    }

}
