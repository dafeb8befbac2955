/*
 * Shows a speaker's name and location together with the list of sessions that speaker takes part
 * in, built from the JSON string passed in the "profile" intent extra. onCreate sets up the
 * toolbar, then bindViews parses the extra, writes the name and location into one text view,
 * stores the speaker id and calls loadEvents. loadEvents reads that speaker's sessions from the
 * local events database and hands them to addAgendaRows, which builds one card per session.
 * Tapping a card opens EventList with the session's hall, id and date. speakerId must be set
 * before loadEvents runs, as the query depends on it.
 */
package com.rallelin.iirsi.Speakers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.eventiirsi.EventList;
import com.rallelin.iirsi.model.EventDataItems;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Declared as a click listener for the social icon ids handled in onClick.
 */
public class SpeakerProfileIIRSI extends AppCompatActivity implements View.OnClickListener {

    private ImageView profileImage, facebookIcon, twitterIcon, linkedInIcon, googleIcon;
    private Toolbar toolbar;
    private CardView socialCard, descriptionCard, eventsCard, contactCard;
    private TextView specializationText, descriptionText, callText, emailText;
    private TextView nameText, speakerNameText;
    private DisplayImageOptions imageOptions;
    private String facebookUrl, twitterUrl, linkedInUrl, googleUrl;
    /**
     * Set by bindViews from the "id" key, or an empty string when the key is absent, and then used
     * as the loadEvents query key.
     */
    private String speakerId;
    private LinearLayout agendaLayout, emailLayout, contactLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, before any view of this screen exists.
        AppConstant.clearActivityState(SpeakerProfileIIRSI.this);
        setContentView(R.layout.activity_speaker_profile_iirsi);

        // A failure to change the status bar is only logged, and setup continues.
        try {
            AppConstant.setTransparentStatusBar(SpeakerProfileIIRSI.this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Comes after setContentView because it looks the toolbar up in the inflated layout.
        setupToolbar();
        bindViews();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id comes from the up arrow enabled in setupToolbar, and it finishes the screen,
        // reversing a shared-element transition if one opened it.
        switch (item.getItemId()) {
            case android.R.id.home:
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
        speakerNameText = (TextView) findViewById(R.id.txtSpeakerName);

        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nav_header_bg).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        try {
            // Parsing, the name line and loadEvents share one try block, so any exception here
            // leaves the name and the agenda unfilled.
            JSONObject speakerObject = new JSONObject(getIntent().getStringExtra("profile"));
            Log.d("SpeakerProfileIIRSI", speakerObject.toString());

            speakerId = speakerObject.has("id") ? speakerObject.getString("id") : "";
            // The location is always wrapped in " ( " and " )" and appended to the name. Example:
            // name "A. Rao" and location "Delhi" give "A. Rao ( Delhi )".
            String location = speakerObject.has("location") ? (speakerObject.getString("location")) : "";
            location = " ( " + location + " )";
            String fullName = speakerObject.has("name") ? speakerObject.getString("name") : "";
            fullName += location;
            speakerNameText.setText(fullName);

            // Must come after speakerId is assigned above, since the query reads that field.
            loadEvents();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the speaker's sessions from the events database and shows the events card when there
     * are any.
     */
    public void loadEvents() {
        EventsDbAdapter eventsDB = new EventsDbAdapter(SpeakerProfileIIRSI.this);

        try {
            eventsDB.open();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter is closed right after the query; the rows are built from the returned list
        // alone.
        ArrayList<EventDataItems> eventsArr = eventsDB.getEventsForSpeaker(speakerId);

        eventsDB.close();

        // There is no else branch, so with no sessions the events card keeps whatever visibility
        // the layout gives it.
        if (eventsArr.size() > 0) {
            eventsCard.setVisibility(View.VISIBLE);
            addAgendaRows(eventsArr);
        }

    }

    /**
     * Inflates one speaker_agenda_row card per session and appends it to agendaLayout, keeping the
     * list order on screen.
     */
    private void addAgendaRows(ArrayList<EventDataItems> eventsArr) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < eventsArr.size(); i++) {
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

            // Hides the divider on the final row only. Example: with 2 sessions, i = 1 gives 1 + 1
            // == 2.
            if ((i + 1) == eventsArr.size()) {
                rowBorder.setVisibility(View.GONE);
            }

            txtSessionTitle.setText(eventsArr.get(i).getTitle());
            String location = "";
            // Underscores in the hall name become spaces for display. Example: "Hall_1" shows as
            // "Hall 1".
            if (eventsArr.get(i).getHall().contains("_")) {
                location = eventsArr.get(i).getHall().replace("_", " ");
            } else {
                location = eventsArr.get(i).getHall();
            }
            // Only the cleaned hall name is shown; the session address is not added to it.
            txtSessionAddress.setText(location);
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

            // Each of the five role lines shows only when its value is not the empty string, so a
            // card lists just the roles that session has.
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
            // The row is attached before its listener is set, which makes no difference because
            // clicks only arrive after layout.
            agendaLayout.addView(sessionRowView);
            // Captured as a final local so each row's listener keeps its own session.
            final EventDataItems item = eventsArr.get(i);
            sessionRowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SpeakerProfileIIRSI.this, EventList.class);
                    // The raw hall, with underscores kept, goes out as the hall name.
                    // getDateMillis() goes out as the event date, unlike the row text, which is
                    // built from getStartMillis().
                    intent.putExtra("strHallName", item.getHall());
                    intent.putExtra("eventID", item.getEventId());
                    intent.putExtra("eventDate", item.getDateMillis());
                    startActivity(intent);
                }
            });

        }
    }

    /**
     * When the layout has no toolbar, the action bar and up arrow are not set up at all.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The title is a bolded empty string, so the toolbar shows no text.
            getSupportActionBar().setTitle(AppConstant.boldText("", SpeakerProfileIIRSI.this));

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {

        // Maps each social icon id to its URL field and hands that to AppConstant.openUrl; any
        // other id is ignored.
        switch (v.getId()) {
            case R.id.imageViewFaceBook:
                AppConstant.openUrl(SpeakerProfileIIRSI.this, facebookUrl);
                break;
            case R.id.imageViewGoogle:
                AppConstant.openUrl(SpeakerProfileIIRSI.this, googleUrl);
                break;
            case R.id.imageViewTwiter:
                AppConstant.openUrl(SpeakerProfileIIRSI.this, twitterUrl);
                break;
            case R.id.imageViewLinkedIn:
                AppConstant.openUrl(SpeakerProfileIIRSI.this, linkedInUrl);
                break;
        }

    }
}
