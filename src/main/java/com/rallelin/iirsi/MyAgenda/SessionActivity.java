/*
 * Shows the details of one conference session. onCreate takes the event id from the launch intent
 * and binds that event's local database row into text views, speaker rows and cards. It then
 * starts background tasks that load the people attending (kept only if their number is in the
 * phone's contacts), the ratings and the comments. A single onClick switch handles attending,
 * notes, floor plan, Q&A, the event link, showing and hiding sections, and sending a comment. The
 * Q&A entry is recomputed from stored category rows at start and on each "qaBroadcast" received
 * while resumed. bindSession fills startTime, endTime, eventDate and addressId, which attend and
 * countFloorPlans later read, so loadDetails must run before those.
 */
package com.rallelin.iirsi.MyAgenda;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.GetRatingSpeakerDetail;
import com.rallelin.iirsi.ConferenceApplication;
import com.rallelin.iirsi.Events.EventNotesActivity;
import com.rallelin.iirsi.Events.WillAttendTask;
import com.rallelin.iirsi.QuetionAnswer.QuestionAnswerActivity;
import com.rallelin.iirsi.Speakers.SpeakerProfile;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Implements View.OnClickListener so that one onClick method serves every view registered in
 * initViews and bindSession, choosing the action by the clicked view's id.
 */
