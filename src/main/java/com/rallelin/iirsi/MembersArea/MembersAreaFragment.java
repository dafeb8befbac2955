/*
 * Shows a searchable list of conference delegates, read from a local members database and
 * refreshed from a server. setupViews builds the list, its adapter and the swipe-to-refresh
 * control. If the database is empty, setupViews starts a GetMembers download; otherwise it loads
 * the stored rows, and onCreateView then starts a background refresh when a network is present.
 * GetMembers posts the conference id, user id and last sync time. On a success flag it saves the
 * returned members, reloads the list and records the sync time. The search box filters the
 * unfiltered copy, allMembers, into memberList, the list the adapter shows.
 */
package com.rallelin.iirsi.MembersArea;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.ConferenceApplication;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UpdateMemberListCallback;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.MembersDbAdapter;
import com.rallelin.iirsi.model.MemberListItem;
import com.rallelin.iirsi.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MembersAreaFragment extends Fragment implements UpdateMemberListCallback {

	View rootView;
	/**
	 * Backing list for the adapter; it is only cleared and refilled, never replaced, so the
	 * adapter keeps seeing it.
	 */
	ArrayList<MemberListItem> memberList;
	public MemberslistAdapter adapter;
	RecyclerView recyclerView;
	/**
	 * Full copy of the stored members; each search rebuilds memberList from it.
	 */
	ArrayList<MemberListItem> allMembers;
	private Tracker tracker;
	TextView noResultText;
	/**
	 * Set in onCreateOptionsMenu and used by onMemberListUpdate, so that callback expects the menu
	 * to have been created first.
	 */
	SearchView searchView;
	SwipeRefreshLayout swipeRefresh;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The fragment inflates no menu of its own, so itemSearch must already be in the menu it
		// is given.
		MenuItem itemSearch = menu.findItem(R.id.itemSearch);
		itemSearch.setVisible(true);
		searchView = (SearchView) MenuItemCompat.getActionView(menu
				.findItem(R.id.itemSearch));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {

				// Submitting does nothing extra because filtering already happens on each text
				// change.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Rebuild from scratch on each change. For example, with the query "pu", a member
				// whose city contains "Pune" matches even if name, email and phone don't.
				memberList.clear();

				// An empty query also keeps every member whose fields are non-null, since
				// contains("") is true.
				if (newText == null) {
					memberList.addAll(allMembers);
				} else {
					newText = newText.toLowerCase(Locale.getDefault());
					for (MemberListItem item : allMembers) {
						// A null field that is reached before a match throws here, and that member
						// is logged and left out of the results.
						try {
							Log.d("Delegate Directory",item.getName());
							if (item.getName().toLowerCase(Locale.getDefault())
									.contains(newText)
									|| item.getEmail()
											.toLowerCase(Locale.getDefault())
											.contains(newText)
									|| item.getCity()
											.toLowerCase(Locale.getDefault())
											.contains(newText)
									|| item.getPhone()
											.toLowerCase(Locale.getDefault())
											.contains(newText)) {
								memberList.add(item);
							}
						} catch (NullPointerException e) {
							Log.e("Adapter Filter", e.toString());
						}
					}
				}

				// Zero matches replaces the list with the "No Data Found" text.
				if(memberList.size() == 0) { 
				showEmptyState(true);
				} else { 
				showEmptyState(false); }
				
				adapter.notifyDataSetChanged();
				
				return true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflating through a clone wrapped in PollsTheme gives this layout's views that theme
		// without changing the activity's theme.
		inflater = inflater.cloneInContext(new ContextThemeWrapper(
				getActivity(), R.style.PollsTheme));
		rootView = inflater.inflate(R.layout.event_day, container, false);
		// Needed for onCreateOptionsMenu above to be called, which attaches the search filter.
		setHasOptionsMenu(true);

		setupViews();
		
		ConferenceApplication application = (ConferenceApplication) getActivity().getApplication();
		tracker = application.getTracker();
		tracker.setScreenName("Delegate Directory");
		MembersDbAdapter dbAdapter = new MembersDbAdapter(getActivity());
		try {
		// A failed open is only logged, and the count is still attempted.
		dbAdapter.open();} catch (Exception e){e.printStackTrace();}
		int count = dbAdapter.countDelegates();
		// With stored rows present, setupViews has already shown them, so only a network refresh
		// is started here, and only when connected.
		if (count > 0) {
			if(AppConstant.isNetworkConnected(getActivity()))
			new GetMembers(false)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		dbAdapter.close();
		// Shows whatever is stored now; a running GetMembers reloads again when it finishes.
		reloadMembers();
		
		return rootView;
	}

	private void setupViews() {
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recylerEvents);
		LinearLayoutManager layoutManager = new LinearLayoutManager(
				getActivity());
		recyclerView.setLayoutManager(layoutManager);
		HorizontalDividerItemDecoration dividerItemDecoration = new HorizontalDividerItemDecoration.Builder(getActivity()).build();
		recyclerView.addItemDecoration(dividerItemDecoration);

		memberList = new ArrayList<MemberListItem>();
		allMembers = new ArrayList<>();
		adapter = new MemberslistAdapter(getActivity(), memberList, this);
		ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		// The layout's inline progress bar is hidden; GetMembers shows a ProgressDialog instead.
		progressBar.setVisibility(View.GONE);
		
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.item_swipe_container_list);
		swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE,Color.YELLOW);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeRefresh.setRefreshing(true);
				if(AppConstant.isNetworkConnected(getActivity())){
					new GetMembers(true)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					// The spinner is cleared at once because GetMembers shows its own dialog and
					// disables swiping until it finishes.
					swipeRefresh.setRefreshing(false);
				}else{
					swipeRefresh.setRefreshing(false);
					AppConstant.showNoInternetDialog(getActivity());
				}
			}
		});
		noResultText = (TextView) rootView.findViewById(R.id.txtNoResult);
		noResultText.setText("No Members Found");

		recyclerView.setAdapter(adapter);
		
		MembersDbAdapter dbAdapter = new MembersDbAdapter(getActivity());
		try {
		dbAdapter.open();} catch (Exception e){e.printStackTrace();}
		int count = dbAdapter.countDelegates();
		dbAdapter.close();
		// An empty database triggers a download without a connectivity check; a failure then
		// reaches the error alert in onPostExecute.
		if (count > 0) {
			reloadMembers();
		} else if (count == 0) {
			new GetMembers(false)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	}

	/**
	 * Fetches members off the main thread; success, statusCode and members are filled in
	 * doInBackground and read in onPostExecute. statusCode stays 0 if the request throws before
	 * parsing, which leads to the error branch.
	 */
	private class GetMembers extends AsyncTask<Void, Void, Void> {

		boolean success;
		ArrayList<MemberListItem> members = new ArrayList<MemberListItem>();
		int statusCode;
		String message = "";
		boolean refresh = false;
		ProgressDialog progressDialog;

		public GetMembers(boolean refresh){
			this.refresh = refresh;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(getActivity(),
					ProgressDialog.THEME_HOLO_LIGHT);
			// Swiping is disabled so a second refresh can't start while this one runs;
			// onPostExecute re-enables it.
			swipeRefresh.setEnabled(false);
			swipeRefresh.setRefreshing(false);
			progressDialog.setMessage("Please wait...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			JSONParser jParser = new JSONParser(getActivity());
			String url = "https://api.delegates.example:1344/api/v1/e-directory/with-shared-list";
			JSONStringer obj;
			String result[];

			try {
				// last_sync is the time stored by onPostExecute after the previous successful
				// sync.
				obj = new JSONStringer().object()
						.key("conference_id")
						.value(UserDataPreferences
								.getConferenceId(getActivity()))
						.key("user")
						.value(UserDataPreferences.getUserId(getActivity()))
						.key("last_sync")
						.value(UserDataPreferences
								.getMemberLastSync(getActivity())).endObject();

				result = jParser.post(url, obj.toString());
				// result[0] holds the HTTP status as text and result[1] holds the body; a
				// non-numeric status throws NumberFormatException, which none of the catches below
				// handle.
				statusCode = Integer.parseInt(result[0]);

				Log.d("Delegate Directory", result[1].toString());
				// Only a 200 response is parsed; a missing flag counts as failure.
				if (statusCode == 200) {
					JSONObject json = new JSONObject(result[1]);
					success = (json.has("flag")) ? json.getBoolean("flag")
							: false;
					message = (json.has("message")) ? json.getString("message")
							: "";
					// success is set before the array is read, so a missing "data" key or a
					// failure partway still leaves success true, with only the members parsed so
					// far.
					JSONArray usersArray = json.getJSONArray("data");

					for (int i = 0; i < usersArray.length(); i++) {
						JSONObject memberJsonObject = usersArray.getJSONObject(i);
						
						// The signed-in user's own record is skipped. Each field falls back to ""
						// when absent or JSON null; status falls back to 3, and updatedAt falls
						// back to 0 or is parsed into milliseconds.
						if(!memberJsonObject.getString("id").equals(UserDataPreferences
								.getUserId(getActivity())))
						members.add(new MemberListItem(
								(memberJsonObject.has("name")) ? (memberJsonObject.isNull("name")) ? ""
										: memberJsonObject.getString("name")
										: "",
								(memberJsonObject.has("cell")) ? (memberJsonObject
										.isNull("cell")) ? "" : memberJsonObject
										.getString("cell") : "",
								(memberJsonObject.has("cell2")) ? (memberJsonObject
										.isNull("cell2")) ? "" : memberJsonObject
										.getString("cell2") : "",
								(memberJsonObject.has("email")) ? (memberJsonObject
										.isNull("email")) ? "" : memberJsonObject
										.getString("email") : "",
								(memberJsonObject.has("education")) ? (memberJsonObject
										.isNull("education")) ? ""
										: memberJsonObject
												.getString("education")
										: "",
								(memberJsonObject.has("image")) ? (memberJsonObject
										.isNull("image")) ? "" : memberJsonObject
										.getString("image") : "",
								(memberJsonObject.has("id")) ? (memberJsonObject
										.isNull("id")) ? "" : memberJsonObject
										.getString("id") : "",
											(memberJsonObject.has("shared_id")) ? (memberJsonObject.isNull("shared_id"))?""
													:memberJsonObject.getString("shared_id") : "",
								(memberJsonObject.has("status")) ? (memberJsonObject.isNull("status"))?3
										:memberJsonObject.getInt("status") : 3,					
													(memberJsonObject.has("reg_id")) ? (memberJsonObject.isNull("reg_id"))?""
															:memberJsonObject.getString("reg_id") : "",
								(memberJsonObject.has("city")) ? (memberJsonObject.isNull("city"))?""
										:memberJsonObject.getString("city") : "",
								(memberJsonObject.has("updatedAt")) ? (memberJsonObject.isNull("updatedAt"))?0L 
										:AppConstant.parseDateToMillis(memberJsonObject.getString("updatedAt")) : 0L,				
												(memberJsonObject.has("country_code")) ? (memberJsonObject.isNull("country_code"))?""
														:memberJsonObject.getString("country_code") : "",				
								(memberJsonObject.has("country_iso_code")) ? (memberJsonObject.isNull("country_iso_code"))?""
										:memberJsonObject.getString("country_iso_code") : "",			
										(memberJsonObject.has("req_sent_by")) ? (memberJsonObject.isNull("req_sent_by"))?""
												:memberJsonObject.getString("req_sent_by") : "",				
												(memberJsonObject.has("req_sent_to")) ? (memberJsonObject.isNull("req_sent_to"))?""
														:memberJsonObject.getString("req_sent_to") : ""
										));
					}

				}

			} catch (JSONException e) {
				// Errors are only logged; the task still finishes and onPostExecute decides by
				// success and statusCode.
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try{
				// Closing the dialog and re-enabling swipe come first so that they happen on every
				// outcome.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				swipeRefresh.setEnabled(true);
				swipeRefresh.setRefreshing(false);
				// On success the fetched members go to the database, the list is rebuilt from it,
				// the current time becomes the next last_sync, and the firstmember flag is set.
				if (success) {
					MembersDbAdapter dbAdapter = new MembersDbAdapter(getActivity());
					dbAdapter.open();
					dbAdapter.saveMembers(members);
					dbAdapter.close();
					reloadMembers();
					UserDataPreferences.setMemberLastSync(getActivity(), AppConstant.getCurrentMillis());
					saveFirstMemberTime(getActivity(), true);
				} else if(statusCode == 200){
					if(memberList.size()>0){
						recyclerView.setVisibility(View.VISIBLE);
						noResultText.setVisibility(View.GONE);
					}else{
						recyclerView.setVisibility(View.GONE);
						noResultText.setVisibility(View.VISIBLE);
					}
				}
				else{
					// Any other status, including 0 from a failed request, gets the connection
					// alert.
					AppConstant
							.showAlert(
									getActivity(),
									"Error",
									"Unable to connect Server.\nPlease try after some time.");
					if(memberList.size()>0){
						recyclerView.setVisibility(View.VISIBLE);
						noResultText.setVisibility(View.GONE);
					}else{
						recyclerView.setVisibility(View.GONE);
						noResultText.setVisibility(View.VISIBLE);
					}
				}
			}catch (Exception e){
				// An exception here skips the remaining steps of this callback.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both lists are filled from the database; memberList is cleared and refilled so the adapter
	 * keeps the same list object.
	 */
	private void reloadMembers() {
		try {
			MembersDbAdapter dbAdapter = new MembersDbAdapter(getActivity());
			try {
			dbAdapter.open();} catch (Exception e){e.printStackTrace();}
			allMembers.clear();
			memberList.clear();
			memberList.addAll(dbAdapter.getMembers());
			// Copying after memberList is filled keeps allMembers equal to the stored rows.
			allMembers.addAll(memberList);
			dbAdapter.close();
			adapter.notifyDataSetChanged();
			if(memberList.size()>0){
				recyclerView.setVisibility(View.VISIBLE);
				noResultText.setVisibility(View.GONE);
			}else{
				recyclerView.setVisibility(View.GONE);
				noResultText.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Called by the adapter, which received this fragment as its callback in setupViews. It
	 * reloads from the database and scrolls to pos. Clearing the query runs onQueryTextChange with
	 * "", which refills the list with every member whose fields are non-null.
	 */
	@Override
	public void onMemberListUpdate(int pos) {
		reloadMembers();
		recyclerView.scrollToPosition(pos);
		searchView.setQuery("", false);
		AppConstant.hideKeyboard(getActivity(), rootView);
	}
	public void showEmptyState(boolean visible) {
		if (visible) {
			// This replaces the "No Members Found" text set in setupViews, and the new text stays
			// afterwards.
			noResultText.setText("No Data Found");
			noResultText.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			noResultText.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Stores the given value as fMemTime in the private firstmember preferences; commit writes it
	 * synchronously.
	 */
	public static void saveFirstMemberTime(Context ctx, boolean saveTime){
		SharedPreferences preferences = ctx.getSharedPreferences("firstmember", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("fMemTime", saveTime);
		editor.commit();
	}
}
