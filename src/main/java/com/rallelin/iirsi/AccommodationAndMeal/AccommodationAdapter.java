/*
 * Shows accommodation rows in a RecyclerView, one row per JSON object string in the list passed to
 * the constructor. Each row object holds an "accommodation" field that is itself JSON text, so
 * binding parses twice: getItemJson parses the row, then the nested hotel object is parsed from
 * its string. Binding and clicking both overwrite the same adapter fields (selectedItem,
 * accommodationJson, latitude, longitude), which therefore describe only the most recently bound
 * or clicked row.
 */
package com.rallelin.iirsi.AccommodationAndMeal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallelin.asicon2016.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AccommodationAdapter extends RecyclerView.Adapter<AccommodationAdapter.RecyclerViewHolder> {
	/**
	 * Replaced wholesale by setDisplayedItems; the row count and binding are driven by
	 * accommodationData.
	 */
	ArrayList<String> displayedItems = new ArrayList<>();
	/**
	 * Held by reference, as the constructor assigns the caller's list directly; each element must
	 * be a JSON object string.
	 */
	ArrayList<String> accommodationData;
	Context context;
	private JSONObject selectedItem, accommodationJson;
	private String latitude, longitude;

	public AccommodationAdapter(ArrayList<String> accData, Context context) {
		super();
		this.accommodationData = accData;
		this.context = context;
	}

	public void setDisplayedItems(final ArrayList<String> items) {
		this.displayedItems.clear();
		this.displayedItems.addAll(items);
	}

	@Override
	public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.accomodation_list_row, parent, false);
		return new RecyclerViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerViewHolder holder, int position) {
		// getItemJson returns null when the string does not parse, and then no text is set on this
		// row.
		selectedItem = getItemJson(position);
		try {
			if (selectedItem != null) {
				// getString throws when "accommodation" is absent; the catch below then leaves
				// this row's remaining fields unset.
				accommodationJson = new JSONObject(
						selectedItem.getString("accommodation"));

				// A missing key and a JSON null both give empty text, so {"hotel_name":null} shows
				// "Hotel name : ".
				holder.hotelNameView.setText("Hotel name : "
						+ (accommodationJson.has("hotel_name") ? accommodationJson
						.isNull("hotel_name") ? "" : accommodationJson
						.getString("hotel_name") : ""));
				// room_no comes from the outer row object, not from the nested accommodation
				// object.
				holder.roomNoView.setText("Room no : "
						+ (selectedItem.has("room_no") ? selectedItem
						.isNull("room_no") ? "" : selectedItem
						.getString("room_no") : ""));

				holder.descView.setText("Address : "
						+ (accommodationJson.has("address") ? accommodationJson
						.isNull("address") ? "" : accommodationJson
						.getString("address") : ""));

				latitude = accommodationJson.has("lat") ? accommodationJson
						.isNull("lat") ? "" : accommodationJson
						.getString("lat") : "";
				longitude = accommodationJson.has("lng") ? accommodationJson
						.isNull("lng") ? "" : accommodationJson
						.getString("lng") : "";

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getItemCount() {
		return accommodationData.size();

	}

	/**
	 * Parses the row string on every call; a JSONException is printed and yields null, while a
	 * position outside the list throws.
	 */
	public JSONObject getItemJson(int position) {
		JSONObject json = null;
		try {
			json = new JSONObject(accommodationData.get(position));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	class RecyclerViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		TextView hotelNameView, roomNoView, descView, dayView;

		public RecyclerViewHolder(View view) {
			super(view);
			this.hotelNameView = (TextView) view
					.findViewById(R.id.txtHotelName);
			this.dayView = (TextView) view.findViewById(R.id.txtDay);
			this.roomNoView = (TextView) view.findViewById(R.id.txtRoomNo);
			this.descView = (TextView) view.findViewById(R.id.txtDesc);
			// The whole row view is clickable, not only one of its text views.
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// getLayoutPosition is the row's position as of the last layout pass, used to re-read
			// that row's coordinates.
			selectedItem = getItemJson(getLayoutPosition());
			try {
				if (selectedItem != null) {
					accommodationJson = new JSONObject(
							selectedItem.getString("accommodation"));
					latitude = accommodationJson.has("lat") ? accommodationJson
							.isNull("lat") ? "" : accommodationJson
							.getString("lat") : "";
					longitude = accommodationJson.has("lng") ? accommodationJson
							.isNull("lng") ? "" : accommodationJson
							.getString("lng") : "";
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
