/*
 * Serves as the home screen fragment. It inflates either a rotating circle menu or a grid of
 * labelled rows, chosen by the stored screen type. Every screen is opened through showFragment,
 * which adds the new fragment over this one, hides this one and pushes the change on the back
 * stack. Grid taps and circle centre clicks both go through openMenuItem, which maps a menu index
 * to a screen. The circle-menu fields are filled only in circle mode and the grid fields only in
 * grid mode, so each group of methods works only with its own layout. Every screen change casts
 * the host activity to MainActivityOld.
 */
package com.rallelin.iirsi.DashBoardData;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Community.CommitteeFragment;
import com.rallelin.iirsi.ConferenceApplication;
import com.rallelin.iirsi.ContactUs.AboutUsFragment;
import com.rallelin.iirsi.ContactUs.ContactUsFragment;
import com.rallelin.iirsi.Events.EventsFragment;
import com.rallelin.iirsi.Exhibitors.ExhibitorsFragment;
import com.rallelin.iirsi.Location.VenueFragment;
import com.rallelin.iirsi.MainActivityOld;
import com.rallelin.iirsi.MembersArea.MembersAreaFragment;
import com.rallelin.iirsi.QuetionAnswer.QAFrag;
import com.rallelin.iirsi.Speakers.SpeakerFragment;
import com.rallelin.iirsi.Speakers.SpeakerTabFrag;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.AppPreferences;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.customcontroll.DividerItemDecoration;
import com.rallelin.iirsi.db.CommitteeDbAdapter;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.db.IplDbAdapter;
import com.rallelin.iirsi.db.MembersDbAdapter;
import com.rallelin.iirsi.loginandupdate.LoginActivity;
import com.rallelin.iirsi.loginandupdate.UpdateProfileActivity;
import com.rallelin.iirsi.permission.PermissionActivity;
import com.szugyi.circlemenu.view.CircleImageView;
import com.szugyi.circlemenu.view.CircleLayout;

import java.sql.SQLException;

/**
 * Receives grid-view clicks and circle menu callbacks; initCircleMenu registers itself for all
 * five circle listeners.
 */
public class DashBoard extends Fragment implements View.OnClickListener, CircleLayout.OnCenterClickListener, CircleLayout.OnItemClickListener, CircleLayout.OnItemSelectedListener, CircleLayout.OnRotationFinishedListener, CircleLayout.OnRotationStartListener {

    private RecyclerView recyclerView;
    /**
     * Static, so it is shared by every instance and keeps pointing at the view from the last grid
     * inflation; it is set only in initViews.
     */
    public static ScrollView scrollView;
    private ImageView profileImage;
    private TextView userName;
    private TextView userEmail;
    private TextView versionText;
    private TextView versionUpdateText;
    public static boolean dashboardVisible = false;
    private LinearLayout profileLayout;
    /**
     * Set only by initCircleMenu, so they are null in grid mode and only the circle callbacks may
     * touch them.
     */
    TextView selectedTitle, selectedText;
    CircleLayout circleLayout;
    /**
     * Each fade is one object that hideMenu and showMenu reuse for both the centre image and the
     * title.
     */
    AlphaAnimation fadeIn, fadeOut;
    CircleImageView centreImage;
    Tracker tracker;
    /**
     * Held in a field so the dialog's own Ok listener can dismiss it; it is assigned just before
     * show.
     */
    AlertDialog dialog;

    public DashBoard() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menu.findItem returns null when the item is absent, so the host's menu must contain
        // itemSearch or setVisible fails.
        MenuItem menuItem = menu.findItem(R.id.itemSearch);
        menuItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Wrapping the inflater in a PollsTheme context makes both layouts inflate with that
        // theme, not the activity's.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.PollsTheme);
        inflater = inflater.cloneInContext(contextThemeWrapper);
        // Without this flag onCreateOptionsMenu is not called, and the search item would stay
        // visible.
        setHasOptionsMenu(true);
        tracker = ((ConferenceApplication) getActivity().getApplication()).getTracker();
        View inflatedView = null;
        // If the stored type matches neither constant, inflatedView stays null and the fragment
        // shows no view.
        if (AppPreferences.getScreenType(getActivity()) == AppPreferences.screenTypeTwo) {
            inflatedView = inflater.inflate(
                    R.layout.dashboard_fragment, container, false);
            initCircleMenu(inflatedView);
        } else if (AppPreferences.getScreenType(getActivity()) == AppPreferences.screenTypeDefault) {
            inflatedView = inflater.inflate(
                    R.layout.dashboard_grid, container, false);
            initViews(inflatedView);
        }

