/*
 * Shows the conference meal schedule as day sections holding collapsible meal-type groups, read
 * from the local database through CommonTables. When the database has no meal dates, GetMeals
 * posts the conference id to the server in the background, stores each menu as a row, and then
 * renders once more without allowing another fetch. While the fragment is resumed a receiver for
 * "syncBroadcast" triggers refresh, which detaches and re-attaches the fragment so onCreateView
 * rebuilds everything from the database. CommonTables must be opened before any query; loadMeals
 * and GetMeals each open it and close it once they finish.
 */
package com.rallelin.iirsi.AccommodationAndMeal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.CommonTables;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Hosts the meal list; its view is rebuilt from scratch on every refresh.
 */
@SuppressLint("ValidFragment")
public class MealFragment extends Fragment {
    /**
     * Receives one inflated section per meal date, in cursor order.
     */
    private LinearLayout mealContainer;
    /**
     * dayView, dateView and typeView are reassigned for each section built, so afterwards they
     * point only at the last one.
     */
    private TextView dayView, dateView, typeView, noResultView;
    private RelativeLayout typeLayout;
    private LayoutInflater inflater;
    private Cursor mealCursor;
    private BroadcastReceiver syncReceiver;
    private ProgressBar progressBar;
    /**
     * Opened in loadMeals and in GetMeals.onPreExecute; queries in addDaySection rely on it being
     * open.
     */
    CommonTables commonTables;

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; a fresh receiver is created on each resume, so
        // this always removes the current one.
        getActivity().unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("syncBroadcast");
        // Priority only orders delivery of ordered broadcasts among receivers.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        syncReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        };
        getActivity().registerReceiver(syncReceiver, filter);
    }

    // Rebuilds the view by detaching and re-attaching this fragment.
    public void refresh() {

        // Detaching destroys the view hierarchy and attaching recreates it, so onCreateView runs
        // again and re-reads the database.
        getFragmentManager().beginTransaction().detach(this)
                .attach(this).commit();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.itemNotification).setVisible(true);
        menu.findItem(R.id.itemSearch).setVisible(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meal_fragment, container, false);
        mealContainer = (LinearLayout) view.findViewById(R.id.mealMainLayout);
        // Later rows are inflated with a null parent through this inflater and added to their
        // containers by hand.
        this.inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        noResultView = (TextView) view.findViewById(R.id.txtNoResult);
        noResultView.setVisibility(View.GONE);
        setHasOptionsMenu(true);

        // Starts in the empty state; loadMeals switches to the list as soon as the database has
        // dates.
        updateEmptyState(true);

        commonTables = new CommonTables(getActivity());
        // true allows one network fetch when the database holds no meal dates.
        loadMeals(true);
        return view;
    }

    /**
     * Column 0 of queryMealDates is read as the date value; each row becomes a section numbered
     * from 1 in cursor order, so three dates give "Day 1", "Day 2" and "Day 3". With no rows,
     * isReloadable decides whether fetchMeals is started.
     */
    public void loadMeals(boolean isReloadable) {
        // An SQLException is only printed and the query still runs.
        try {commonTables.open();} catch (SQLException e) {e.printStackTrace();}
        mealCursor = commonTables.queryMealDates();
        if (mealCursor.getCount() > 0) {
            updateEmptyState(false);

            mealCursor.moveToFirst();
            int dayCount = 1;
            while (!mealCursor.isAfterLast()) {
                long dateVal = mealCursor.getLong(0);
                String date = AppConstant.formatDate(dateVal);
                String day = "Day " + dayCount;
                addDaySection(day, date, dayCount, dateVal);
                mealCursor.moveToNext();
                dayCount++;
            }
            mealCursor.close();
            commonTables.close();


        } else if (isReloadable) {
            fetchMeals();
        }
    }

    public void fetchMeals() {

        GetMeals getMeals = new GetMeals();
        // The thread-pool executor keeps this fetch from waiting behind other AsyncTasks on the
        // default serial executor.
        getMeals.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * statusCode and success are set in doInBackground and read by onPostExecute on the UI thread.
     */
    private class GetMeals extends AsyncTask<Void, Void, Void> {

        int statusCode = 0;
        boolean success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Opened on the UI thread before doInBackground starts inserting rows; a failure
                // here is ignored.
                commonTables.open();
            } catch (Exception e) {
            }

        }

        @Override
        protected Void doInBackground(Void... params) {

            JSONParser parser = new JSONParser(getActivity());
            String data = null;
            try {
                // The request body is a single object of the form {"conference_id": <id>}.
                data = new JSONStringer()
                        .object()
                        .key("conference_id")
                        .value(UserDataPreferences
                                .getConferenceId(getActivity())).endObject()
                        .toString();
                // From its use, the first array element is the HTTP status as text and the second
                // is the response body.
                String[] response = parser.post(
                        "https://api.conference.example:1344/admin/meal_new/list", data);

                statusCode = Integer.valueOf(response[0]);

                if (statusCode == 200) {
                    String responseString = response[1];
                    JSONObject json = new JSONObject(responseString);

                    // A response with no "flag" key counts as failure.
                    success = json.has("flag") ? json.getBoolean("flag")
                            : false;

                    if (success) {

                        // The expected shape is data[] of {date, data[] of menus}, each menu
                        // carrying type, start_time, end_time, conference, id and items[].
                        JSONArray dateArray = json.getJSONArray("data");
                        for (int i = 0; i < dateArray.length(); i++) {
                            JSONObject dateJSON = dateArray.getJSONObject(i);
                            // A missing date becomes 0; missing type, conference and id become
                            // empty strings.
                            long date = dateJSON.has("date") ? dateJSON.getLong("date") : 0;
                            JSONArray menuArray = dateJSON.getJSONArray("data");
                            for (int j = 0; j < menuArray.length(); j++) {
                                JSONObject menu = menuArray.getJSONObject(j);

                                String type = menu.has("type") ? menu
                                        .getString("type") : "";
                                long startTime = menu.has("start_time") ? menu.getLong("start_time")
                                        : 0;
                                long endTime = menu.has("end_time") ? menu.getLong("end_time")
                                        : 0;
                                String conferenceId = menu
                                        .has("conference") ? menu
                                        .getString("conference") : "";
                                String mealId = menu.has("id") ? menu
                                        .getString("id") : "";
                                JSONArray item = menu.getJSONArray("items");
                                // One row per menu, with its items array stored as JSON text for
                                // addDaySection to parse back.
                                commonTables.insertMeal(date,
                                        item.toString(), type,
                                        mealId, conferenceId,
                                        startTime, endTime);
                            }
                        }
                    }

                }

            } catch (JSONException | Resources.NotFoundException | IOException
                    | NullPointerException e) {
                // success is set before the loop, so an error partway through leaves earlier rows
                // inserted and still reports success, and the rows already stored are shown.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Hidden whether or not the fetch succeeded.
            progressBar.setVisibility(View.GONE);
            commonTables.close();
            if (success) {
                updateEmptyState(false);
                // Passing false reloads from the database without allowing another network fetch.
                loadMeals(false);
            } else if (!success) {
                commonTables.close();
                updateEmptyState(true);
            }

        }


    }


    /**
     * Builds one day card: it collects the meal types for dateVal (column 0 of
     * queryMealTypesByDate), then for each type adds a header whose collapsible body lists every
     * item from the JSON arrays returned by queryMealItems for that type and date.
     */
    private void addDaySection(String day, String date, int count, long dateVal) {
        List<String> types = new ArrayList<>();
        final LinearLayout dayDetailLayout = (LinearLayout) inflater.inflate(
                R.layout.meal_row, null);

        // Day N gets id N and each of its type headers gets N + 100, so Day 2 uses 2 for the card
        // and 102 for every header inside it.
        dayDetailLayout.setId(count);
        dayView = (TextView) dayDetailLayout.findViewById(R.id.txtMealDay);
        dateView = (TextView) dayDetailLayout.findViewById(R.id.txtMealDate);

        dayView.setText(day);
        dateView.setText(date);

        Cursor typeCursor = commonTables.queryMealTypesByDate(dateVal);
        if (typeCursor.getCount() > 0) {
            typeCursor.moveToFirst();

            while (!typeCursor.isAfterLast()) {

                // Types are copied into a list first so the type cursor can be closed before any
                // item cursor is opened.
                types.add(typeCursor.getString(0));
                Log.d("type", "" + typeCursor.getString(0));
                typeCursor.moveToNext();

            }

        }
        typeCursor.close();

        for (int i = 0; i < types.size(); i++) {

            final LinearLayout detailLayout = (LinearLayout) inflater.inflate(
                    R.layout.meal_type_header, null);
            detailLayout.setId(count + 100);
            final ImageView toggleView = (ImageView) detailLayout
                    .findViewById(R.id.imgToogleMenuType);
            typeView = (TextView) detailLayout.findViewById(R.id.txtMealType);
            final LinearLayout detailsLayout = (LinearLayout) detailLayout
                    .findViewById(R.id.mealDetailslayout);
            typeLayout = (RelativeLayout) detailLayout
                    .findViewById(R.id.mealTypeLayout);
            typeView.setText(types.get(i));

            Cursor itemCursor = commonTables.queryMealItems(types.get(i), dateVal);
            if (itemCursor.getCount() > 0) {
                itemCursor.moveToFirst();

                while (!itemCursor.isAfterLast()) {
                    try {
                        // Each cursor row holds the items text stored by insertMeal; a row that
                        // fails to parse is skipped and the others are still rendered.
                        JSONArray array = new JSONArray(itemCursor.getString(0));

                        for (int j = 0; j < array.length(); j++) {

                            RelativeLayout menuLayout = (RelativeLayout) inflater
                                    .inflate(R.layout.menu_detail_row, null);
                            TextView itemView = (TextView) menuLayout
                                    .findViewById(R.id.txtMealItem);
                            TextView priceView = (TextView) menuLayout
                                    .findViewById(R.id.txtMealItemRs);
                            ImageView vegView = (ImageView) menuLayout
                                    .findViewById(R.id.imgVeg);
                            ImageView nonVegView = (ImageView) menuLayout
                                    .findViewById(R.id.imgNonVeg);
                            ImageView diaView = (ImageView) menuLayout
                                    .findViewById(R.id.imgDiabetes);

                            JSONObject itemJson = array.getJSONObject(j);


                            try {
                                // Each field has its own try, so a missing "item" or a bad flag
                                // affects only that text or icon.
                                itemView.setText(itemJson.getString("item"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            boolean isFlag = false;
                            try {
                                // The icons are only ever made visible here; a missing or false
                                // flag leaves the visibility the layout gives them.
                                isFlag = itemJson.has("is_veg") ? itemJson
                                        .getBoolean("is_veg") : false;
                                if (isFlag) {
                                    vegView.setVisibility(View.VISIBLE);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Reset so one flag's result cannot carry over to the next icon.
                            isFlag = false;

                            try {
                                isFlag = itemJson.has("is_nonveg") ? itemJson
                                        .getBoolean("is_nonveg") : false;
                                if (isFlag) {
                                    nonVegView.setVisibility(View.VISIBLE);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            isFlag = false;
                            try {
                                isFlag = itemJson.has("is_diabetes_friendly") ? itemJson
                                        .getBoolean("is_diabetes_friendly") : false;
                                if (isFlag) {
                                    diaView.setVisibility(View.VISIBLE);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            detailsLayout.addView(menuLayout);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    itemCursor.moveToNext();
                }

            }
            itemCursor.close();
            // The body's visibility is the toggle state; each click flips it and swaps the arrow
            // icon to match.
            typeLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (detailsLayout.getVisibility() == View.VISIBLE) {
                        AppConstant.collapse(detailsLayout);
                        toggleView.setImageResource(R.drawable.icon_arrow_1);

                    } else {
                        // Made VISIBLE before AppConstant.expand is called on it.
                        detailsLayout
                                .setVisibility(View.VISIBLE);
                        AppConstant.expand(detailsLayout);
                        toggleView.setImageResource(R.drawable.icon_arrow_2);

                    }
                }
            });

            dayDetailLayout.addView(detailLayout);
        }

        mealContainer.addView(dayDetailLayout);
    }

    /**
     * Switches between the list and the "no result" text; the progress bar is hidden in both
     * states.
     */
    private void updateEmptyState(boolean isEmpty) {
        if (isEmpty) {
            mealContainer.setVisibility(View.GONE);
            noResultView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            mealContainer.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

        }
    }
}
