/*
 * Binds question categories into a RecyclerView and fills each row from the item's stored JSON,
 * which is parsed again on every bind. Each row shows a title, a date and a time window, plus the
 * category's answer count from the CommonTables store opened in the constructor. Two lists drive
 * it: filteredItems is what is shown and counted, and allItems is the master copy that setAllItems
 * fills and filterItems searches by name, so setAllItems has to run before any filtering. Tapping
 * a row not marked attended opens QuestionAnswerActivity for that item's category. After each
 * filter, the static list and no-result views of QuestionAnswerFragment are swapped, so those
 * views must already exist.
 */
package com.rallelin.iirsi.QuetionAnswer.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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

public class QuestionAnswerAdapter extends RecyclerView.Adapter {

    /**
     * The same list object the caller passed in, so the clear-and-refill in filterItems also
     * changes the caller's list.
     */
    ArrayList<QuetionAnswerData> filteredItems;
    /**
     * Master copy read by filterItems. If it is still empty when filterItems runs with text, the
     * shown list ends up empty.
     */
    ArrayList<QuetionAnswerData> allItems = new ArrayList<>();
    Context context;
    /**
     * Shared scratch value that both bindItem and the row click handler overwrite before using it.
     */
    private JSONObject currentItem;
    CommonTables commonTables;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RecyclerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public QuestionAnswerAdapter(ArrayList<QuetionAnswerData> filteredItems, Context context) {
        this.filteredItems = filteredItems;
        this.context = context;

        commonTables = new CommonTables(context);
        // A failed open is only logged and the adapter is still built; later count queries in
        // bindItem go through this same object.
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies instead of keeping the reference, so later changes to the passed list do not alter
     * the master copy. Clearing first makes repeated calls replace rather than append.
     */
    public void setAllItems(ArrayList<QuetionAnswerData> allItems) {
        this.allItems.clear();
        this.allItems.addAll(allItems);
    }

    public RecyclerViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.quetion_and_answer_list_row, parent, false);
        return new RecyclerViewHolder(view);
    }

    public void bindItem(RecyclerViewHolder holder, int position) {
        if (filteredItems.size() > 0) {
            // Returns null for unparseable JSON; the recycled row then keeps whatever it showed
            // for its previous item.
            currentItem = getItemJson(position);
            if (currentItem != null) {
                Log.d("Data", currentItem.toString());

                try {
                    long startsFrom = 0;
                    long endsOn = 0;

                    // Picks the activation/deactivation keys when either custom flag is true, and
                    // start_time/end_time otherwise. A missing or non-boolean flag throws, and the
                    // outer catch skips the rest of this row.
                    if (currentItem.getBoolean("is_custom_active") || currentItem.getBoolean("is_custom_deactive")) {

                        try {
                            // A missing key gives 0, and a non-numeric value is logged and also
                            // leaves 0, which later hides the time line.
                            startsFrom = currentItem.has("activation_time") ? Long.valueOf(currentItem.getString("activation_time")) : 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            endsOn = currentItem.has("deactivation_time") ? Long.valueOf(currentItem.getString("deactivation_time")) : 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            startsFrom = currentItem.has("start_time") ? Long.valueOf(currentItem.getString("start_time")) : 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            endsOn = currentItem.has("end_time") ? Long.valueOf(currentItem.getString("end_time")) : 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A missing or JSON-null name shows as an empty title instead of throwing.
                    holder.titleView.setText(currentItem.has("name") ? currentItem.isNull("name") ? "" : currentItem.getString("name") : "");
                    // The count is looked up by the model's categoryId, not by any field of the
                    // JSON.
                    holder.questionCountView.setText("Questions :  " + commonTables.countCategoryAnswers(filteredItems.get(position).getCategoryId()));

                    try {
                        // A missing or null date becomes "", and Long.parseLong("") throws, so the
                        // catch below hides the date view.
                        String dateStr = currentItem.has("date") ? currentItem.isNull("date") ? "" : currentItem.getString("date") : "";
                        // Made visible before formatting so that a recycled row whose date was
                        // hidden earlier shows it again when this item has one.
                        holder.dateView.setVisibility(View.VISIBLE);
                        String formattedDate = AppConstant.formatLongDate(Long.parseLong(dateStr));
                        holder.dateView.setText("Date : " + formattedDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.dateView.setVisibility(View.GONE);
                    }

                    holder.timeView.setVisibility(View.GONE);
                    // Shown only when both times are non-zero and allow_date_time is true. A
                    // missing allow_date_time throws here, so the attended state below is not
                    // updated for this row.
                    if (startsFrom != 0 && endsOn != 0 && currentItem.getBoolean("allow_date_time")) {
                        String startsFromStr = AppConstant.formatTime(startsFrom);
                        String endsOnStr = AppConstant.formatTime(endsOn);
                        String timeStr = "Starts From : " + startsFromStr + "-" + endsOnStr;
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText(timeStr);
                    } else {
                        holder.timeView.setVisibility(View.GONE);
                    }
                    Log.d("QuestionAnswerAdapter", "IsAttended():" + filteredItems.get(position).getIsAttended());

                    // Attended rows show the icon and are made non-clickable, so taps no longer
                    // reach the listener that opens the category.
                    if (filteredItems.get(position).getIsAttended() == 1) {
                        holder.attendedIcon.setVisibility(View.VISIBLE);
                        holder.rootView.setClickable(false);
                    } else {
                        holder.attendedIcon.setVisibility(View.GONE);
                        holder.rootView.setClickable(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    /**
     * Returns null rather than throwing when the stored string is not valid JSON; each caller
     * checks for null.
     */
    public JSONObject getItemJson(int position) {
        JSONObject json = null;
        try {
            json = new JSONObject(filteredItems.get(position).getJsonData());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Inner (non-static) class, so its click listener can use the adapter's context, filteredItems
     * and currentItem.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder {

        TextView titleView, questionCountView, dateView, timeView;
        RelativeLayout rootView;
        ImageView attendedIcon;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.txtCategoryDate);
            titleView = (TextView) itemView.findViewById(R.id.txtCategory);
            questionCountView = (TextView) itemView.findViewById(R.id.txtTotalQuetion);
            timeView = (TextView) itemView.findViewById(R.id.txtTotalTime);
            rootView = (RelativeLayout) itemView.findViewById(R.id.rview);
            attendedIcon = (ImageView) itemView.findViewById(R.id.imageViewAttended);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // Reads the position at tap time, because a recycled holder may now show a
                        // different item than when it was created.
                        currentItem = getItemJson(getLayoutPosition());

                        if (currentItem != null) {
                            Intent i = new Intent(context, QuestionAnswerActivity.class);
                            // The JSON is only checked to parse; the extras are the model's
                            // categoryId and a fixed showCategory flag.
                            i.putExtra("categoryId", filteredItems.get(getLayoutPosition()).getCategoryId());
                            i.putExtra("showCategory", true);
                            context.startActivity(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * A null text restores every item. Otherwise the lowercased name must contain the lowercased
     * text: "card" keeps "Cardiology Basics", and "" keeps every item because contains("") is
     * true. Items whose JSON fails to parse are dropped.
     */
    public void filterItems(String text) {

        filteredItems.clear();

        if (text == null) {
            filteredItems.addAll(allItems);
        } else {
            text = text.toLowerCase(Locale.getDefault());
            for (int i = 0; i < allItems.size(); i++) {
                try {
                    JSONObject item = new JSONObject(allItems.get(i).getJsonData());
                    String title = item.has("name") ? item.isNull("name") ? "" : item.getString("name") : "";
                    if (title.toLowerCase(Locale.getDefault()).contains(text)) {
                        filteredItems.add(allItems.get(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty result hides the list and shows the fragment's no-result view.
        if (filteredItems.size() == 0) {
            QuestionAnswerFragment.recyclerView.setVisibility(View.GONE);
            QuestionAnswerFragment.noResultView.setVisibility(View.VISIBLE);
        } else {
            QuestionAnswerFragment.recyclerView.setVisibility(View.VISIBLE);
            QuestionAnswerFragment.noResultView.setVisibility(View.GONE);
        }
        // A full refresh, because the shown list was cleared and rebuilt.
        notifyDataSetChanged();
    }
}
