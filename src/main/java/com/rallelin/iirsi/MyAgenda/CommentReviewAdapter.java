/*
 * Shows a list of comments, held as raw JSON strings, in a RecyclerView with one row per string.
 * Each bind parses its string again through getItem. It then fills the name, comment text, profile
 * image, date and time of the row's holder, whose views are looked up once at inflation. The
 * fields userJson and itemJson are overwritten on every bind, so they hold only the row bound
 * last.
 */
package com.rallelin.iirsi.MyAgenda;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentReviewAdapter extends RecyclerView.Adapter {

    /**
     * Shared by every image load: it shows the user icon until the picture arrives, caches in
     * memory and on disk, applies EXIF rotation, and decodes as RGB_565 at two bytes per pixel
     * instead of four.
     */
    DisplayImageOptions imageOptions;
    private ArrayList<String> dataList;
    private Context context;
    JSONObject userJson;
    private JSONObject itemJson;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates RecyclerViewHolder
        // instances.
        bindItem((RecyclerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public CommentReviewAdapter(Context context, ArrayList<String> dataList) {
        this.context = context;
        this.dataList = dataList;
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_user)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public RecyclerViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the row's layout params apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comments_list_row, parent, false);
        return new RecyclerViewHolder(v);
    }


    public void bindItem(RecyclerViewHolder holder, int position) {
        // With an empty list nothing is bound, though getItemCount already returns zero then.
        if (dataList.size() > 0) {
            itemJson = getItem(position);
            // Skip rows whose stored JSON could not be parsed
            if (itemJson == null) {
                return;
            }
            try {
                // A missing "user" counts as an empty one, so the name is blanked and the image
                // reset instead of keeping what a recycled view last showed.
                userJson = itemJson.has("user") ? itemJson.getJSONObject("user") : new JSONObject();

                if (itemJson != null) {
                    // Anything thrown while filling the name, comment or image is logged, and the
                    // date step below still runs.
                    try {
                        holder.nameText.setText(
                                userJson.has("name") ?
                                        userJson.getString("name") : "");
                        holder.commentText.setText(
                                itemJson.has("comment") ?
                                        itemJson.getString("comment") : ""
                        );
                        // Only the literal string "false" skips the load; an absent image becomes
                        // "" and is still passed on.
                        loadImage(userJson.has("image") ?
                                userJson.getString("image") : "", holder.profileImage);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A numeric created_on is preferred; otherwise the createdAt string, or "" when that
            // is absent, goes to the string formatters. If created_on is present but not a number,
            // getLong throws and both date fields keep their previous text.
            try {
                if (itemJson.has("created_on")) {
                    holder.dateText.setText(
                            AppConstant.formatDate(itemJson.getLong("created_on")));
                    holder.timeText.setText(
                            AppConstant.formatTime(itemJson.getLong("created_on")));
                } else {
                    holder.dateText.setText(
                            AppConstant.formatDateString(itemJson.has("createdAt") ?
                                    itemJson.getString("createdAt") : ""));
                    holder.timeText.setText(
                            AppConstant.formatTimeString(itemJson.has("createdAt") ?
                                    itemJson.getString("createdAt") : ""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Parses the stored string on each call, so every call returns a new object; a malformed
     * string is logged and gives null. An out-of-range position throws IndexOutOfBoundsException,
     * which is not caught here.
     */
    public JSONObject getItem(int position) {
        try {
            return new JSONObject(dataList.get(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The image path is appended directly to a fixed base URL.
     */
    private void loadImage(String imageUrl, ImageView imageView) {
        String url = "https://api.eventapp.example:1344/";
        if (!imageUrl.equals("false")) {
            ImageLoader.getInstance().displayImage(url + imageUrl, imageView, imageOptions);
        }
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView profileImage;
        TextView nameText, commentText, dateText, timeText;

        /**
         * Looks up the row's five views once so binding does not search the hierarchy again; the
         * row view also registers the holder as its click listener.
         */
        public RecyclerViewHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.txtName);
            commentText = (TextView) v.findViewById(R.id.txtComment);
            dateText = (TextView) v.findViewById(R.id.txtCommentsDate);
            timeText = (TextView) v.findViewById(R.id.txtCommentsTime);
            profileImage = (ImageView) v.findViewById(R.id.imageViewUserProfile);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }


}
