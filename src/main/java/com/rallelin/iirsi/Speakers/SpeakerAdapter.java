/*
 * Shows speakers, stored as raw JSON strings, as cards in a RecyclerView whose row layout is
 * chosen by the caller. The items list is the caller's own list and is what gets counted and
 * shown. setAllItems sorts a list by name and keeps a copy that filterItems searches by name
 * before rewriting items. Each bind sets the card margins, fills the name, location and
 * designation, and loads the photo through ImageLoader. Tapping a card opens SpeakerProfile with
 * that speaker's JSON.
 */
package com.rallelin.iirsi.Speakers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeakerAdapter extends RecyclerView.Adapter {

    /**
     * The same list object passed to the constructor, so filterItems rewriting it also changes the
     * caller's list.
     */
    private ArrayList<String> items;
    ArrayList<String> allItems = new ArrayList<>();
    Context context;
    private JSONObject currentItem;
    /**
     * Each bind gives its card a new instance and sets its margins before assigning it.
     */
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * margin is 8dp converted to pixels. The holder looks up fixed view ids, so any layoutResId
     * passed in must contain them.
     */
    int margin, layoutResId;
    DisplayImageOptions imageOptions;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RecyclerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public SpeakerAdapter(ArrayList<String> items, Context context, int layoutId) {
        this.items = items;
        this.context = context;
        layoutResId = layoutId;
        margin = AppConstant.dpToPixels(8);

        // Rounded corners, the user icon while loading, memory and disk caching, and RGB_565
        // bitmaps, which take 2 bytes per pixel against 4 for ARGB_8888.
        imageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(AppConstant.smallSpacing))
                .showImageOnLoading(R.drawable.icon_user).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public void setAllItems(ArrayList<String> allItems) {
        this.allItems.clear();
        // Sorts the passed list itself in place before copying it; when that list is the one given
        // to the constructor, the shown rows are reordered too.
        Collections.sort(allItems, new SortByName());
        this.allItems.addAll(allItems);
    }

    public RecyclerViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);
        return new RecyclerViewHolder(view);
    }

    public void bindItem(RecyclerViewHolder holder, int position) {
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the last position gets a bottom margin as well. With 5 items, position 4 has
        // margins on all four sides and positions 0 to 3 have no bottom margin.
        if (position == getItemCount() - 1) {
            layoutParams.setMargins(margin, margin, margin, margin);
        } else {
            layoutParams.setMargins(margin, margin, margin, 0);
        }
        holder.cardView.setLayoutParams(layoutParams);
        currentItem = getItemJson(position);
        // When parsing fails, the recycled card keeps its previous texts and image.
        if (currentItem != null) {
            try {
                holder.nameView.setText(JSONData.getString(currentItem, "name"));
                holder.addressView.setText(JSONData.getString(currentItem, "location"));
                holder.specializationView.setText(JSONData.getString(currentItem, "designation"));
                loadImage(JSONData.getString(currentItem, "image"), holder.imageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public JSONObject getItemJson(int position) {
        JSONObject json = null;
        try {
            json = new JSONObject(items.get(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void loadImage(String location, ImageView imageView) {
        if (!location.equals("")) {
            ImageLoader.getInstance().displayImage("https://api.conference-app.example:1344/" + location, imageView,
                    imageOptions);
        } else {
            ImageLoader.getInstance().displayImage(
                    "drawable://" + R.drawable.icon_user, imageView, imageOptions);
        }
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView, addressView, specializationView;
        public ImageView imageView;

        private CardView cardView;


        public RecyclerViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cardSpeakerListRow);
            nameView = (TextView) itemView.findViewById(R.id.txtName);
            addressView = (TextView) itemView.findViewById(R.id.txtAddress);
            specializationView = (TextView) itemView.findViewById(R.id.txtSpecialization);
            imageView = (ImageView) itemView.findViewById(R.id.imageViewSpeakerIcon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Intent i = new Intent(context, SpeakerProfile.class);
            // The profile extra is added only when the JSON parses, but the activity is started
            // either way.
            currentItem = getItemJson(getLayoutPosition());
            if (currentItem != null)
                i.putExtra("profile", currentItem.toString());
            context.startActivity(i);
        }

    }

    /**
     * Null or empty text restores every item. Otherwise an item is kept when its lowercased name
     * contains the lowercased text, and items with unparseable JSON are dropped. The static
     * no-result text of SpeakerFragment is toggled, so it must already be set.
     */
    public void filterItems(String text) {

        items.clear();

        if (text == null || text.length() == 0) {
            items.addAll(allItems);
        } else {
            text = text.toLowerCase(Locale.getDefault());
            for (int i = 0; i < allItems.size(); i++) {
                try {
                    JSONObject item = new JSONObject(allItems.get(i));
                    String title = item.has("name") ? item.isNull("name") ? "" : item.getString("name") : "";
                    if (title.toLowerCase(Locale.getDefault()).contains(text)) {
                        items.add(allItems.get(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (items.size() == 0) {
            SpeakerFragment.noResultText.setVisibility(View.VISIBLE);
        } else {
            SpeakerFragment.noResultText.setVisibility(View.GONE);
        }
        notifyDataSetChanged();
    }

    //Orders items by their name
    private class SortByName implements Comparator<Object> {
        /**
         * Compares by the raw name with String.compareTo, which is case-sensitive: "Zed" sorts
         * before "adam" because uppercase letters have lower code points. A missing name or a
         * parse failure counts as "", which sorts first.
         */
        public int compare(Object arg1, Object arg2) {

            String item1 = ((String) arg1);
            String item2 = ((String) arg2);

            String name1 = "";
            String name2 = "";

            try {
                JSONObject json1 = new JSONObject(item1);
                JSONObject json2 = new JSONObject(item2);
                name1 = json1.has("name") ? json1.getString("name") : "";
                name2 = json2.has("name") ? json2.getString("name") : "";
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return name1.compareTo(name2);
        }
    }
}