public class SessionActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView sessionName, linkText, sessionTime, sessionStatus,
            addressText, dateText, timeRangeText, shortDescText, fullDescText, noOfPeopleText, viewAllText, attendingText, floorPlanText, shareText, noResultText, attendingCountText, communityNameText;
    private Toolbar toolbar;
    LinearLayout speakerListLayout;
    private LinearLayout noOfPeopleLayout, attendingLayout, floorPlanLayout, shareLayout, commentLayout, sessionQaLayout, notesLayout,
                        commentRatingLayout, ratingLayout;
    private View speakerRowDivider;
    private CardView descCard, linkCard, speakerCard, attendingPeopleCard, attendCard, commentCard;
    private RatingBar userRatingBar, totalRatingBar;
    private TextView totalRatingText;
    private Button descMoreButton;
    /*
     * this flag tells if the event is attending or not
     * */
    int attendingState, attendingFlag;
    /**
     * fragPosition indexes AppConstant.eventDayFragments, so one day list can be reloaded after an
     * attend change; a value of -1 skips that reload. Both values come from the launch extras and
     * default to 0.
     */
    int position,  fragPosition;
    /**
     * Epoch milliseconds read from cursor columns 3 to 5 in bindSession. They drive the status
     * label, the time range text and the conflict search in attend.
     */
    long startTime, endTime, eventDate;
    /**
     * Stays empty until updateQaVisibility finds a matching visible category. The Q&A click passes
     * whatever value it holds at that moment.
     */
    private String qaCategoryId = "";

    /**
     * A new receiver is built in each onResume and removed in onPause, so Q&A updates are only
     * received while the screen is in the foreground.
     */
    private BroadcastReceiver qaReceiver;

    @Override
    public void onPause() {
        super.onPause();
        // Removes the same instance that onResume registered. Without this pairing, each resume
        // would leave an extra live receiver behind.
        unregisterReceiver(qaReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for the app's "qaBroadcast" action. The high priority only affects the order
        // among receivers of an ordered broadcast.
        IntentFilter intentFilter = new IntentFilter("qaBroadcast");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        qaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // onReceive runs on the main thread, so updateQaVisibility can change view
                // visibility directly here.
                updateQaVisibility();
            }
        };
        registerReceiver(qaReceiver, intentFilter);
    }

    /**
     * Packs every value onCreate reads into intent extras. Pass fragPosition -1 when no day
     * fragment should be reloaded, and isMyAgenda true to refresh the agenda and every day list
     * after an attend change.
     */
    public static void launch(int[] startLocationInScreen, Activity act, String eventId, final int position, final int fragPosition, boolean isMyAgenda) {
        Intent intent = new Intent(act, SessionActivity.class);
        intent.putExtra("reveal_start_location", startLocationInScreen);
        intent.putExtra("eventId", eventId);
        intent.putExtra("position", position);
        intent.putExtra("fragPosition", fragPosition);
        intent.putExtra("isMyAgenda", isMyAgenda);
        act.startActivity(intent);
    }

    /*
    * Used to check whether the short description is ellipsized
    *
    * */
    ViewTreeObserver layoutObserver;
    /**
     * Kept as a field so that onDestroy can remove the exact listener that bindSession attached.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Built once in onCreate and shared by loadImage for every speaker and attendee avatar.
     */
    DisplayImageOptions imageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstant.clearActivityState(this);
        setContentView(R.layout.activity_session);
        // Avatars get rounded corners and show the user icon while loading. They are cached in
        // memory and on disk, and decoded as RGB_565 (2 bytes per pixel instead of 4 for
        // ARGB_8888).
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(AppConstant.smallSpacing))
                .showImageOnLoading(R.drawable.icon_user)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // eventId must be set before initViews, because initViews reads the stored rating for this
        // event and updateQaVisibility matches categories against it.
        eventId = getIntent().getStringExtra("eventId");
        position = getIntent().getIntExtra("position", 0);
        fragPosition = getIntent().getIntExtra("fragPosition", 0);
        setupToolbar();
        try {
            AppConstant.setTransparentStatusBar(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Views are looked up here before loadDetails, because bindSession writes into them and
        // hides or shows them.
        initViews();
        try {
            isMyAgenda = getIntent().getBooleanExtra("isMyAgenda", false);
        } catch (Exception e) {e.printStackTrace();}
        // Reads the event row on the main thread and starts the attendee and rating requests.
        loadDetails();

        viewAllText.setOnClickListener(this);

        // The tracker has to be assigned before the user can click anything, because most onClick
        // branches send an event through it.
        tracker = ((ConferenceApplication) getApplication()).getTracker();
        tracker.setScreenName("Event Detail");
        // The attend card is hidden only when both the attend and the notes entries are gone.
        // attendingLayout's visibility is decided in bindSession, so this check must come after
        // loadDetails.
        if(
                attendingLayout.getVisibility() == View.GONE
                        && notesLayout.getVisibility() == View.GONE
                )
        {
            attendCard.setVisibility(View.GONE);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button sends the current comment text and rating with isSubmit false
        // before closing.
        switch (item.getItemId()) {
            case android.R.id.home:
                // With isSubmit false, an online send posts only conference, event, rating and
                // user. Offline, the text and rating go to the local database instead.
                sendComment(commentEdit.getText().toString(), "is_public", false, (int) userRatingBar.getRating());
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {
        // Leaving with the back key sends the typed text and rating the same way as the toolbar
        // home button.
        super.onBackPressed();
        sendComment(commentEdit.getText().toString(), "is_public", false, (int) userRatingBar.getRating());
        finish();
    }

    private RelativeLayout attendingPeopleLayout;
    private ImageView attendingIcon, floorPlanIcon, shareIcon, commentIcon;
    private ProgressBar progressBar;
    private JSONArray speakersJson;
    private String eventId;
    private boolean isMyAgenda = false;
    private String addressId;
    /**
     * Replaced in GetAttendingPeopleTask by the list filtered to phone contacts. The View All
     * click serializes this filtered list.
     */
    private JSONArray attendingPeople;
    private JSONObject attendingResponse;
    /**
     * Holds the number of other attendees, excluding the current user. updateAttendUi uses it to
     * word the count text.
     */
    private int attendingCount;
    private RelativeLayout commentToggle, speakerToggle;

    private ImageView sendCommentIcon;

    private EditText commentEdit;

    private ImageView commentRatingIcon, speakerIcon;
    private FrameLayout fabLayout;
    private Animation growAnimation;

    private RecyclerView commentRecycler;
    private RecyclerView.LayoutManager commentLayoutManager;
    private CommentReviewAdapter commentAdapter;
    /**
     * JSON strings of comment objects. The adapter holds this same list, so it is changed in place
     * and then notifyDataSetChanged is called.
     */
    private ArrayList<String> comments;

    private String linkUrl;
    /**
     * commentPage starts at 1, goes up by one after each successful list load, and is set back to
     * 1 before the list is reloaded after a send. commentLimit asks for up to 100 comments per
     * request.
     */
    int commentPage = 1, commentLimit = 100;

    private void initViews() {
        // Makes the first comment request ask for page 1.
        commentPage = 1;
        sendCommentIcon = (ImageView) findViewById(R.id.imgSendComment);
        commentEdit = (EditText) findViewById(R.id.etComment);
        commentToggle = (RelativeLayout) findViewById(R.id.commentShowHide);

        userRatingBar = (RatingBar) findViewById(R.id.rattingBar);

        EventsDbAdapter eventsDbAdapter = new EventsDbAdapter(SessionActivity.this);
        try {
            eventsDbAdapter.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Shows the rating stored locally for this event before any network result arrives.
        // applyRating later overwrites it.
        userRatingBar.setRating(Float.valueOf(eventsDbAdapter.getEventRating(eventId)));
        eventsDbAdapter.close();

        attendCard = (CardView)findViewById(R.id.cardAttendMain);
        commentRatingIcon = (ImageView) findViewById(R.id.imgCmtRatting);
        commentRatingLayout = (LinearLayout) findViewById(R.id.cmtRattingLayout);
        ratingLayout = (LinearLayout) findViewById(R.id.rattingLayout);

        totalRatingText = (TextView) findViewById(R.id.txtTotalRatingComment);
        totalRatingBar = (RatingBar) findViewById(R.id.rattingBarTotal);

        commentRecycler = (RecyclerView) findViewById(R.id.recylerCommentReview);
        commentCard = (CardView) findViewById(R.id.cardComment);

        commentRecycler.setHasFixedSize(true);
        commentLayoutManager = new LinearLayoutManager(this);
        commentRecycler.setLayoutManager(commentLayoutManager);
        commentRecycler.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).build());
        comments = new ArrayList<>();
        commentAdapter = new CommentReviewAdapter(this, comments);
        commentRecycler.setAdapter(commentAdapter);
        commentRecycler.setNestedScrollingEnabled(false);

        speakerToggle = (RelativeLayout) findViewById(R.id.speakerShowHide);
        speakerIcon = (ImageView) findViewById(R.id.imgSpeaker);

        sendCommentIcon.setOnClickListener(this);
        commentToggle.setOnClickListener(this);
        speakerToggle.setOnClickListener(this);

        // Comments are only requested when online. Offline, neither branch runs, so the comment
        // views keep their layout defaults.
        if (AppConstant.isNetworkConnected(this)) {
            comments.clear();
            // Authenticated users get the comment list and input. For others, the card, the send
            // icon and the field are hidden.
            if (UserDataPreferences.isAuth(this)) {
                new GetCommentListTask().execute();
                commentCard.setVisibility(View.VISIBLE);
                sendCommentIcon.setVisibility(View.VISIBLE);
                commentEdit.setVisibility(View.VISIBLE);
            } else {
                commentCard.setVisibility(View.GONE);
                sendCommentIcon.setVisibility(View.GONE);
                commentEdit.setVisibility(View.GONE);
            }
        }

        notesLayout = (LinearLayout) findViewById(R.id.linearLayoutNotes);
        sessionQaLayout = (LinearLayout) findViewById(R.id.linearLayoutSessionQA);
        speakerCard = (CardView) findViewById(R.id.cardViewSpeaker);
        attendingPeopleCard = (CardView) findViewById(R.id.cardViewSessionAttendingPeople);
        descCard = (CardView) findViewById(R.id.cardViewDesc);
        linkCard = (CardView) findViewById(R.id.cardViewLink);
        descMoreButton = (Button) findViewById(R.id.btnDescMore);
        shortDescText = (TextView) findViewById(R.id.txtDesc);
        fullDescText = (TextView) findViewById(R.id.txtDescFull);
        linkText = (TextView) findViewById(R.id.txtLink);

        speakerListLayout = (LinearLayout) findViewById(R.id.sessionSpeakerListLayout);
        //CardLayout
        sessionName = (TextView) findViewById(R.id.txtSessionName);
        sessionTime = (TextView) findViewById(R.id.txtSessionTime);
        sessionStatus = (TextView) findViewById(R.id.txtSessionAboutTostart);
        addressText = (TextView) findViewById(R.id.txtSessionAddress);
        dateText = (TextView) findViewById(R.id.txtSessionDate);
        timeRangeText = (TextView) findViewById(R.id.txtSessionToFromTime);

        noOfPeopleText = (TextView) findViewById(R.id.txtSessionNoOfPeople);
        viewAllText = (TextView) findViewById(R.id.txtSessionViewAll);
        attendingText = (TextView) findViewById(R.id.txtSessionAttending);
        floorPlanText = (TextView) findViewById(R.id.txtSessionFloorPlan);
        shareText = (TextView) findViewById(R.id.txtSessionShare);
        communityNameText = (TextView) findViewById(R.id.txtCommunityName);
        attendingCountText = (TextView) findViewById(R.id.txtSessionNoOfPeopleAttending);


        speakerRowDivider = findViewById(R.id.viewSessionSpeakerRow);

        noOfPeopleLayout = (LinearLayout) findViewById(R.id.linearLayoutNoOfPeople);
        attendingLayout = (LinearLayout) findViewById(R.id.linearLayoutSessionAttending);
        floorPlanLayout = (LinearLayout) findViewById(R.id.linearLayoutSessionFloorPlan);
        shareLayout = (LinearLayout) findViewById(R.id.linearLayoutSessionShare);
        commentLayout = (LinearLayout) findViewById(R.id.linearLayoutSessionComment);

        attendingIcon = (ImageView) findViewById(R.id.imgAttending);
        floorPlanIcon = (ImageView) findViewById(R.id.imgFloorPlan);
        shareIcon = (ImageView) findViewById(R.id.imgShare);
        commentIcon = (ImageView) findViewById(R.id.imgComment);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        noResultText = (TextView) findViewById(R.id.txtNoResult);
        attendingPeopleLayout = (RelativeLayout) findViewById(R.id.relativeLayoutAttendingPeople);



        shareIcon.setOnClickListener(this);
        notesLayout.setOnClickListener(this);
        attendingLayout.setOnClickListener(this);
        floorPlanLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);

        descMoreButton.setOnClickListener(this);

        growAnimation = AnimationUtils.loadAnimation(this, R.anim.simple_grow);
        fabLayout = (FrameLayout) findViewById(R.id.myfab_main);

        sessionQaLayout.setOnClickListener(this);

        // Enabling CHANGING transitions animates the card's own size when the comment section or
        // speaker list inside it is toggled.
        LayoutTransition layoutTransition = commentCard.getLayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        commentCard.setLayoutTransition(layoutTransition);

        LayoutTransition layoutSpeaker = speakerCard.getLayoutTransition();
        layoutSpeaker.enableTransitionType(LayoutTransition.CHANGING);
        speakerCard.setLayoutTransition(layoutSpeaker);

        // Sets the first Q&A visibility. onResume's receiver repeats this check on each broadcast.
        updateQaVisibility();
    }

    /**
     * Walks every stored category row: column 0 holds its JSON, column 2 a flag, and column 4 the
     * category id kept for the Q&A screen. Rows are applied in cursor order and each one may set
     * visibility, so the last deciding row wins. A row whose time window has not started or has
     * ended leaves visibility as it was.
     */
    private void updateQaVisibility() {
        CommonTables commonTables = new CommonTables(SessionActivity.this);
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Cursor cursor = commonTables.queryCategories();
        // When the table is empty, the Q&A entry is hidden.
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(cursor.getString(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonObject != null) {
                        try {
                            // A row whose column 2 equals 1 hides the entry whatever its event_id
                            // is. Otherwise only rows whose event_id equals this session's id are
                            // used.
                            if (cursor.getInt(2) != 1) {
                                if (jsonObject.has("event_id") && jsonObject.getString("event_id").equals(eventId)) {
                                    // allow_date_time counts as false when it is absent or JSON
                                    // null. When false, the entry is shown without any time check.
                                    boolean allowDateTime = false;
                                    if (jsonObject.has("allow_date_time")) {
                                        if (jsonObject.isNull("allow_date_time"))
                                            allowDateTime = false;
                                        else
                                            allowDateTime = jsonObject.getBoolean("allow_date_time");
                                    }
                                    // When either custom flag is set, is_custom_deactive takes
                                    // priority and hides the entry. Otherwise is_custom_active
                                    // shows it within activation_time to deactivation_time.
                                    if (jsonObject.getBoolean("is_custom_active") || jsonObject.getBoolean("is_custom_deactive")) {
                                        if (!jsonObject.getBoolean("is_custom_deactive")) {
                                            if (allowDateTime) {
                                                long activationtime = 0, deactivationtime = 0;
                                                try {
                                                    // Missing or non-numeric times stay 0. For example,
                                                    // activation 1000 and deactivation 5000 with now at
                                                    // 3000 makes the entry visible, while now at 6000 or
                                                    // deactivation 0 changes nothing.
                                                    activationtime = jsonObject.has("activation_time") ? Long.valueOf(jsonObject.getString("activation_time")) : 0;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    deactivationtime = jsonObject.has("deactivation_time") ? Long.valueOf(jsonObject.getString("deactivation_time")) : 0;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                Log.d("Start Time ", "--->" + activationtime);
                                                Log.d("End Time", "---> " + deactivationtime);
                                                if (activationtime <= System.currentTimeMillis() && deactivationtime >= System.currentTimeMillis()) {
                                                    setQaVisible(true);
                                                    qaCategoryId = cursor.getString(4);
                                                }
                                            } else {
                                                setQaVisible(true);
                                                qaCategoryId = cursor.getString(4);
                                            }
                                        } else {
                                            setQaVisible(false);
                                        }
                                    } else {
                                        // With neither custom flag set, the same window test uses
                                        // start_time and end_time instead.
                                        if (allowDateTime) {
                                            long start_time = 0, end_time = 0;
                                            try {
                                                start_time = jsonObject.has("start_time") ? Long.valueOf(jsonObject.getString("start_time")) : 0;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                end_time = jsonObject.has("end_time") ? Long.valueOf(jsonObject.getString("end_time")) : 0;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (start_time <= System.currentTimeMillis() && end_time >= System.currentTimeMillis()) {
                                                setQaVisible(true);
                                                qaCategoryId = cursor.getString(4);
                                            }
                                        } else {
                                            setQaVisible(true);
                                            qaCategoryId = cursor.getString(4);
                                        }
                                    }
                                }
                            } else {
                                setQaVisible(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } while (cursor.moveToNext());
                cursor.close();
                commonTables.close();
            }
        } else {
            setQaVisible(false);
        }
    }

    private void setQaVisible(boolean status) {
        if (status)
            sessionQaLayout.setVisibility(View.VISIBLE);
        else
            sessionQaLayout.setVisibility(View.GONE);
    }

    /**
     * For each speaker id, it fetches the full speaker JSON from CommonTables, inflates a row,
     * fills in name, designation and avatar, and opens SpeakerProfile on click. The try sits
     * inside the loop, so a failed lookup skips only that speaker.
     */
    private void addSpeakers(JSONArray speakersJson) {
        if (speakersJson.length() > 0) {
            CommonTables commonTables = new CommonTables(SessionActivity.this);
            try {
                commonTables.open();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < speakersJson.length(); i++) {
                try {
                    speakerCard.setVisibility(View.VISIBLE);
                    // getSpeakerData is given the id string from the array and must return JSON
                    // text, otherwise the JSONObject constructor throws and the row is skipped.
                    final JSONObject speaker = new JSONObject(commonTables.getSpeakerData(speakersJson.getString(i)));
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout dynamicSpeakerRow = (LinearLayout) inflater.inflate(R.layout.session_speaker_list_row, null);
                    dynamicSpeakerRow.setId(i);

                    ImageView speakerImage = (ImageView) dynamicSpeakerRow.findViewById(R.id.imageViewSessionSpeakerIcon);
                    TextView speakerName = (TextView) dynamicSpeakerRow.findViewById(R.id.txtSessionSpeakerName);
                    TextView speakerSpecialization = (TextView) dynamicSpeakerRow.findViewById(R.id.txtSessionSpeakerSpecialization);
                    View divider = dynamicSpeakerRow.findViewById(R.id.viewSessionSpeakerRow);
                    speakerName.setText(speaker.has("name") ? speaker.getString("name") : "");
                    speakerSpecialization.setText(speaker.has("designation") ? speaker.getString("designation") : "");
                    String speakerImageUrl = speaker.has("image") ? speaker.getString("image") : "";
                    loadImage(speakerImageUrl, speakerImage);

                    speakerImage.setTag(i);
                    speakerListLayout.addView(dynamicSpeakerRow);

                    dynamicSpeakerRow.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SessionActivity.this, SpeakerProfile.class);
                            // The whole speaker object is passed as a string extra, so the profile
                            // screen needs no further lookup.
                            intent.putExtra("profile", speaker.toString());
                            startActivity(intent);
                        }
                    });
                    // Only the row at the last index drops its divider, so the list ends without a
                    // trailing line.
                    if (i == speakersJson.length() - 1) {
                        divider.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            commonTables.close();

        }
    }

    /**
     * Shows the contact-filtered attendees as avatar rows and sets the count text. attendingCount
     * is set here so that a later attend toggle in updateAttendUi can phrase the count.
     */
    private void showAttendingPeople(JSONArray attendingPeople) {
        if (attendingPeople != null) {
            try {
                if (attendingPeople.length() > 0) {
                    // The number of 120 dp avatars that fit across the screen, less 10 dp. For
                    // example, if the screen is 1080 px and dpToPixels returns 30 and 360, then
                    // maxVisible = 1050 / 360 = 2.
                    int maxVisible = (AppConstant.getScreenWidth(this) - AppConstant.dpToPixels(10)) / (AppConstant.dpToPixels(120));
                    attendingCountText.setVisibility(View.VISIBLE);
                    noOfPeopleText.setVisibility(View.INVISIBLE);

                    // The list holds just one entry and it is the current user, so no other
                    // attendee rows are drawn.
                    if (attendingPeople.length() == 1 && attendingPeople.getJSONObject(0).getString("id").equals(UserDataPreferences.getUserId(this))) {
                        attendingCountText
                                .setText("Only you are attending.");
                        attendingCount = 0;
                    } else {
                        if (attendingPeople.length() == 1) {
                            attendingCount = 1;
                            attendingCountText
                                    .setText("1"
                                            + " attending.");
                        } else {
                            attendingCountText
                                    .setText(attendingPeople.length()
                                            + " attending.");
                            attendingCount = attendingPeople.length();
                        }
                        attendingPeopleLayout.setVisibility(View.VISIBLE);

                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        for (int i = 0; i < attendingPeople.length(); i++) {
                            try {
                                JSONObject attendee = attendingPeople.getJSONObject(i);
                                if (!UserDataPreferences.getUserId(this).equals(attendee.getString("id"))) {
                                    // The check uses the list index, which also counts the user's
                                    // own entry. With maxVisible 2, indices 0 to 2 can get rows
                                    // and index 3 shows View All and ends the method.
                                    if(i>maxVisible){
                                        viewAllText.setVisibility(View.VISIBLE);
                                        speakerRowDivider.setVisibility(View.VISIBLE);
                                        Log.d("i", i+"");
                                        return;
                                    }
                                    LinearLayout attendingPeopleDynamicRow = (LinearLayout) inflater.inflate(R.layout.session_attending_people_row, null);
                                    attendingPeopleDynamicRow.setId(i);

                                    ImageView attendingPeopleImage = (ImageView) attendingPeopleDynamicRow.findViewById(R.id.imageViewAttendingPeopleImage);
                                    TextView attendingPeopleName = (TextView) attendingPeopleDynamicRow.findViewById(R.id.txtAttendingPeopleNAme);

                                    String attendingPeopleImageUrl = attendee.has("image") ? attendee.getString("image") : "";
                                    attendingPeopleName.setText(attendee.has("name") ? attendee.getString("name") : "");
                                    loadImage(attendingPeopleImageUrl, attendingPeopleImage);
                                    attendingPeopleImage.setTag(i);
                                    noOfPeopleLayout.addView(attendingPeopleDynamicRow);


                                } else {
                                    // The user is among several attendees, so the count text is
                                    // reworded and attendingCount excludes them. For example, 4
                                    // entries gives "You and 3 other attending."
                                    attendingCountText
                                            .setText("You and " + (attendingPeople.length() - 1) + " other attending.");
                                    attendingCount = attendingPeople.length() - 1;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                noResultText.setVisibility(View.VISIBLE);
                                attendingPeopleCard.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    noResultText.setVisibility(View.VISIBLE);
                    attendingPeopleCard.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A null list hides the card and shows the no-result text.
            attendingPeopleCard.setVisibility(View.GONE);
            attendingPeopleLayout.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Enables the up arrow, whose click reaches onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(AppConstant.boldText("Session", this));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * Binds one event row by column index. 2 is the name, 6 the description, 9 a JSON array of
     * speaker ids, 13 zero for canceled, 14 and 15 the attend state and flag, 18 a link, 19 an
     * address id, 24 the address, and 26 to 30 convenor, co-convenor, chairman, co-chairman and
     * moderator. Empty cursors skip binding.
     */
    private void bindSession(Cursor cursor) {
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            sessionName.setText(cursor.getString(2));
            sessionTime.setVisibility(View.GONE);
            if (!cursor.getString(24).equals("")) {
                // Underscores in the address become spaces, so "Hall_A" shows as "Hall A".
                addressText.setText(cursor.getString(24).contains("_") ? cursor.getString(24).replace("_", " ") : cursor.getString(24));
                // With more than one conference location saved, column 8 is appended after " - "
                // to tell them apart.
                if (UserDataPreferences.getConferenceLocationCount(this) > 1) {
                    addressText.setText(addressText.getText() + " - " + cursor.getString(8));
                }
            } else {
                addressText.setVisibility(View.GONE);
            }

            eventDate = cursor.getLong(3);
            startTime = cursor.getLong(4);
            endTime = cursor.getLong(5);
            // Canceled takes priority over the time-based states. The rest compare the current
            // time with startTime and endTime.
            if (cursor.getInt(13) == 0) {
                sessionStatus.setText("Canceled");
            } else if (AppConstant.getCurrentMillis() < startTime) {
                sessionStatus.setText("Not yet Started");
            } else if (AppConstant.getCurrentMillis() > startTime && AppConstant.getCurrentMillis() < endTime) {
                sessionStatus.setText("Started");
                sessionStatus.setTextColor(getResources().getColor(com.coruscate.customwidgets.R.color.labelGreen));
            } else if (AppConstant.getCurrentMillis() > endTime) {
                sessionStatus.setText("Completed");
            }
            dateText.setText(AppConstant.formatLongDate(eventDate));
            timeRangeText.setText(AppConstant.formatTime(startTime) + " - " + AppConstant.formatTime(endTime));

            if (cursor.getString(6) != null
                    && !cursor.getString(6).equals("")) {
                descCard.setVisibility(View.VISIBLE);
                String desc = cursor.getString(6);
                // The short view renders the description as it is. The full view first turns
                // newlines into <br>, because Html.fromHtml treats plain newlines as spaces.
                shortDescText.setText(Html.fromHtml(desc));
                desc = desc.contains("\n") ? desc.replace("\n", "<br>") : desc;
                fullDescText.setText(Html.fromHtml(desc));

            } else {
                descCard.setVisibility(View.GONE);
            }

            if (cursor.getString(18) != null
                    && !cursor.getString(18).equals("")) {
                linkCard.setVisibility(View.VISIBLE);
                linkUrl = cursor.getString(18);
                linkText.setOnClickListener(this);
            } else {
                linkCard.setVisibility(View.GONE);
            }

            // A nonzero attendingState hides the attend control. attendingFlag 0 means the user
            // attends, as shown by updateAttendUi.
            attendingState = cursor.getInt(14);
            attendingFlag = cursor.getInt(15);


            // At this point the attendee task has not finished, so attendingCount is still 0 and
            // the count text reads "Only you are attending." or "0 attending."
            updateAttendUi(cursor.getInt(15));

            if (cursor.getInt(14) == 0) {
                attendingIcon.setEnabled(true);
                attendingIcon.setVisibility(View.VISIBLE);
                attendingLayout.setVisibility(View.VISIBLE);

            } else {
                attendingIcon.setVisibility(View.GONE);
                attendingIcon.setEnabled(false);
                attendingLayout.setVisibility(View.GONE);

            }
            // addressId must be set before countFloorPlans runs below, and the floor plan click
            // passes it on.
            addressId = cursor.getString(19);
            if (countFloorPlans() > 0) {
                floorPlanLayout.setVisibility(View.VISIBLE);
            } else {
                floorPlanLayout.setVisibility(View.GONE);
            }
            // If column 9 fails to parse, speakersJson stays null and no speaker rows are added.
            try {
                speakersJson = new JSONArray(cursor.getString(9));
            } catch (Exception e) {e.printStackTrace();}
            if (speakersJson != null && speakersJson.length() > 0) {
                try {
                    speakerCard.setVisibility(View.VISIBLE);
                    addSpeakers(speakersJson);
                } catch (Exception e) {

                }
            }
            //Showing Other people as organizers
            TextView chairman, coChairman, organizer, coOrganizer, moderator;
            chairman = (TextView) findViewById(R.id.txtChairman);
            coChairman = (TextView) findViewById(R.id.txtCoChairman);
            organizer = (TextView) findViewById(R.id.txtConvenor);
            coOrganizer = (TextView) findViewById(R.id.txtCoConvenor);
            moderator = (TextView) findViewById(R.id.txtModerator);

            LinearLayout chairmanLayout, coChairmanLayout, convenorLayout, coConvenorLayout, moderatorLayout;
            chairmanLayout = (LinearLayout) findViewById(R.id.chairmanLayout);
            coChairmanLayout = (LinearLayout) findViewById(R.id.coChairmanLayout);
            convenorLayout = (LinearLayout) findViewById(R.id.convenorLayout);
            coConvenorLayout = (LinearLayout) findViewById(R.id.coConvenorLayout);
            moderatorLayout = (LinearLayout) findViewById(R.id.moderatorLayout);


            // An empty value hides that person's row, so only the filled roles appear.
            if (!cursor.getString(28).equals("")) {
                chairmanLayout.setVisibility(View.VISIBLE);
                chairman.setText(cursor.getString(28));
            }else{
                chairmanLayout.setVisibility(View.GONE);

            }


                if (!cursor.getString(29).equals("")) {
                    coChairmanLayout.setVisibility(View.VISIBLE);
                    coChairman.setText(cursor.getString(29));
                } else {
                    coChairmanLayout.setVisibility(View.GONE);

                }

                if (!cursor.getString(26).equals("")) {
                    convenorLayout.setVisibility(View.VISIBLE);
                    organizer.setText(cursor.getString(26));
                } else {
                    convenorLayout.setVisibility(View.GONE);

                }

            if (!cursor.getString(27).equals("")) {
                coConvenorLayout.setVisibility(View.VISIBLE);
                coOrganizer.setText(cursor.getString(27));
            } else {
                coConvenorLayout.setVisibility(View.GONE);

            }


                if (!cursor.getString(30).equals("")) {
                    moderatorLayout.setVisibility(View.VISIBLE);
                    moderator.setText(cursor.getString(30));
                } else {
                    moderatorLayout.setVisibility(View.GONE);

                }
        }
        // The cursor is closed here whether or not it had a row.
        cursor.close();
        /*
        * When the short description is not ellipsized, the full description
        * and the More button are hidden.
        * */
        try {
            // Runs on every global layout pass until onDestroy removes it. When the last line of
            // the short text has no ellipsis, the whole description already fits, so the full text
            // and More button are hidden; when it is ellipsized, both stay.
            layoutObserver = shortDescText.getViewTreeObserver();
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Layout layout = shortDescText.getLayout();
                    if (layout != null) {
                        int lines = layout.getLineCount();
                        if (lines > 0)
                            if (layout.getEllipsisCount(lines - 1) > 0) {
                                return;
                            } else {
                                fullDescText.setVisibility(View.GONE);
                                descMoreButton.setVisibility(View.GONE);
                            }
                    }
                }
            };

            layoutObserver.addOnGlobalLayoutListener(layoutListener);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the stored listener reference, because removal needs the same instance that was
        // added.
        shortDescText.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }

    private Tracker tracker;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linearLayoutSessionAttending:
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Session Activity")
                        .setAction("Attend").setLabel("submit").build());
                boolean attend = false;
                EventsDbAdapter eventsDbAdapter = new EventsDbAdapter(SessionActivity.this);
                // Attend changes run only while the attend control is enabled (state 0). The new
                // flag flips the old one (1 becomes 0, 0 becomes 1), and attend is true when
                // moving from not attending (flag 1) to attending.
                if (this.attendingState == 0) {
                    if (attendingFlag == 0)
                        attend = false;
                    else
                        attend = true;
                    try {
                        eventsDbAdapter.open();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // From My Agenda, the agenda and every day list are reloaded. Otherwise
                        // only the day list at fragPosition is reloaded, and only when day
                        // fragments exist and fragPosition is not -1.
                        if (isMyAgenda) {
                            attend(attendingFlag != 0 ? 0 : 1, attend);
                            MyAgenda.AgendaRefresher.refresh();
                            try {
                                for(int i = 0; i < AppConstant.eventDayFragments.size(); i++) {
                                    AppConstant.eventDayFragments.get(i).loadEvents(AppConstant.eventDayFragments.get(i).fragmentNo, "");
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (AppConstant.eventDayFragments.size() > 0) {
                                attend(attendingFlag != 0 ? 0 : 1, attend);
                                if (fragPosition != -1) {
                                    AppConstant.eventDayFragments.get(fragPosition).loadEvents(AppConstant.eventDayFragments.get(fragPosition).fragmentNo, "");
                                }
                            } else {
                                attend(attendingFlag != 0 ? 0 : 1, attend);
                            }
                        }
                    } catch (Exception e) {e.printStackTrace();}
                    eventsDbAdapter.close();
                }
                break;
            case R.id.linearLayoutNotes:


                Intent notesIntent = new Intent(SessionActivity.this, EventNotesActivity.class);
                notesIntent.putExtra("eventId", eventId);
                notesIntent.putExtra("eventName", sessionName.getText().toString().trim());
                notesIntent.putExtra("isAddNotes", true);
                startActivity(notesIntent);
                break;

            case R.id.btnDescMore:
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Session Activity")
                        .setAction("Description").setLabel("submit").build());
                // The button's selected state doubles as the expanded flag: selected shows the
                // full text with label Hide, unselected shows the short text with label More.
                if (descMoreButton.isSelected()) {
                    descMoreButton.setSelected(false);
                    descMoreButton.setText("More");
                    fullDescText.setVisibility(View.GONE);
                    shortDescText.setVisibility(View.VISIBLE);

                } else {
                    descMoreButton.setSelected(true);
                    descMoreButton.setText("Hide");
                    fullDescText.setVisibility(View.VISIBLE);
                    shortDescText.setVisibility(View.GONE);

                }
                break;

            case R.id.linearLayoutSessionFloorPlan:
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Session Activity")
                        .setAction("Floor Plan").setLabel("submit").build());
                // Floor plans are counted again at click time, so a location list saved after
                // binding is taken into account.
                if (countFloorPlans() > 0) {
                    Intent floorPlanIntent = new Intent(SessionActivity.this, FloorPlan.class);
                    floorPlanIntent.putExtra("address_id", addressId);
                    startActivity(floorPlanIntent);
                } else {
                    AppConstant.showShortToast(SessionActivity.this, "Floor plan not available");
                }
                break;

            case R.id.txtSessionViewAll:
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Session Activity")
                        .setAction("View All Attending Friends").setLabel("submit").build());
                Intent intent = new Intent(SessionActivity.this, SessionDisplayAttendingPeople.class);
                // Passes the contact-filtered list set by GetAttendingPeopleTask as a JSON string.
                intent.putExtra("data", attendingPeople.toString());
                startActivity(intent);

                break;
            case R.id.imgSendComment:
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Session Activity")
                        .setAction("Comment And Rating").setLabel("submit").build());
                if (AppConstant.isNetworkConnected(this)) {
                    // Non-empty text is sent with isSubmit true. The task then includes the rating
                    // only when it is above 0.
                    if (!commentEdit.getText().toString().isEmpty()) {
                        sendComment(commentEdit.getText().toString(), "is_public", true, (int) userRatingBar.getRating());
                        // Clearing the field means a later back or home press no longer carries
                        // the same text.
                        commentEdit.setText("");
                    } else {
                        Toast.makeText(this, "Please Add Comment", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Cannot add Comment in Offline mode.\nPlease check your Internet Connection.",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.commentShowHide:
                toggleComments();
                break;
            case R.id.speakerShowHide:
                toggleSpeakers();
                break;
            case R.id.linearLayoutSessionQA:
                Intent intentQa = new Intent(SessionActivity.this, QuestionAnswerActivity.class);
                // If no category matched in updateQaVisibility, the id passed here is empty.
                intentQa.putExtra("categoryId", qaCategoryId);
                startActivity(intentQa);
                break;
            case R.id.txtLink:
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Session Activity")
                        .setAction("Open Url of event to see details from Website").setLabel("submit").build());
                // linkUrl was set from column 18 in bindSession, the same place that attached this
                // listener.
                AppConstant.openUrl(this, linkUrl);
                break;
            case R.id.linearLayoutSessionComment: {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Session Activity")
                        .setAction("Comment View").setLabel("submit").build());
                break;
            }
        }
    }

    private void loadImage(String imageUrl, ImageView imageView) {
        if (!imageUrl.equals("")) {
            String icon = "https://api.conference.example:1344/" + imageUrl;
            ImageLoader.getInstance().displayImage(icon, imageView, imageOptions);
        } else {
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.icon_user, imageView, imageOptions);
        }

    }

    /**
     * flag is the new attendingFlag (0 attending) and attend is the request sent to the server.
     * findConflictingEventIds returning null means the event cannot be attended, which shows a
     * toast.
     */
    private void attend(int flag, boolean attend) {
        AppConstant.flagTwo = true;
        EventsDbAdapter eventsDbAdapter = new EventsDbAdapter(SessionActivity.this);
        try {
            eventsDbAdapter.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        ArrayList<String> ids = eventsDbAdapter.findConflictingEventIds(startTime, endTime,
                eventDate,
                eventId
        );
        int isSynced = 0;
        // isSynced stays 0 when the request goes out now and is 1 when offline. Each conflicting
        // event then has adjustBlockCount called with false when the new flag is 0 and true
        // otherwise.
        if (ids != null) {
            updateAttendUi(flag);
            if (AppConstant.isNetworkConnected(this)) {
                new WillAttendTask(this, attend, eventId).execute();
            } else {
                isSynced = 1;
            }
            eventsDbAdapter.updateAttendingAndSynced(eventId, flag, isSynced);
            for (int i = 0; i < ids.size(); i++) {
                if (flag == 0) {
                    eventsDbAdapter.adjustBlockCount(ids.get(i), false);
                } else {
                    eventsDbAdapter.adjustBlockCount(ids.get(i), true);
                }
            }
        } else {
            AppConstant.showShortToast(SessionActivity.this, "Cannot Attend");
        }
        eventsDbAdapter.close();
    }

    /**
     * The single place that changes attendingFlag after binding. Flag 0 shows "Attending" with the
     * count worded around the user ("You and 2  other attending."), any other value shows "Attend"
     * with "2 attending."
     */
    private void updateAttendUi(int flag) {
        if (flag == 0) {
            attendingFlag = 0;
            attendingIcon.setImageResource(R.drawable.icon_agenda_2);
            attendingText.setTextColor(getResources().getColor(R.color.actionbar));
            attendingText.setText("Attending");
            if (attendingCount == 1) {
                attendingCountText.setText("You and " + attendingCount + "  other attending.");
            } else if (attendingCount >= 1) {
                attendingCountText.setText("You and " + attendingCount + "  other attending.");
            } else {
                attendingCountText.setText("Only you are attending.");
            }
        } else {
            attendingFlag = 1;
            attendingIcon.setImageResource(R.drawable.icon_agenda_1);
            attendingText.setTextColor(getResources().getColor(com.coruscate.customwidgets.R.color.gray));
            attendingText.setText("Attend");
            if (attendingCount == 1) {
                attendingCountText.setText(attendingCount + " attending.");
            } else {
                attendingCountText.setText(attendingCount + " attending.");
            }
        }
    }

    /**
     * The database read and binding happen here on the main thread. The two tasks started
     * afterwards find every view already bound when their results arrive.
     */
    public void loadDetails() {
        /*
         * Reads the event details from the local database
         * */
        EventsDbAdapter eventsDbAdapter = new EventsDbAdapter(SessionActivity.this);
        try {
            eventsDbAdapter.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        bindSession(eventsDbAdapter.getEventById(eventId));
        eventsDbAdapter.close();
        new GetRatingSpeakerDetail(this, eventId).execute();

        new GetAttendingPeopleTask().execute();
    }

    /**
     * Reads every contact with a phone number and strips "(", ")", "-" and spaces, so "(555)
     * 123-4567" becomes "5551234567" while a leading "+" stays. Any exception is caught and the
     * numbers gathered so far are returned.
     */
    public ArrayList<String> readContactPhones() {
        ArrayList<String> phones = new ArrayList<>();
        try {
            ContentResolver cr = getContentResolver();
            Cursor contactsCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);
            // An empty contacts table returns an empty list, which makes the attendee filter keep
            // nobody.
            if (contactsCursor.getCount() > 0) {
                while (contactsCursor.moveToNext()) {
                    String contactId = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    if (Integer.parseInt(contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{contactId},
                                null);
                        while (pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            if (phoneNo.contains("("))
                                phoneNo = phoneNo.replace("(", "");
                            if (phoneNo.contains(")"))
                                phoneNo = phoneNo.replace(")", "");
                            if (phoneNo.contains("-"))
                                phoneNo = phoneNo.replace("-", "");
                            if (phoneNo.contains(" "))
                                phoneNo = phoneNo.replace(" ", "");
                            phones.add(phoneNo);
                        }
                        pCur.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phones;
    }

    /**
     * The arrow points down when the comment section is collapsed and up when it is expanded.
     */
    private void toggleComments() {
        if (commentRatingLayout.getVisibility() == View.VISIBLE) {
            commentRatingIcon.setImageResource(R.drawable.ic_keyboard_arrow_down);
            commentRatingLayout.setVisibility(View.GONE);
        } else {
            commentRatingIcon.setImageResource(R.drawable.ic_keyboard_arrow_up_black);
            commentRatingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same toggle as the comment section, applied to the speaker list.
     */
    private void toggleSpeakers() {
        if (speakerListLayout.getVisibility() == View.VISIBLE) {
            speakerIcon.setImageResource(R.drawable.ic_keyboard_arrow_down);
            speakerListLayout.setVisibility(View.GONE);

        } else {
            speakerIcon.setImageResource(R.drawable.ic_keyboard_arrow_up_black);
            speakerListLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * visibilityKey becomes a JSON key set to true in the request body. isSubmit chooses whether
     * the comment text is sent.
     */
    private void sendComment(String comment, String visibilityKey, boolean isSubmit, int rating) {
        if (AppConstant.isNetworkConnected(this)) {
            new SendCommentAndRatingTask(comment, visibilityKey, isSubmit, rating).execute();
        } else { // Save to offline Db wait for sync

            EventsDbAdapter eventsDbAdapter = new EventsDbAdapter(this);
            try {
                eventsDbAdapter.open();
                eventsDbAdapter.saveRatingAndComment(eventId, rating, comment, visibilityKey, isSubmit);
                eventsDbAdapter.close();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Parses the saved conference locations and counts the "layouts" entries of the location whose
     * id equals addressId. For example, a matching location with 3 layouts gives 3. A parse
     * failure returns the count reached so far.
     */
    private int countFloorPlans() {
        int count = 0;
        try {
            JSONArray layoutArray = new JSONArray(UserDataPreferences.getConferenceLocation(SessionActivity.this));
            if (layoutArray != null) {
                for (int i = 0; i < layoutArray.length(); i++) {
                    JSONObject address = layoutArray.getJSONObject(i);
                    if (address.has("layouts")) {
                        JSONArray layouts = address.getJSONArray("layouts");
                        for (int j = 0; j < layouts.length(); j++) {
                            if (addressId.equals(address.getString("id"))) {
                                count++;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Fetches the attendee list, keeps only people whose cell number is among the phone's
     * contacts, then shows them. attendingPeople is written in the background and read in
     * onPostExecute, and AsyncTask makes those writes visible to the UI thread.
     */
    private class GetAttendingPeopleTask extends AsyncTask<Void, Void, Void> {
        private int responseCode;
        private boolean success;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the count texts, View All and divider and shows the spinner until the result
            // arrives.
            attendingCountText.setVisibility(View.GONE);
            noOfPeopleText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);
            viewAllText.setVisibility(View.GONE);
            speakerRowDivider.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONParser parser = new JSONParser(SessionActivity.this);
            try {
                // get2 returns an array whose first element is the HTTP status as text and whose
                // second is the body.
                String[] response = parser.get2("https://api.conference.example:1344/attend-event-user-list/" + eventId);
                responseCode = Integer.valueOf(response[0]);
                if (responseCode == 200) {
                    attendingResponse = new JSONObject(response[1]);
                    // A response with no "flag" counts as a failure, so attendingPeople is left
                    // untouched.
                    success = attendingResponse.has("flag") ? attendingResponse.getBoolean("flag") : false;
                    if (success) {
                        attendingPeople = attendingResponse.getJSONArray("data");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (responseCode == 200 && success) {
                // Keep only the attendees whose number is in the phone's contacts
                JSONArray array = new JSONArray();
                if (attendingPeople != null && attendingPeople.length() > 0) {
                    ArrayList<String> numbers = readContactPhones();
                    if (numbers.size() > 0) {
                        for (int i = 0; i < attendingPeople.length(); i++) {
                            try {
                                JSONObject jsonObject = attendingPeople.getJSONObject(i);
                                String phoneNumber = jsonObject.has("cell") ? jsonObject.getString("cell") : "";
                                for (int j = 0; j < numbers.size(); j++) {
                                    // Numbers of 10 digits or more compare only their last 10
                                    // digits. For example, contact "+915551234567" matches cell
                                    // "5551234567". After the first match the inner loop stops, so
                                    // an attendee is added at most once.
                                    if ((phoneNumber != null && numbers.get(j).length() >= 10 ? numbers.get(j).substring(numbers.get(j).length() - 10) : numbers.get(j)).equals(phoneNumber)) {
                                        try {
                                            array.put(jsonObject);
                                            break;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }
                if (array != null) {
                    attendingPeople = array;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            // The card appears only after a successful response that left at least one attendee
            // after filtering.
            if (responseCode == 200 && success) {
                if (attendingPeople.length() > 0 && attendingPeople != null) {
                    attendingPeopleCard.setVisibility(View.VISIBLE);
                    showAttendingPeople(attendingPeople);
                }else{
                    attendingPeopleCard.setVisibility(View.GONE);
                }
            }else{
                attendingPeopleCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the rating for this event in the local database, then refreshes both rating bars and
     * the average text from the saved preferences. The user's bar is set only when a rating
     * preference exists.
     */
    public void applyRating(String rating) {
        String myRating = UserDataPreferences.getRating(this);
        EventsDbAdapter eventsDbAdapter = new EventsDbAdapter(this);
        try {
            eventsDbAdapter.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            eventsDbAdapter.updateRating(eventId, Integer.valueOf(rating));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        eventsDbAdapter.close();
        if (myRating != null) {
            userRatingBar.setRating(Float.valueOf(rating));
        }
        if (UserDataPreferences.getTotalRating(this) != null) {
            totalRatingBar.setRating(Float.valueOf(UserDataPreferences.getTotalRating(this)));
        }
        if (UserDataPreferences.getTotalUsersForRating(this) != null) {
            totalRatingText.setText("Avg rating by " + UserDataPreferences.getTotalUsersForRating(this) + " user(s) is " + UserDataPreferences.getTotalRating(this));
        }
    }

    /**
     * Posts the event, page, limit, public flag and user to the comment list endpoint. It replaces
     * the shown comments with the returned page and reads the user's rating, the number of raters
     * and the average from the same response.
     */
    public class GetCommentListTask extends AsyncTask<Void, Void, Void> {
        private JSONObject response;
        private int responseCode;
        private boolean success;
        // The page read in the background; it replaces the adapter's list on the UI thread.
        private ArrayList<String> loaded;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONParser jsonParser = new JSONParser(SessionActivity.this);
            try {
                // The page number is read when the task runs, so a reset made before execute takes
                // effect.
                String body = new JSONStringer().object()
                        .key("event").value(eventId)
                        .key("page").value(commentPage)
                        .key("limit").value(commentLimit)
                        .key("is_public").value(true)
                        .key("user").value(UserDataPreferences.getUserId(SessionActivity.this))
                        .endObject().toString();
                String[] responseString = jsonParser.post("https://api.conference.example:1344/event/comment/list", body);
                responseCode = Integer.valueOf(responseString[0]);
                if (responseCode == 200) {
                    response = new JSONObject(responseString[1]);
                    success = response.has("flag") ? response.getBoolean("flag") : false;
                    if (success) {
                        // data.comments is required. If it is missing, the exception is caught and
                        // loaded stays null, leaving the current list.
                        JSONObject data = response.getJSONObject("data");
                        JSONArray jsonArray = data.getJSONArray("comments");
                        loaded = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            loaded.add(object.toString());
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (responseCode == 200 && success) {
                // Goes up after each successful load. SendCommentAndRatingTask sets it back to 1
                // before reloading.
                commentPage++;
                if (loaded != null) {
                    comments.clear();
                    comments.addAll(loaded);
                }
                if(comments.size() > 0) {
                    commentRecycler.setVisibility(View.VISIBLE);
                    commentAdapter.notifyDataSetChanged();
                }
                else
                    commentRecycler.setVisibility(View.GONE);
                String userRating = "0";
                String totalRating = "0";
                String totalAvgRating = "0";
                // All four objects are fetched before any value is assigned. If data.event.rating
                // or data.user_rating is missing, all three values stay "0".
                try {
                    JSONObject commentObj = response.getJSONObject("data");
                    JSONObject eventObj = commentObj.getJSONObject("event");
                    JSONObject ratingObj = eventObj.getJSONObject("rating");
                    JSONObject userRatingObj = commentObj.getJSONObject("user_rating");

                    if (userRatingObj.has("rating"))
                        userRating = userRatingObj.getString("rating");
                    else
                        userRating = "0";
                    if (ratingObj.has("total"))
                        totalRating = ratingObj.getString("total");
                    else
                        totalRating = "0";

                    if (ratingObj.has("rating"))
                        totalAvgRating = ratingObj.getString("rating");
                    else
                        totalAvgRating = "0";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The values are saved first because applyRating reads the totals back from
                // preferences.
                UserDataPreferences.saveRating(SessionActivity.this, userRating, totalRating, totalAvgRating);
                applyRating(userRating);
                // The rating summary shows only when both the average and the count are nonzero;
                // for example, an average of "4.2" from 12 users shows it.
                if (Float.parseFloat(totalAvgRating) != 0 && Integer.parseInt(totalRating) != 0) {
                   ratingLayout.setVisibility(View.VISIBLE);
                } else if(comments.size() != 0){
                    commentRecycler.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sends a comment, a rating or both for this event. After a successful response while still
     * online, it reloads the comment list from page 1.
     */
    public class SendCommentAndRatingTask extends AsyncTask<Void, Void, Void> {

        String comment;
        private String visibilityKey;
        private boolean isSubmit;
        private int rating, responseCode;
        private boolean success;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public SendCommentAndRatingTask(String comment, String visibilityKey, boolean isSubmit, int rating) {
            this.comment = comment;
            this.visibilityKey = visibilityKey;
            this.isSubmit = isSubmit;
            this.rating = rating;
        }


        @Override
        protected Void doInBackground(Void... params) {
            JSONParser jsonParser = new JSONParser(SessionActivity.this);
            try {
                JSONStringer jsonStringer = new JSONStringer();
                // There are three body shapes: submitting with a rating above 0 sends rating and
                // comment, submitting with rating 0 sends the comment alone, and not submitting
                // sends only the rating.
                if (isSubmit && rating > 0) {
                    jsonStringer.object()
                            .key("conference").value(UserDataPreferences.getConferenceId(SessionActivity.this))
                            .key("event").value(eventId)
                            .key("rating").value(rating)
                            .key("user").value(UserDataPreferences.getUserId(SessionActivity.this))
                            .key("comment").value(comment)
                            .key(visibilityKey).value(true)
                            .endObject();
                } else if(isSubmit){
                    jsonStringer.object()
                            .key("conference").value(UserDataPreferences.getConferenceId(SessionActivity.this))
                            .key("event").value(eventId)
                            .key("user").value(UserDataPreferences.getUserId(SessionActivity.this))
                            .key("comment").value(comment)
                            .key(visibilityKey).value(true)
                            .endObject();
                }else{
                    jsonStringer.object()
                            .key("conference").value(UserDataPreferences.getConferenceId(SessionActivity.this))
                            .key("event").value(eventId)
                            .key("rating").value(rating)
                            .key("user").value(UserDataPreferences.getUserId(SessionActivity.this))
                            .endObject();
                }
                    // The response only sets success: a 200 status with "flag" true. Any exception
                    // leaves it false, so no reload happens.
                    String[] response = jsonParser.post("https://api.conference.example:1344/event/rating-comment/add", jsonStringer.toString());
                    responseCode = Integer.valueOf(response[0]);
                    if (responseCode == 200) {
                        JSONObject jsonObject = new JSONObject(response[1]);
                        success = jsonObject.has("flag") ? jsonObject.getBoolean("flag") : false;
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(success){
                if(AppConstant.isNetworkConnected(SessionActivity.this)) {
                    // Resetting the page first makes the reload fetch the newest first page, which
                    // includes the comment just sent.
                    commentPage = 1;
                    new GetCommentListTask().execute();
                }
            }
        }
    }
}
