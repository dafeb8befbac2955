/*
 * Binds a list of JSON-encoded member strings to cards that show a rounded avatar and a name; each
 * string is parsed again every time it is bound or clicked. Tapping a name opens a popup offering
 * to save that member to the device contacts if the user is authenticated, and otherwise a dialog
 * leading to the profile screen. On newer devices, saving first requests WRITE_CONTACTS when it
 * has not been granted. Once allowed, saving writes a raw contact with a name, a mobile number, an
 * optional second number and an optional work email in a single batch. Card margins depend on
 * position, treating items as rows of three.
 */
package com.rallelin.iirsi.Community;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.loginandupdate.UpdateProfileActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityAdapter extends RecyclerView.Adapter<CommunityAdapter.RecyclerViewHolder>{

    /**
     * A single LayoutParams instance is shared by every bind; its margins are reset and it is
     * assigned to the card on each call to onBindViewHolder.
     */
    FrameLayout.LayoutParams itemParams;
    Context context;
    /**
     * Each entry is a JSON object string; the code reads the keys name, image, cell, cell1 and
     * email.
     */
    private ArrayList<String> dataList = new ArrayList<>();
    private JSONObject currentItem;
    /**
     * These hold the values of the most recent bind. If the current item fails to parse, they keep
     * the values from the previous bind.
     */
    private String name, image;
    private ArrayList<String> cachedItems=new ArrayList<>();
    /**
     * When true, every bound name is drawn in the actionbar color.
     */
    private Boolean highlightNames =false;
    int margin;


    public CommunityAdapter(ArrayList<String> data, Context context, Boolean highlightNames) {
        itemParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.dataList =  data;
        this.context = context;
        this.highlightNames = highlightNames;

        // The 8dp spacing is converted to pixels once and reused for all margins.
        margin = AppConstant.dpToPixels(8);

    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.community_list_row, parent, false);
        return new RecyclerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int i) {
        // The last row holds n%3 items, or 3 when n divides evenly by 3; any position after n
        // minus that size minus 1 is in the last row and gets a bottom margin. Example: n=7 gives
        // 7%3=1 and a cutoff of 5, so only position 6 gets one; n=6 gives a cutoff of 2, so
        // positions 3 to 5 get one.
        if (i > (this.getItemCount() - (this.getItemCount() % 3 == 0 ? 3 : this.getItemCount() % 3)) - 1) {
            // Only the first position of each row of three gets a left margin. The others rely on
            // their neighbour's right margin, so adjacent items are separated by a single gap.
            if (i % 3 == 0) {
                itemParams.setMargins(margin, margin, margin, margin);
            } else {
                itemParams.setMargins(0, margin, margin, margin);
            }
        } else {
            if (i % 3 == 0) {
                itemParams.setMargins(margin, margin, margin, 0);
            } else {
                itemParams.setMargins(0, margin, margin, 0);
            }
        }

        // parseItem returns null for a malformed string, which skips the field update below.
        currentItem = parseItem(i);

        if (currentItem != null) {
            try {
                // A missing key or a JSON null becomes "".
                name = currentItem.has("name") ? currentItem.isNull("name") ? "" : currentItem.getString("name") : "";
                image = currentItem.has("image") ? currentItem.isNull("image") ? "" : currentItem.getString("image") : "";

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        holder.card.setLayoutParams(itemParams);
        // An empty image string shows the default user icon instead of loading from the network.
        loadImage(image, holder.iconView);

        holder.nameView.setText(name);
        // highlightNames is fixed for the life of the adapter, so every row gets the same color
        // treatment and recycled rows never need the color reset.
        if (highlightNames){
            holder.nameView.setTextColor(context.getResources().getColor(R.color.actionbar));
        }

    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Only the name text is clickable; the card and the icon have no listener.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CardView card;
        TextView nameView;
        ImageView iconView;


        public RecyclerViewHolder(View itemView) {// constructor
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.cardCommunityListRow);
            nameView = (TextView) itemView.findViewById(R.id.txtCommunityName);
            iconView = (ImageView) itemView.findViewById(R.id.imageViewCommunityIcon);
            nameView.setOnClickListener(this);
            if(highlightNames) {

            }





    }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txtCommunityName:
                    try {
                        // The row's string is parsed again here because the bind-time fields hold
                        // only the most recently bound row, not the row that was tapped.
                        JSONObject tempItem = parseItem(getLayoutPosition());
                        // Unlike the code in onBindViewHolder, these reads only check that the key
                        // exists; they do not check for JSON null.
                        String name = tempItem.has("name") ? tempItem.getString("name") : "";
                        String cell1 = tempItem.has("cell") ? tempItem.getString("cell") : "";
                        String cell2 = tempItem.has("cell1") ? tempItem.getString("cell1") : "";
                        String email = tempItem.has("email") ? tempItem.getString("email") : "";
                        if (UserDataPreferences.isAuth(context))
                            showContactPopup(v, name, cell1, cell2, email);
                        else
                            showAuthDialog();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

            }
        }
    }

    /**
     * Parses the stored string at the given position on every call. A malformed string is logged
     * and null is returned; an out-of-range position throws, because only JSONException is caught.
     */
    public JSONObject parseItem(int position) {
        JSONObject item = null;

        try {

                item = new JSONObject(dataList.get(position));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;

    }


    private void loadImage(String URL, final ImageView icon) {
        // Shows icon_user while loading, caches in memory and on disk, rounds corners with a
        // radius of 8, and decodes as RGB_565, which uses two bytes per pixel instead of four.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_user)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(8))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // A non-empty value is treated as a path and appended to the server's base address.
        if (!URL.equals(""))
            ImageLoader.getInstance().displayImage("https://api.conference-app.example:1344/" + URL, icon, options);
        else icon.setImageResource(R.drawable.icon_user);

    }



    protected void showContactPopup(View v, final String name, final String cell1, final String cell2, final String email) {
        final PopupWindow popup = new PopupWindow(context);
        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = layoutInflater.inflate(R.layout.addto_contact_popup, null);
        popup.setContentView(layout);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        // Setting the popup as outside-touchable and focusable lets a tap outside it or the back
        // key dismiss it.
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // The popup is anchored below the tapped name view.
        popup.showAsDropDown(v);
        popup.setBackgroundDrawable(new BitmapDrawable());
        // Elevation is set only on Lollipop and later, the versions that provide
        // PopupWindow.setElevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(10f);
        }

        Button btnAddToContact=(Button) layout.findViewById(R.id.btnAddToContact);
        btnAddToContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed first, so it does not stay on screen behind the
                // permission prompt or the save toast.
                popup.dismiss();
                if(AppConstant.isMarshmallowOrAbove()){

                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        // This cast requires the context to be an Activity. The result arrives in
                        // that activity under request code 5, and this code does not retry the
                        // save after a grant.
                        ActivityCompat.requestPermissions((Activity) context
                                        , new String[]{Manifest.permission.WRITE_CONTACTS}
                                        , 5);
                    } else
                        saveContact(name,cell1,cell2,email);


                }
                else
                    saveContact(name,cell1,cell2,email);



            }


        });
    }

    private void saveContact(String name,String cell1,String cell2,String email ){


        ArrayList<ContentProviderOperation> contact_data=new ArrayList<>();
        // rawContactID is 0, the index the RawContacts insert below will take. Each data row
        // back-references it, so it attaches to the contact created by that first operation in the
        // same batch.
        int rawContactID=contact_data.size();
        // A null account type and name create a local contact that is not tied to any sync
        // account.
        contact_data.add(ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        contact_data.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());


        // The first number is always inserted as a mobile number, even when it is empty.
        contact_data.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, cell1)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());


        // The second number is added only when it is non-empty, and is stored as a home number.
        if(cell2.length()>0){
            contact_data.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, cell2)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                    .build());
        }

        // The email row is added only when non-empty. Its back reference of 0 is the same index as
        // rawContactID.
        if(email.length()>0){
            contact_data.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }


        try {

            // applyBatch runs every operation in one call. An OperationApplicationException shows
            // an error toast, while a RemoteException is only logged and shows no message.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, contact_data);

            Toast.makeText(context, "Contact Saved", Toast.LENGTH_SHORT).show();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Toast.makeText(context, "An error occured.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * The positive button opens UpdateProfileActivity with isMemberArea set to true; cancelling
     * just closes the dialog.
     */
    private void showAuthDialog(){
        new AlertDialog.Builder(context)
                .setTitle("Authentication")
                .setMessage("You have not Authenticated. Please Authenticate now " )
                .setPositiveButton("AUTHENTICATE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Intent intent = new Intent(context, UpdateProfileActivity.class);
                        intent.putExtra("isMemberArea", true);
                        context.startActivity(intent);
                    }})
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).setCancelable(true)
                .show();


    }




}
