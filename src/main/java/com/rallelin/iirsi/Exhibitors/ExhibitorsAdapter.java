/*
 * Lists exhibitors in a RecyclerView where each row is either a section header showing only a name
 * or an exhibitor entry with name, description and first image. setItems swaps in a new set of
 * rows and redraws. Tapping a row opens ExhibitorsActivity with that row's product id in the
 * "position" extra.
 */
package com.rallelin.iirsi.Exhibitors;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.model.ExhibitorsData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ExhibitorsAdapter extends RecyclerView.Adapter<ExhibitorsAdapter.RecyclerViewHolder> {
    Context context;
    ArrayList<ExhibitorsData> exhibitors;
    /**
     * The adapter's own copy, which becomes the backing list after the first setItems call.
     */
    ArrayList<ExhibitorsData> displayItems = new ArrayList<>();
    ExhibitorsFragment fragment;
    DisplayImageOptions imageOptions;

    public ExhibitorsAdapter(ArrayList<ExhibitorsData> exhibitors, Context context, ExhibitorsFragment fragment)
    {
        this.exhibitors = exhibitors;
        this.context = context;
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.nav_header_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        this.fragment = fragment;
    }

    public void setItems(ArrayList<ExhibitorsData> items)
    {
        displayItems.clear();
        displayItems.addAll(items);
        // From here on the adapter reads its own copy, so later changes to the caller's list no
        // longer show. Before the first call, the list passed to the constructor is used directly.
        exhibitors = displayItems;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position)
    {
        bindRow(holder, position);
    }

    @Override
    public int getItemCount()
    {
        return exhibitors.size();
    }


    public RecyclerViewHolder createRow(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.exhibitors_list_row, parent, false);
        return new RecyclerViewHolder(view);
    }

    public void bindRow(RecyclerViewHolder holder, int position)
    {
        try
        {
            // The same row layout serves both kinds, and visibility switches between the header
            // text and the exhibitor block.
            if(exhibitors.get(position).isHeader())
            {
                holder.header.setVisibility(View.VISIBLE);
                holder.layout.setVisibility(View.GONE);
                holder.header.setText(exhibitors.get(position).getName());
            }
            else
            {
                holder.header.setVisibility(View.GONE);
                holder.layout.setVisibility(View.VISIBLE);

                holder.nameText.setText(exhibitors.get(position).getName());
                holder.descText.setText(exhibitors.get(position).getDescription());

                String urls = exhibitors.get(position).getImages();
                // An empty images string sets the placeholder. This also clears any image left on
                // a recycled row.
                if(!urls.equals(""))
                {
                    String url = firstImageUrl(urls);
                    // If the first path can't be read, url is "" and only the base URL is
                    // requested.
                    ImageLoader.getInstance().displayImage("https://api.conference.example:1344" + url, holder.image,imageOptions);
                }
                else
                    holder.image.setImageResource(R.drawable.nav_header_bg);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" for malformed JSON or an empty array, since getString(0) throws JSONException on
     * "[]".
     */
    private String firstImageUrl(String urls)
    {
        String url = "";
        JSONArray array;
        try
        {
            array = new JSONArray(urls);
            url = array.getString(0);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return url;
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        LinearLayout layout;
        TextView header, nameText, descText;
        ImageView image;

        public RecyclerViewHolder(View view)
        {
            super(view);
            layout = (LinearLayout) view.findViewById(R.id.exhiLayout);
            header = (TextView) view.findViewById(R.id.txtHeader);
            nameText = (TextView) view.findViewById(R.id.txtExhibitorItemName);
            descText = (TextView) view.findViewById(R.id.txtExhibitorItemDesc);
            image = (ImageView) view.findViewById(R.id.imageExhibitor);
            view.setOnClickListener(RecyclerViewHolder.this);
        }

        @Override
        public void onClick(View view)
        {
            // getLayoutPosition gives the row's position as of the last layout pass. That position
            // selects the exhibitor whose product id is sent.
            Intent intent = new Intent(context, ExhibitorsActivity.class);
            Log.d("put",exhibitors.get(this.getLayoutPosition()).getProductId());
            intent.putExtra("position", exhibitors.get(this.getLayoutPosition()).getProductId());
            context.startActivity(intent);
        }
    }
}