        // getArguments is null when the fragment was created without a Bundle; the resulting
        // exception is caught, and no screen is opened automatically.
        try {
            // With showEvent true, the eventId is handed on to the activity's existing
            // eventsFragment, which opens as Agenda. Otherwise the delegate directory opens.
            // Either way a screen is stacked over the dashboard while its view is still being
            // created.
            if (getArguments().getBoolean("showEvent")) {
                Bundle b = new Bundle();
                b.putString("eventId", getArguments().getString("eventId"));
                ((MainActivityOld) getActivity()).eventsFragment.setArguments(b);
                showFragment(((MainActivityOld) getActivity()).eventsFragment, "Agenda");
                ((MainActivityOld) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((MainActivityOld) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
            } else {
                showFragment(new MembersAreaFragment(), "Delegate Directory");
                ((MainActivityOld) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((MainActivityOld) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inflatedView;
    }

    private void initViews(View view) {


        // Grid mode only: initCircleMenu never sets these views.
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewUpperBottom);
        profileImage = (ImageView) view.findViewById(R.id.imgNavDrawerProfile);
        userName = (TextView) view.findViewById(R.id.txtNavDrawerUserName);
        userEmail = (TextView) view.findViewById(R.id.txtNavDrawerUserEmail);
        profileLayout = (LinearLayout) view.findViewById(R.id.profilLayout);
        // Both the profile block and the update link send clicks to this fragment's onClick.
        profileLayout.setOnClickListener(this);

        versionText = (TextView) view.findViewById(R.id.txtDrawerVersion);
        versionUpdateText = (TextView) view.findViewById(R.id.txtDrawerVersionUpdate);
        versionUpdateText.setOnClickListener(this);
        // A versionName such as "2.1" shows as "V : 2.1". If versionName is null, length() throws
        // into the catch, which also skips the update check.
        String version = "";
        PackageManager packageManager = getActivity().getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
            if (version.length() > 0) {
                versionText.setText("V : " + version);
            }
            // The update link shows only when the server's code is strictly higher: server 5
            // against installed 4 shows it, and 4 against 4 hides it.
            if (UserDataPreferences.getServerVersionCode(getActivity()) > AppConstant.getAppVersionCode(getActivity())) {
                versionUpdateText.setVisibility(View.VISIBLE);
            } else {
                versionUpdateText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both calls run only after their views are bound, because they write to userName,
        // userEmail and recyclerView.
        updateUserInfo();
        setupMenu();
    }

    private void setupMenu() {

        // The number of labels sets the item count, and bindRow indexes the eight-entry icons
        // array by the same position, so the array must keep at most eight entries.
        String[] labels = getActivity().getResources().getStringArray(R.array.dashboaed_menu);
        MenuAdapter adapter = new MenuAdapter(labels);

        // One divider per direction draws lines between both rows and columns of the grid.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // Four columns on tablets and two otherwise, so eight labels form two rows of four or four
        // rows of two.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), AppConstant.isTablet(getActivity()) ? 4 : 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Public, but it works only after initViews has bound userName, userEmail and profileImage,
     * which means grid mode only.
     */
    public void updateUserInfo() {
        userName.setText("Hello " + UserDataPreferences.getUserName(getActivity()));
        userEmail.setText(UserDataPreferences.getUserEmail(getActivity()));
        // Draws rounded corners with a radius of smallSpacing and shows the default user icon
        // while loading. It caches in memory and on disk and honours EXIF rotation. RGB_565 uses 2
        // bytes per pixel instead of ARGB_8888's 4.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(AppConstant.smallSpacing))
                .showImageOnLoading(R.drawable.icon_user)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // Stored values of the literal strings "null" or "false" skip the load, leaving whatever
        // the view already shows; any other value is appended as a path to the server base.
        if (!UserDataPreferences.getUserImage(getActivity()).equals("null") && !UserDataPreferences.getUserImage(getActivity()).equals("false"))
            ImageLoader.getInstance().displayImage("https://api.conference.example:1344/" + UserDataPreferences.getUserImage(getActivity()), profileImage, options);
    }


    @Override
    public void onClick(View view) {
        // Only the profile block and the update link are registered here; grid rows handle their
        // own clicks in ViewHolder.
        switch (view.getId()) {
            case R.id.profilLayout:
                startActivityForResult(new Intent(getActivity(), UpdateProfileActivity.class), 12);
                break;
            case R.id.txtDrawerVersionUpdate:
                AppConstant.openPlayStore(getActivity());
                break;
        }
    }

    /**
     * Raw adapter type: onBindViewHolder casts the holder back, which works because inflateRow
     * only ever creates this ViewHolder.
     */
    public class MenuAdapter extends RecyclerView.Adapter {


        private String[] labels;

        /**
         * Eight entries, all the same drawable, looked up by row position alongside labels.
         */
        private int[] icons = {
                R.drawable.agenda,
                R.drawable.agenda,
                R.drawable.agenda,
                R.drawable.agenda,
                R.drawable.agenda,
                R.drawable.agenda,
                R.drawable.agenda,
                R.drawable.agenda
        };

        public MenuAdapter(String[] labels) {
            this.labels = labels;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Delegates to the public inflateRow and bindRow, so the row logic can also be called
            // from outside the framework callbacks.
            return inflateRow(parent, viewType);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((ViewHolder) holder, position);
        }


        /**
         * viewType is ignored: every row uses dashboard_row.
         */
        public ViewHolder inflateRow(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_row, parent, false);
            return new ViewHolder(view);
        }

        public void bindRow(ViewHolder holder, int position) {

            holder.nameText.setText(labels[position]);
            holder.iconImage.setImageResource(icons[position]);
        }

        @Override
        public int getItemCount() {
            return labels.length;
        }


        /**
         * Only rowLayout is given this listener, so the id check in onClick matches only row taps.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            LinearLayout rowLayout;
            TextView nameText;
            ImageView iconImage;

            public ViewHolder(View itemView) {
                super(itemView);
                rowLayout = (LinearLayout) itemView.findViewById(R.id.cardViewRow);
                nameText = (TextView) itemView.findViewById(R.id.txtName);
                rowLayout.setOnClickListener(this);
                iconImage = (ImageView) itemView.findViewById(R.id.imgIcon);
            }

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.cardViewRow:
                        // The layout position equals the index of the label, which openMenuItem
                        // treats as the menu index, so the label resource must list its entries in
                        // the order of that switch.
                        openMenuItem(getLayoutPosition());
                        break;
                }
            }
        }
    }

    /**
     * Maps a menu index to its screen. The grid row position and the circle's selected position
     * (but for its About) both arrive here. An index with no case opens nothing but still reaches
     * selectMenuItem.
     */
    public void openMenuItem(int which) {
        // Case 4 appears after case 5 in the source, but each index still maps to its own screen.
        // The circle passes 0 to 6 unchanged and 8 as 7.
        switch (which) {
            case 0:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Agenda").setAction("Agenda").setLabel("submit").build());
                // flagTwo is set and a new EventsFragment replaces the activity's field, so later
                // uses of that field, such as the showEvent path, reach this instance.
                AppConstant.flagTwo = true;
                ((MainActivityOld) getActivity()).eventsFragment = new EventsFragment();
                showFragment(((MainActivityOld) getActivity()).eventsFragment, "Agenda");
                ((MainActivityOld) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((MainActivityOld) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);

                break;
            case 1:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Speaker Screen").setAction("Speakers").setLabel("submit").build());
                final CommonTables commonTables = new CommonTables(getActivity());
                // If open throws, the exception is only printed and querySpeakersByNativeFlag still runs.
                try {
                    commonTables.open();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // If any speaker has native flag 1, the tabbed speaker screen opens. With none, a
                // plain SpeakerFragment opens with isNative 0.
                Cursor cursor = commonTables.querySpeakersByNativeFlag(1);
                if (cursor.getCount() > 0) {
                    showFragment(new SpeakerTabFrag(), "Speakers");
                } else {
                    Bundle b = new Bundle();
                    b.putInt("isNative", 0);

                    SpeakerFragment speakerFragment = new SpeakerFragment();
                    speakerFragment.setArguments(b);
                    showFragment(speakerFragment, "Speakers");
                }
                ((MainActivityOld) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((MainActivityOld) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);

                break;
            case 2:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Members Area").setAction("E-Directory").setLabel("submit").build());
                // Unauthenticated users are sent to the profile screen with isMemberArea set. No
                // fragment is stacked, yet selectMenuItem still runs below.
                if (!UserDataPreferences.isAuth(getActivity())) {
                    Intent in = new Intent(getActivity(), UpdateProfileActivity.class);
                    in.putExtra("isMemberArea", true);
                    startActivity(in);
                } else {
                    showFragment(new MembersAreaFragment(), "Delegate Directory");
                    ((MainActivityOld) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    ((MainActivityOld) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
                }
                break;

            case 3:
                // Sends no analytics event here, because openQuiz sends its own. On Marshmallow
                // and above, READ_PHONE_STATE must be granted first; otherwise PermissionActivity
                // is started instead.
                if (!UserDataPreferences.isAuth(getActivity())) {
                    Intent in = new Intent(getActivity(), UpdateProfileActivity.class);
                    in.putExtra("isMemberArea", true);
                    startActivity(in);
                } else {
                    if (AppConstant.isMarshmallowOrAbove()) {
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            openQuiz();
                        } else {
                            requestPhonePermission();
                        }
                    } else {
                        openQuiz();
                    }
                }

                break;
            case 5:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Executive Coimmittee").setAction("Community").setLabel("submit").build());
                showFragment(new CommitteeFragment(), "Committee");
                ((MainActivityOld) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((MainActivityOld) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
                break;

            case 4:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Exhibitors Screen").setAction("Exhibitors").setLabel("submit").build());
                // Unlike the other cases, this one leaves the action bar's home settings
                // unchanged.
                showFragment(new ExhibitorsFragment(), "Exhibitors");
                break;
            case 6:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Venue Details").setAction("Near By Location").setLabel("submit").build());
                showFragment(new VenueFragment(), "Venue");
                ((MainActivityOld) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((MainActivityOld) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
                break;
            case 7:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Contact Us Screen").setAction("Contact Us").setLabel("submit").build());
                showFragment(new ContactUsFragment(), "Contact Us");
                ((MainActivityOld) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((MainActivityOld) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
                break;
        }
        // Runs for every index, including unmatched ones and the login redirects, so the
        // activity's selection follows the tapped index even when no screen opened.
        MainActivityOld.selectMenuItem(getActivity(), which);
    }

    ///////////////////////////////////// Circle Menu///////////////////////
    private void initCircleMenu(View view) {
        // Both fades last 300 ms, matching the scale animation in onRotationFinished.
        fadeIn = new AlphaAnimation(0, 1);
        fadeOut = new AlphaAnimation(1, 0);
        fadeIn.setDuration(300);
        fadeOut.setDuration(300);
        centreImage = (CircleImageView) view.findViewById(R.id.imgCentre);
        circleLayout = (CircleLayout) view.findViewById(R.id.main_circle_layout);
        circleLayout.setOnItemSelectedListener(this);
        circleLayout.setOnItemClickListener(this);
        circleLayout.setOnRotationFinishedListener(this);
        circleLayout.setOnRotationStartListener(this);
        circleLayout.setOnCenterClickListener(this);
        selectedTitle = (TextView) view.findViewById(R.id.txtSelected);
        selectedText = (TextView) view.findViewById(R.id.txtSelectedText);
        selectedText.setVisibility(View.GONE);
        // The title starts at the selected item's name; the cast requires every circle child to be
        // a CircleImageView.
        selectedTitle.setText(((CircleImageView) circleLayout.getSelectedItem()).getName());

        // Child 0 starts with its highlighted "_2" image, the same one onRotationFinished gives a
        // selected item; any failure here is only printed.
        try {
            ((CircleImageView) circleLayout.getChildAt(0)).setImageResource(R.drawable.menu_agenda_2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((ImageView) view.findViewById(R.id.imgIFS)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearUserData();
            }
        });
    }


    // Wipes stored preferences and local tables, then sends the user back to login.
    private void clearUserData() {
        UserDataPreferences.clearAllPreferences(getActivity());
        // Both sync markers are written after clearAllPreferences, so the clear does not remove
        // them.
        UserDataPreferences.setLastSync(getActivity(), 1);
        UserDataPreferences.setMemberLastSync(getActivity(), 1);
        EventsDbAdapter eventsDbAdapter = new EventsDbAdapter(getActivity());
        CommitteeDbAdapter committeeDbAdapter = new CommitteeDbAdapter(getActivity());
        CommonTables commonTables = new CommonTables(getActivity());
        IplDbAdapter iplDbAdapter = new IplDbAdapter(getActivity());
        // Each store is cleared in its own try, so an open failure in one still lets the later
        // stores be cleared.
        try {
            eventsDbAdapter.open();
            eventsDbAdapter.deleteAllEvents();
            eventsDbAdapter.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            iplDbAdapter.open();
            iplDbAdapter.clearAll();
            iplDbAdapter.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            committeeDbAdapter.open();
            committeeDbAdapter.clearMembers();
            committeeDbAdapter.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            commonTables.open();
            commonTables.clearAllTables();
            commonTables.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        MembersDbAdapter membersDbAdapter = new MembersDbAdapter(getActivity());
        try {
            membersDbAdapter.open();
            membersDbAdapter.clearDelegates();
            membersDbAdapter.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            // Because the dialog cannot be cancelled, Ok is the only way out. Any exception while
            // building or showing it is swallowed.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("User Deleted.");
            builder.setCancelable(false);
            builder.setMessage("You are no longer user of " + getActivity().getString(R.string.app_name) + " Application.");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                    // LoginActivity is started before finishAffinity closes this activity and the
                    // ones below it in the same task.
                    Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(loginIntent);
                    ((MainActivityOld) getActivity()).finishAffinity();
                }
            });

            dialog = builder.create();
            dialog.show();

        } catch (Exception e) {

        }
    }

    /**
     * Left empty: selection is handled by onRotationFinished and onCenterClick.
     */
    @Override
    public void onItemClick(View view, String name) {

    }

    @Override
    public void onItemSelected(View view, String name) {

    }

    @Override
    public void onCenterClick() {
        // Opens the screen for the circle's selected position: About (7) has no grid entry, and
        // Contact Us (8) is the grid's 7.
        int position = circleLayout.getSelectedItemPosition();
        // Position 7 opens About directly, without openMenuItem, so no analytics event is sent and
        // selectMenuItem is not called for it.
        if (position == 7) {
            showFragment(new AboutUsFragment(), getString(R.string.home_about));
        } else {
            openMenuItem(position == 8 ? 7 : position);
        }
    }

    @Override
    public void onRotationFinished(View view, String itemName, int currentPosition) {
        // Reverses hideMenu from onRotationStart. A rotation therefore hides the centre and resets
        // all icons, and its end shows the centre, the title and the highlighted icon again.
        showMenu();
        selectedTitle.setText(itemName);
        // Grows the selected view from 0 to full size around its own centre (pivot 0.5, 0.5) over
        // 300 ms; the overshoot briefly passes full size before settling.
        ScaleAnimation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(300);
        scale.setInterpolator(new OvershootInterpolator());
        view.startAnimation(scale);

        // Swaps the child at the new position to its "_2" image. Positions outside 0 to 8 leave
        // the icon unchanged.
        switch (currentPosition) {
            case 0:
                ((CircleImageView) circleLayout.getChildAt(currentPosition)).setImageResource(R.drawable.menu_agenda_2);
                break;
            case 1:
                ((CircleImageView) circleLayout.getChildAt(currentPosition)).setImageResource(R.drawable.menu_speaker_2);
                break;
            case 2:
                ((CircleImageView) circleLayout.getChildAt(currentPosition)).setImageResource(R.drawable.menu_directory_2);
                break;
            case 3:
                ((CircleImageView) circleLayout.getChildAt(currentPosition)).setImageResource(R.drawable.menu_quiz_2);
                break;
            case 4:
                ((CircleImageView) circleLayout.getChildAt(currentPosition)).setImageResource(R.drawable.menu_exhibitor_2);
                break;
            case 5:
                ((CircleImageView) circleLayout.getChildAt(currentPosition)).setImageResource(R.drawable.menu_commitee_2);
                break;
            case 6:
                ((CircleImageView) circleLayout.getChildAt(currentPosition)).setImageResource(R.drawable.menu_vanue_2);
                break;
            case 7:
                ((CircleImageView) circleLayout.getChildAt(currentPosition)).setImageResource(R.drawable.menu_about_2);
                break;
            case 8:
                ((CircleImageView) circleLayout.getChildAt(currentPosition)).setImageResource(R.drawable.menu_contactus_2);
                break;
        }
    }

    private void requestPhonePermission() {

        // The extra and the request code both carry 90, so the result comes back to this fragment
        // under that code.
        Intent i = new Intent(getActivity(), PermissionActivity.class);
        i.putExtra("reqCode", 90);
        startActivityForResult(i, 90);
    }

    public void openQuiz() {
        // This event is sent from here rather than in openMenuItem, so it fires on both the
        // granted-permission and pre-Marshmallow paths.
        tracker.send(new HitBuilders.EventBuilder().setCategory("Q & A").setAction("Question And Answers").setLabel("submit").build());
        showFragment(new QAFrag(), "Quiz & Polls");
        ((MainActivityOld) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((MainActivityOld) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
    }

    @Override
    public void onRotationStart() {
        Log.d("DashBoard", "onRotationStart");
        hideMenu();
        // Resets children 0 to 8 to their plain "_1" images before the wheel moves; any child past
        // index 8 is left as it is.
        for (int i = 0; i < circleLayout.getChildCount(); i++) {
            switch (i) {
                case 0:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.menu_agenda_1);
                    break;
                case 1:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.menu_speaker_1);
                    break;
                case 2:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.menu_directory_1);
                    break;
                case 3:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.menu_quiz_1);
                    break;
                case 4:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.menu_exhibitor_1);
                    break;
                case 5:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.menu_commitee_1);
                    break;
                case 6:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.menu_vanue_1);
                    break;
                case 7:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.menu_about_1);
                    break;
                case 8:
                    ((CircleImageView) circleLayout.getChildAt(i)).setImageResource(R.drawable.menu_contactus_1);
                    break;
            }
        }
    }


    private void hideMenu() {
        // Clearing first cancels a fade-in still running from showMenu, so the shared fadeOut
        // restarts from full opacity.
        centreImage.clearAnimation();
        selectedTitle.clearAnimation();
        selectedText.clearAnimation();
        centreImage.startAnimation(fadeOut);
        selectedTitle.startAnimation(fadeOut);
        // INVISIBLE keeps the views' space in the layout during rotation, while selectedText is
        // removed entirely.
        centreImage.setVisibility(View.INVISIBLE);
        selectedTitle.setVisibility(View.INVISIBLE);
        selectedText.setVisibility(View.GONE);
    }

    private void showMenu() {
        // No clearAnimation here, so a running fadeOut is simply replaced when the same views
        // start fadeIn.
        centreImage.startAnimation(fadeIn);
        selectedTitle.startAnimation(fadeIn);
        centreImage.setVisibility(View.VISIBLE);
        selectedTitle.setVisibility(View.VISIBLE);
        selectedText.setVisibility(View.GONE);
    }

    ////////////////////////////////////////////Circle Menu///////////////////////////


    public void showFragment(Fragment fragment, String name) {
        // The name is used three times: it is stored as the last fragment, used as the back-stack
        // entry name and used as the toolbar title.
        UserDataPreferences.setLastFragmentName(getActivity(), name);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // add plus hide keeps the dashboard in the manager. Popping the back stack undoes both
        // steps, removing the new fragment and showing the dashboard again.
        fragmentTransaction.add(R.id.nav_contentframe, fragment);
        fragmentTransaction.hide(this);
        fragmentTransaction.addToBackStack(name);
        // commit only schedules the transaction; the fragment is attached on a later main-thread
        // pass, after the toolbar title is already set.
        fragmentTransaction.commit();
        ((MainActivityOld) getActivity()).setToolbarTitle(name);
    }
}
