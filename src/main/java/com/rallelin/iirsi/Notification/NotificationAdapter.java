/*
 * Binds each stored notification, a JSON string, to a notification_list_row and sends taps to the
 * screen the notification points to. getItem reparses the string on every bind and every tap. The
 * integer "updated_module" field, read as 0 when absent, chooses both the row's look and the tap
 * target. bindHolder and the click handler share the adapter-level currentItem, currentData and
 * timeAgo fields, so each call overwrites what the last one left. Parse and lookup errors are
 * caught and printed, which leaves that row partly set or the tap ignored.
 */
package com.rallelin.iirsi.Notification;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.MembersArea.MemberActivity;
import com.rallelin.iirsi.MyAgenda.SessionActivity;
import com.rallelin.iirsi.Util.AppConstant;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter {

	private JSONObject currentItem,currentData;
    String timeAgo;
	ArrayList<String>items;
	Context context;


    /**
     * Keeps the given list by reference. It must not be null, since getItemCount reads its size.
     */
    public NotificationAdapter(ArrayList<String>items,Context context){
        this.items =items;
        this.context = context;
    }

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((RecyclerViewHolder) holder,position);
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent,viewType);
	}

	// Holder
	class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView normalText,boldText,secondText,thirdText;

		public RecyclerViewHolder(View itemView) {
			super(itemView);
			boldText = (TextView)itemView.findViewById(R.id.first_bold);
			normalText = (TextView)itemView.findViewById(R.id.first_normal);
			secondText = (TextView)itemView.findViewById(R.id.scound_txt);
			thirdText = (TextView)itemView.findViewById(R.id.third_txt);
			itemView.setOnClickListener(this);

		}

		@Override
		public void onClick(View v) {
            // Reparses the tapped row's string. A string that does not parse gives null, and the
            // tap is then ignored.
            currentItem = getItem(getLayoutPosition());
			if(currentItem!=null) {
				try {
					// Each branch re-reads "updated_module", treating an absent field as 0. Codes
					// other than 2, 0, 10 and 11 open nothing.
					if((currentItem.has("updated_module")?currentItem.getInt("updated_module"):0)==2){
                        // A missing "data" object makes toString throw. The catch below absorbs
                        // it, so no screen opens.
                        currentData = new JSONObject(
                                currentItem.optJSONObject("data").toString());
                        String sessionId = currentData.getString("id");
						Intent intent = new Intent(context,
								SessionActivity.class);
						intent.putExtra("eventId", sessionId);
						// The session screen receives the layout position, a fragPosition of -1
						// and isMyAgenda false. Module 10 below sends the same three extras.
						intent.putExtra("position", getLayoutPosition());
						intent.putExtra("fragPosition", -1);
						intent.putExtra("isMyAgenda", false);
						context.startActivity(intent);
					}
					else if ((currentItem.has("updated_module")?currentItem.getInt("updated_module"):0)==0) {
                        // Falls back to an empty string, so the message screen still opens when
                        // the notification has no message.
                        String message = currentItem.has("message") ? currentItem.getString("message") : "";
						Intent	intent = new Intent(context,
								NotificationMessageView.class);
						intent.putExtra("message", message);
						context.startActivity(intent);
					}
					// Navigation to the session page
					else if ((currentItem.has("updated_module")?currentItem.getInt("updated_module"):0)==10) {
						// Module 10 reads the session id one level deeper, at data.event.id,
						// rather than at data.id as module 2 does.
						String eventId = currentItem.getJSONObject("data").getJSONObject("event").getString("id");
						
						Intent intent = new Intent(context,
								SessionActivity.class);
						intent.putExtra("eventId", eventId);
						intent.putExtra("position", getLayoutPosition());
						intent.putExtra("fragPosition", -1);
						intent.putExtra("isMyAgenda", false);
						context.startActivity(intent);
					}
					// Navigation to Members Area
					else if ((currentItem.has("updated_module")?currentItem.getInt("updated_module"):0)==11) {
						
						Intent intent = new Intent(context,
								MemberActivity.class);
						context.startActivity(intent);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Create recyclerview holder
	public RecyclerViewHolder createHolder(ViewGroup parent, int viewType){

		RecyclerViewHolder holder = null;

		View view = null;


			// Every view type gets the same row layout. attachToRoot is false because RecyclerView
			// adds the view itself.
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_row,parent,false);
			holder = new RecyclerViewHolder(view);

		return holder;
	}

	// Bind recyclerview holder
	public void bindHolder(RecyclerViewHolder holder, int position) {

        currentItem = getItem(position);

		try {
	
			// Checking if the JSONObject is not null
			if(currentItem!=null) {

				// Only a module-0 item with a non-empty message takes this short form, and the
				// time line is left untouched. A module-0 item with an empty message falls to the
				// else branch, matches no module there, and keeps whatever the recycled row last
				// showed.
				if (((currentItem.has("message")?currentItem.getString("message").length():0) > 0)&&(currentItem.has("updated_module")?currentItem.getInt("updated_module"):0)==0) {

					// Plain message
					if ((currentItem.has("updated_module")?currentItem.getInt("updated_module"):0)==0) {
						holder.boldText.setText(currentItem.has("message")?currentItem.getString("message"):"");
						holder.secondText.setVisibility(View.GONE);
						holder.normalText.setVisibility(View.GONE);
					}

				}
				else {

					try {
                        long minutes = 0;
                        // When the item has "updatedAt", the time comes from the string
                        // data.updatedAt, not from the item's own field. Otherwise it comes from
                        // the item's "date" in millis, read as 0 when absent.
                        if(currentItem.has("updatedAt")) {
                             currentData = new JSONObject(
                                    currentItem.optJSONObject("data").toString());
                            minutes = AppConstant.minutesSinceDate(currentData.has("updatedAt")?currentData.getString("updatedAt"):"");
                        }
                        else {
                            minutes = AppConstant.minutesSinceMillis(currentItem.has("date")?currentItem.getLong("date"):0);
                        }


						// Uses integer division with 30-day months. For example, 45 gives "45
						// Minutes ago" and 150 gives 150/60, "2 Hours ago". 3000 gives 3000/1440,
						// "2 Days ago", and 100000 gives 100000/43200, "2 Months ago". Negative
						// values show "0 Minutes ago".
						if(minutes<60) {
								if(minutes>=0)
                                    timeAgo = minutes + " Minutes ago";
								else
									timeAgo = "0 Minutes ago";
						}
						else if(minutes<24*60)
                            timeAgo = minutes/60 + " Hours ago";
						else if(minutes<30*24*60)
                            timeAgo = minutes/(24*60) + " Days ago";
						else if(minutes<12*30*24*60)
                            timeAgo = minutes/(30*24*60) + " Months ago";
					} catch (Exception e) {
						// On a failure here, or at 518400 minutes (360 days) or more, timeAgo
						// keeps the value set for the previously bound row.
						e.printStackTrace();
					}  

					// Session changes
					if ((currentItem.has("updated_module")?currentItem.getInt("updated_module"):0)==2) {
						// A missing "data" object throws here. The outer catch then stops binding
						// this row midway.
						currentData = new JSONObject(
                                currentItem.optJSONObject("data").toString());

						holder.boldText.setText(currentData.has("title")?currentData.getString("title"):"");
						holder.normalText.setText(currentData.has("address")?currentData.getString("address"):"");
						holder.normalText.setVisibility(View.VISIBLE);
						holder.secondText.setVisibility(View.GONE);
						holder.secondText.setText("");
						holder.thirdText.setText(""+timeAgo);
						
					}
					
					else if ((currentItem.has("updated_module")?currentItem.getInt("updated_module"):0)==3) {
						currentData = new JSONObject(
                                currentItem.optJSONObject("data").toString());

						holder.secondText.setVisibility(View.VISIBLE);
						holder.normalText.setVisibility(View.VISIBLE);

						holder.boldText.setText(currentItem.has("message")?currentItem.getString("message"):"");
						holder.normalText.setText("");
						// Prefixes the price with the rupee_symbol string resource. A missing
						// price leaves just the symbol.
						holder.secondText.setText(""+context.getString(R.string.rupee_symbol)+(currentData.has("price")?currentData.getString("price"):""));
						holder.thirdText.setText(""+timeAgo);
						

					}
					// Questions and Answers changes
					else if ((currentItem.has("updated_module")?currentItem.getInt("updated_module"):0)==4) {
						
						holder.secondText.setVisibility(View.VISIBLE);
						holder.normalText.setVisibility(View.VISIBLE);

						holder.boldText.setText(currentItem.has("message")?currentItem.getString("message"):"");
						holder.normalText.setText("");
						holder.secondText.setText("Quetions and answer updated please check it out");
						holder.thirdText.setText(""+timeAgo);
						// Modules 2 and 3 never set thirdText visibility, so a recycled row hidden
						// here stays hidden for them. Only modules 10 and 11 make it visible
						// again.
						holder.thirdText.setVisibility(View.GONE);
					}
					else if ((currentItem.has("updated_module")?currentItem.getInt("updated_module"):0)==10||(currentItem.has("updated_module")?currentItem.getInt("updated_module"):0)==11) {

						holder.secondText.setVisibility(View.GONE);
						holder.normalText.setVisibility(View.GONE);

						holder.boldText.setText(currentItem.has("message")?currentItem.getString("message"):"");
						holder.thirdText.setText(""+timeAgo);
						holder.thirdText.setVisibility(View.VISIBLE);
						
					}
					
				}

			}
		

				}catch(Exception e){
                    e.printStackTrace();
				}
			}
	
	
	@Override
	public int getItemCount() {
		// NotificationActivity creates this adapter only for a non-null, non-empty list.
		return items.size();
	}

    public JSONObject getItem(int pos){
        JSONObject obj = null;
        try {
            // Every bind and every tap parses afresh. A string that does not parse yields null,
            // which both callers check before using it.
            obj = new JSONObject(items.get(pos));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
	
}
