/*
 * Lists question categories as rows whose details come from a JSON string on each
 * QuetionAnswerData, and supports a search by name. The adapter shows displayedItems, which is the
 * list passed to the constructor. filterItems rebuilds that list from allItems, a separate copy
 * filled by setAllItems, so setAllItems must be called before any filtering. bindItem parses each
 * row's JSON for name, date and a time window, counts the row's answers through CommonTables, and
 * picks a status icon. Tapping a row opens QuestionAnswerActivity for that category.
 */
package com.rallelin.iirsi.QuetionAnswer.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.QuetionAnswer.QuestionAnswerActivity;
import com.rallelin.iirsi.QuetionAnswer.QuestionAnswerFragment;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.model.QuetionAnswerData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AnsweredAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The filter source; setAllItems copies elements into it, so later changes to the caller's
     * list are not seen here.
     */
    ArrayList<QuetionAnswerData> allItems = new ArrayList<>();
    /**
     * The same object the caller passed in; filterItems clears and refills it, which also changes
     * the caller's list.
     */
    ArrayList<QuetionAnswerData> displayedItems;
    CommonTables commonTables;
    Context context;
    /**
     * Shared by bindItem and the row click handler, and each overwrites it before use; it holds
     * the JSON of whichever row was bound or tapped last.
     */
    private JSONObject selectedItem;

    public AnsweredAdapter(ArrayList<QuetionAnswerData> list,Context context){
        this.displayedItems=list ;
        this.context=context;
        // A SQLException from opening CommonTables is only printed; bindItem still calls
        // countCategoryAnswers on it.
        this.commonTables = new CommonTables(context);
        try {
            this.commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the contents rather than the reference, so the list given here can change later
     * without affecting filtering.
     */
    public void setAllItems(ArrayList<QuetionAnswerData> items) {
        this.allItems.clear();
        this.allItems.addAll(items);

    }

    public RecyclerViewHolder createHolder(ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.quetion_and_answer_list_row,parent,false);
        return new RecyclerViewHolder(view);
    }

    /**
     * If a row's JSON does not parse, getItemJson returns null and the row is skipped, keeping its
     * recycled content. If the is_custom_active, is_custom_deactive or allow_date_time key is
     * missing, getBoolean throws, and the outer catch stops binding the rest of that row.
     */
    public void bindItem(RecyclerViewHolder holder, int position) {
        if(displayedItems.size()>0) {

            selectedItem=getItemJson(position);
            try {

                if (selectedItem != null) {

                    long activation = 0, deactivation = 0;
                    // Either custom flag selects activation_time and deactivation_time; otherwise
                    // start_time and end_time are used. Each value is stored as a string and
                    // parsed as a long, and a parse failure leaves it at 0.
                    if (selectedItem.getBoolean("is_custom_active") || selectedItem.getBoolean("is_custom_deactive")) {
                        try {
                            activation = selectedItem.has("activation_time") ? Long.valueOf(selectedItem.getString("activation_time")) : 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            deactivation = selectedItem.has("deactivation_time") ? Long.valueOf(selectedItem.getString("deactivation_time")) : 0;
                        } catch (Exception e) {
                        }


                    } else {
                        try {
                            activation = selectedItem.has("start_time") ? Long.valueOf(selectedItem.getString("start_time")) : 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            deactivation = selectedItem.has("end_time") ? Long.valueOf(selectedItem.getString("end_time")) : 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }

                    String surveyName, surveyDate;
                    surveyName = selectedItem.has("name") ? selectedItem.isNull("name") ? "" : selectedItem.getString("name") : "";
                    holder.nameText.setText(surveyName);
                    // The question count comes from the database for this category id, not from
                    // the JSON.
                    holder.questionsText.setText("Questions :  " + commonTables.countCategoryAnswers(displayedItems.get(position).getCategoryId()));

                    try {
                        // The date is parsed as a long before formatting. If it is absent, null or
                        // not a number, the parse throws and the catch hides the date view.
                        surveyDate = selectedItem.has("date") ? selectedItem.isNull("date") ? "" : selectedItem.getString("date") : "";
                        holder.dateText.setVisibility(View.VISIBLE);
                        holder.dateText.setText("Date : " + AppConstant.formatDate(Long.parseLong(surveyDate)));
                    }catch (Exception e){
                        holder.dateText.setVisibility(View.GONE);
                    }
                    // Hidden first, then shown only when both times are nonzero and
                    // allow_date_time is true. For example, an activation of 0 keeps it hidden
                    // even when the deactivation time is set.
                    holder.timeText.setVisibility(View.GONE);
                    if (activation != 0 && deactivation != 0) {
                        if (selectedItem.getBoolean("allow_date_time")) {
                            holder.timeText.setVisibility(View.VISIBLE);
                            holder.timeText.setText("Starts From : " + AppConstant.formatTime(activation) + "-" + AppConstant.formatTime(deactivation));
                        }
                    } else {
                        holder.timeText.setVisibility(View.GONE);
                    }
                    holder.attendedImage.setVisibility(View.VISIBLE);
                    // Status 0 shows the accept icon, 1 the red close icon, 2 the pass icon, and 3
                    // hides the image. Any other value leaves the image visible with whatever
                    // drawable the view last had.
                    if(displayedItems.get(position).getStatus()==0) {
                        holder.attendedImage.setImageResource(R.drawable.ic_action_accept);
                    }
                    else if(displayedItems.get(position).getStatus()==1){
                        holder.attendedImage.setImageResource(R.drawable.ic_close_red_700_24dp);
                    }
                    else if(displayedItems.get(position).getStatus()==2){
                        holder.attendedImage.setImageResource(R.drawable.pass);
                    }
                    else if(displayedItems.get(position).getStatus()==3){
                        holder.attendedImage.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder{
        TextView nameText;
        TextView questionsText;
        TextView timeText;
        TextView dateText;
        RelativeLayout rowLayout;
        ImageView attendedImage;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.txtCategoryDate);
            nameText = (TextView) itemView.findViewById(R.id.txtCategory);
            questionsText = (TextView) itemView.findViewById(R.id.txtTotalQuetion);
            timeText = (TextView) itemView.findViewById(R.id.txtTotalTime);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.rview);
            attendedImage = (ImageView) itemView.findViewById(R.id.imageViewAttended);
            // The JSON is parsed again on tap only as a check, so a row whose JSON does not parse
            // does nothing when tapped. The category id is read from displayedItems at the current
            // layout position, so it follows any filtering.
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        selectedItem = getItemJson(getLayoutPosition());
                        if (selectedItem != null) {
                                Intent intent = new Intent(context, QuestionAnswerActivity.class);
                                intent.putExtra("categoryId", displayedItems.get(getLayoutPosition()).getCategoryId());
                                intent.putExtra("showCategory",true );
                                context.startActivity(intent);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RecyclerViewHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    /**
     * Prints the error and returns null when the row's JSON does not parse; both callers test for
     * null.
     */
    public JSONObject getItemJson(int position) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(displayedItems.get(position).getJsonData());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * A null query restores every item. Otherwise a row is kept when its lower-cased name contains
     * the lower-cased query, using the default locale. An empty query matches every row, because
     * every string contains the empty string. Rows whose JSON does not parse are skipped.
     */
    public void filterItems(String query) {
        String key;
        String name;
        JSONObject jsonObject;
        displayedItems.clear();
        if (query == null) {
            displayedItems.addAll(allItems);
        } else {
            key = query.toLowerCase(Locale.getDefault());
            for (int i = 0; i < allItems.size(); i++) {
                try {
                    jsonObject = new JSONObject(allItems.get(i).getJsonData());
                    name = jsonObject.has("name") ? jsonObject.isNull("name") ? "" : jsonObject.getString("name") : "";
                    if (name.toLowerCase(Locale.getDefault()).contains(key)) {
                        displayedItems.add(allItems.get(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        // Switches the fragment's static list and empty-state views, so those fields must be set
        // before filterItems runs.
        if (displayedItems.size() == 0) {
            QuestionAnswerFragment.recyclerView.setVisibility(View.GONE);
            QuestionAnswerFragment.noResultView.setVisibility(View.VISIBLE);
        } else {
            QuestionAnswerFragment.recyclerView.setVisibility(View.VISIBLE);
            QuestionAnswerFragment.noResultView.setVisibility(View.GONE);
        }
        // Redraws every row, because the filtered list can change in size and order.
        notifyDataSetChanged();
    }
}
