/*
 * Shows conference locations on a map and lists the user's accommodations. onCreateView binds the
 * views and drops a marker for each stored location with usable coordinates, remembering entry 0
 * as the origin. It fills the list from cached accommodation JSON, or fetches it with
 * GetAccommodationListTask when nothing is cached and a network is available. Tapping a marker
 * finds the location whose name matches the marker title, redraws the markers via selectLocation,
 * records the selected coordinates for the map-position button, and opens a detail dialog. That
 * dialog's contact fields route back to onClick. The latitude/longitude fields are scratch state
 * shared by these paths.
 */
package com.rallelin.iirsi.Location;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AccommodationAndMeal.AccommodationAdapter;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class LocationFragment extends Fragment implements View.OnClickListener {
    private GoogleMap map;
    private RecyclerView recyclerView;

    private RecyclerView.LayoutManager layoutManager;
    private AccommodationAdapter accommodationAdapter;
    private ProgressBar progressBar;
    private TextView noResultText;
    /**
     * Overwritten on every loop iteration and on marker taps, so they hold whichever entry was
     * processed last.
     */
    private String latitude, longitude;
    private Button agendaButton,speakersButton,committeeButton;

    private JSONArray locations;
    /**
     * selectedLat, selectedLng and selectedName are set only by selectLocation and stay null until
     * a marker is tapped. originLat, originLng and originName come from entry 0.
     */
    private String originLat,originLng,selectedLat,selectedLng,originName,selectedName,empty="";
    /**
     * Coordinates of entry 0 when it passed the coordinate filter. moveCamera falls back to them.
     */
    private String firstLat,firstLng;
    private TextView nearByTitle;
    private ArrayList<String> accommodations;
    private ImageView mapPositionImage;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.PollsTheme);
        inflater = inflater.cloneInContext(contextThemeWrapper);
        View rootView = inflater.inflate(R.layout.location_fragment, container, false);
        setHasOptionsMenu(true);
        bindViews(rootView);

        try {
            locations = new JSONArray(UserDataPreferences.getConferenceLocation(getActivity()));
            if (locations != null) {
                // An entry is skipped when lat or lng is missing, JSON null, empty or "0". A
                // skipped entry 0 leaves originLat and firstLat null.
                for (int i = 0; i < locations.length(); i++) {

                    JSONObject jsonObject = locations.getJSONObject(i);
                    latitude = jsonObject.has("lat") ? jsonObject.isNull("lat") ? "" : jsonObject.getString("lat") : "";
                    longitude = jsonObject.has("lng") ? jsonObject.isNull("lng") ? "" : jsonObject.getString("lng") : "";
                    String name = jsonObject.has("name") ? jsonObject.isNull("name") ? "" : jsonObject.getString("name") : "";
                    if ((latitude.equals("0")) || (longitude.equals("0"))||(latitude.equals("")) || (longitude.equals(""))) {
                        continue;
                    }

                    showMarker(latitude, longitude, name);

                    if(i==0){
                        originLat = latitude;
                        originLng = longitude;
                        firstLat = latitude;
                        firstLng = longitude;
                        originName= jsonObject.has("name") ? jsonObject.isNull("name") ? "" : jsonObject.getString("name") : "";
                    }


                }
                // Each showMarker call animates the camera, so re-showing the origin last leaves
                // the view on entry 0, with a second marker at that spot. If the origin is null,
                // showMarker hits a NullPointerException, which it catches, so nothing is added.
                showMarker(originLat,originLng,originName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Accommodation JSON saved by an earlier fetch acts as a cache. The network is used only
        // when nothing is stored.
        String data = UserDataPreferences.getAccommodationList(getActivity());
        if (data != null) {
            try {
                JSONObject rootObject = new JSONObject(data);
                // Expects an object with a "data" array and keeps each element as a JSON string. A
                // missing "data" key throws, is logged, and leaves the list empty, which leads to
                // the no-result view.
                JSONArray dataArray = rootObject.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject accommodationObject = dataArray.getJSONObject(i);
                    accommodations.add(accommodationObject.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (accommodations.size() == 0) {
                showNoResult();
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                accommodationAdapter.notifyDataSetChanged();
                accommodationAdapter.setDisplayedItems(accommodations);

            }

        } else {
            // With no cache and no connection, the dialog and the no-result text are shown
            // together.
            if (AppConstant.isNetworkConnected(getActivity()) == true) {
                new GetAccommodationListTask().execute();
            } else {
                AppConstant.showNoInternetDialog(getActivity());
                showNoResult();

            }
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItemNotification = menu.findItem(R.id.itemNotification);
        menuItemNotification.setVisible(true);

        MenuItem menuItemSearch = menu.findItem(R.id.itemSearch);
        menuItemSearch.setVisible(false);

    }
    /**
     * Must run before any map, list or marker work, because it creates the accommodations list the
     * adapter is built with. It also routes button and map-position clicks to onClick.
     */
    public void bindViews(View rootView){

        map = ((MapView) rootView.findViewById(R.id.mapView)).getMap();
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        noResultText = (TextView) rootView.findViewById(R.id.txtNoResult);
        mapPositionImage = (ImageView) rootView.findViewById(R.id.imgMapConfPosition);
        accommodations = new ArrayList<String>();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recylerDashboard);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        noResultText = (TextView) rootView.findViewById(R.id.txtNoResult);
        // Fixed message for the empty state that showNoResult reveals.
        noResultText.setText("No Accommodation details found.");
        progressBar.setVisibility(View.GONE);
        noResultText.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity()).build());

        accommodationAdapter = new AccommodationAdapter(accommodations, getActivity());
        recyclerView.setAdapter(accommodationAdapter);

        agendaButton = (Button) rootView.findViewById(R.id.btnAgenda);
        speakersButton = (Button) rootView.findViewById(R.id.btnSpeakers);
        committeeButton = (Button) rootView.findViewById(R.id.btnCommittee);
        agendaButton.setOnClickListener(this);
        speakersButton.setOnClickListener(this);
        committeeButton.setOnClickListener(this);
        mapPositionImage.setOnClickListener(this);
        nearByTitle = (TextView) rootView.findViewById(R.id.txtNearByPlaceTitle);


    }

    /**
     * Skips "0" coordinates, then parses both strings as doubles. It animates to zoom 13 over 1000
     * ms and adds a marker with the given title. Each call installs a fresh marker-click listener,
     * which replaces the previous one on the map. A NullPointerException from a null coordinate is
     * caught and logged.
     */
    public void showMarker(String latitude, String longitude, final String title) {
        try {
            if ((latitude.equals("0")) || (longitude.equals("0"))) {
                return;
            }
            LatLng latLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
            // Arguments are target, zoom 13, tilt 0 and bearing 0.
            CameraPosition camPos = new CameraPosition(latLng, 13, 0, 0);
            map.animateCamera(CameraUpdateFactory.newCameraPosition(camPos), 1000, null);
            MarkerOptions options = new MarkerOptions()
                    .title(title)
                    .position(latLng)
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.marker));

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {

                    // Matching is by name. Every entry whose name equals the tapped title is
                    // selected and opens its own dialog, so duplicate names open one dialog per
                    // match.
                    for (int i = 0; i < locations.length(); i++) {
                        try {
                            JSONObject jsonObject = locations.getJSONObject(i);
                            String name = jsonObject.has("name") ? jsonObject.isNull("name") ? "" : jsonObject.getString("name") : "";
                            if ((name.equals(marker.getTitle()))) {

                                selectLocation(i);
                                showDetailDialog(jsonObject);
                                // selectLocation left latitude and longitude holding the last
                                // entry, so these lines reset them to the tapped entry.
                                LocationFragment.this.latitude = jsonObject.has("lat") ? jsonObject.isNull("lat") ? "" : jsonObject.getString("lat") : "";
                                LocationFragment.this.longitude = jsonObject.has("lng") ? jsonObject.isNull("lng") ? "" : jsonObject.getString("lng") : "";
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // Returning false keeps the map's default tap behaviour of centring on the
                    // marker and showing its info window.
                    return false;
                }
            });
            map.addMarker(options);
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        // txtCell, txtMobile, txtLink and txtEmail are views inside the detail dialog. Their
        // displayed text is passed on as the number, URL or address.
        switch (v.getId()) {


            case R.id.txtCell:
                AppConstant.dialNumber(getActivity(), ((TextView) v).getText().toString());
                break;

            case R.id.txtMobile:
                AppConstant.dialNumber(getActivity(), ((TextView) v).getText().toString());
                break;

            case R.id.txtLink:
                AppConstant.openUrl(getActivity(), ((TextView) v).getText().toString());
                break;
            case R.id.txtEmail:
                AppConstant.sendEmail(getActivity(), ((TextView) v).getText().toString());
                break;
            case R.id.imgMapConfPosition:
                // Before any marker tap both values are null, so moveCamera uses the first
                // location.
                moveCamera(selectedLat,selectedLng);
                break;

            default:
                break;
        }
    }

    /**
     * Moves to lat,lng when lng is non-null, and otherwise to firstLat,firstLng. A "0" latitude
     * returns without moving. Parse errors, such as an empty string, are caught and leave the
     * camera where it was.
     */
    private void moveCamera(String lat,String lng){
        if((lng!=null)&&(lng!=null)){
            if ((lat.equals("0")) || (lat.equals("0"))) {
                return;
            }
            LatLng latLng;

            try {
                CameraPosition camPos;
                latLng = new LatLng(Double.valueOf(lat), Double.valueOf(lng));

                    camPos = new CameraPosition(latLng, 13, 0, 0);

                map.animateCamera(CameraUpdateFactory.newCameraPosition(camPos), 1000, null);


            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            // nothing selected yet: fall back to the first location
            LatLng latLng;

            try {
                CameraPosition camPos;
                latLng = new LatLng(Double.valueOf(firstLat), Double.valueOf(firstLng));

                camPos = new CameraPosition(latLng, 13, 0, 0);

                map.animateCamera(CameraUpdateFactory.newCameraPosition(camPos), 1000, null);


            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    public void showNoResult() {
        try {
            recyclerView.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }



    /**
     * Clears every marker, re-reads the stored array and re-adds markers for entries whose
     * coordinates are not "0". It records entry index as the selection and updates the nearby
     * title. Finally it re-shows the selected marker, so the last camera animation ends on it. For
     * example, a tap on entry 2 ends centred on entry 2.
     */
    private void selectLocation(int index){

        try {
            map.clear();
            locations = new JSONArray(UserDataPreferences.getConferenceLocation(getActivity()));
            if (locations != null) {

                for (int i = 0; i < locations.length(); i++) {

                    JSONObject jsonObject = locations.getJSONObject(i);
                    latitude = jsonObject.has("lat") ? jsonObject.isNull("lat") ? "" : jsonObject.getString("lat") : "";
                    longitude = jsonObject.has("lng") ? jsonObject.isNull("lng") ? "" : jsonObject.getString("lng") : "";
                    String name = jsonObject.has("name") ? jsonObject.isNull("name") ? "" : jsonObject.getString("name") : "";
                    if ((latitude.equals("0")) || (longitude.equals("0"))) {
                        continue;
                    }

                    showMarker(latitude, longitude, name);

                    // If entry index was skipped for "0" coordinates, the selected fields keep
                    // their earlier values.
                    if(i==index){
                        selectedLat = latitude;
                        selectedLng = longitude;
                        selectedName = jsonObject.has("name") ? jsonObject.isNull("name") ? "" : jsonObject.getString("name") : "";
                        originName= jsonObject.has("name") ? jsonObject.isNull("name") ? "" : jsonObject.getString("name") : "";
                        nearByTitle.setText("Near by places of " + (jsonObject.has("name") ? jsonObject.isNull("name") ? "" : jsonObject.getString("name") : ""));
                    }


                }
                showMarker(selectedLat,selectedLng,selectedName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Opens a borderless dialog 100 px narrower than the screen, sized to its content. Each field
     * shows an empty string when its key is missing or JSON null. The four contact views send
     * clicks to this fragment's onClick, which dispatches on their ids.
     */
    public void showDetailDialog(JSONObject object) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.detail);

        dialog.getWindow().setLayout(AppConstant.getScreenWidth(getActivity()) - 100,
                ViewGroup.LayoutParams.WRAP_CONTENT);


        dialog.show();

        TextView cellText = (TextView) dialog.findViewById(R.id.txtCell);
        TextView mobileText = (TextView) dialog.findViewById(R.id.txtMobile);
        TextView emailText = (TextView) dialog.findViewById(R.id.txtEmail);
        TextView websiteText = (TextView) dialog.findViewById(R.id.txtLink);

        try {
            String address = object.has("address") ? object.isNull("address") ? "" : object.getString("address") : "";
            TextView addressText = (TextView) dialog.findViewById(R.id.txtAddress);
            addressText.setText(address);
            String cell = object.has("cell") ? object.isNull("cell") ? "" : object.getString("cell") : "";
            cellText.setText(cell);

            // The "phone" key fills the mobile field, while "cell" fills the cell field.
            String mobile = object.has("phone") ? object.isNull("phone") ? "" : object.getString("phone") : "";
            mobileText.setText(mobile);

            String email = object.has("email") ? object.isNull("email") ? "" : object.getString("email") : "";
            emailText.setText(email);


            String link = object.has("link") ? object.isNull("link") ? "" : object.getString("link") : "";
            websiteText.setText(link);
        } catch (Exception e) {
            e.printStackTrace();
        }

        cellText.setOnClickListener(this);
        mobileText.setOnClickListener(this);
        emailText.setOnClickListener(this);
        websiteText.setOnClickListener(this);

    }


    /**
     * Fetches the user's accommodations. doInBackground sets statusCode and success, and
     * onPostExecute reads them on the main thread to choose what to show.
     */
    public class GetAccommodationListTask extends AsyncTask<Void, Void, Void> {
        int statusCode;
        boolean success;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner replaces the list only when nothing is displayed yet.
            if (accommodations.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                noResultText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

        }

        protected Void doInBackground(Void... arg0) {
            String API = "https://api.conference-app.example:1344/user-allocated-accommodation/list";
            JSONParser jParser = new JSONParser(getActivity());

            try {
                JSONStringer userJson = new JSONStringer().object()
                        .key("user_id")
                        .value(UserDataPreferences.getUserId(getActivity()))
                        .endObject();

                // Index 0 is read as the HTTP status and index 1 as the body. A non-numeric status
                // throws, leaving statusCode at 0.
                String[] response = jParser.post(API, userJson.toString());

                statusCode = Integer.valueOf(response[0]);

                if (statusCode == 200) {
                    JSONObject object = new JSONObject(response[1]);
                    // A missing "flag" counts as failure, so no data is stored.
                    success = object.has("flag") ? object.getBoolean("flag") : false;
                    if (success) {
                        JSONArray data = object.getJSONArray("data");
                        // The whole body is cached, and onCreateView's cache path reads the same
                        // "data" array from it.
                        UserDataPreferences.saveAccommodationList(getActivity(), object.toString());
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject accommodationObject = data.getJSONObject(i);
                            accommodations.add(accommodationObject.toString());
                        }
                    }

                }


            } catch (Exception e) {
                // Any failure leaves statusCode or success unset, so onPostExecute takes the
                // failure branch.
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            try {
                progressBar.setVisibility(View.GONE);
                // On failure, the no-result view appears only if the list is empty, so items
                // already shown stay visible.
                if ((statusCode == 200) && (success)) {


                    if (accommodations.size() == 0) {
                        showNoResult();
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        accommodationAdapter.notifyDataSetChanged();
                        accommodationAdapter.setDisplayedItems(accommodations);

                    }
                } else {
                    if (accommodations.size() == 0) {
                        showNoResult();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

    }
}
