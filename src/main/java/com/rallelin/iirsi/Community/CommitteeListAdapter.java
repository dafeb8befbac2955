/*
 * Fills RecyclerView rows with committee members' name, phone, email, cell and photo, and hides
 * any text field whose value is an empty string. Rows are built by inflateHolder and filled by
 * bindHolder. Tapping a row's icon opens a popup whose button checks the contacts write
 * permission, then saveContact inserts that member into the device contacts in one ContentProvider
 * batch. The context, the member list and the image options are shared by all rows.
 */
package com.rallelin.iirsi.Community;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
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
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.model.MemberListItem;

import java.util.ArrayList;

/**
 * <h1>Committee List Adapter</h1>
 */
@SuppressLint("InflateParams")
public class CommitteeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for the popup, toasts, the content resolver and permission calls. The permission path
     * casts it to Activity, so it must be one there.
     */
    private Context context;
    /**
     * Stored as given, not copied, so row positions index straight into the caller's list.
     */
    private ArrayList<MemberListItem> members;

    private DisplayImageOptions imageOptions;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // RecyclerView hands the base holder type, but every holder comes from inflateHolder, so
        // the cast always holds.
        bindHolder((RecyclerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // The view type is ignored; every row uses the same layout.
        return inflateHolder(parent, i);
    }

    public CommitteeListAdapter(Context context, ArrayList<MemberListItem> members) {
        this.context = context;
        this.members = members;
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, so a 100x100 photo takes
        // 20,000 bytes rather than 40,000. The placeholder shows while an image loads, and images
        // are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_user)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(AppConstant.smallSpacing))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    public RecyclerViewHolder inflateHolder(ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are resolved.
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.committee_list_row, parent, false);

        return new RecyclerViewHolder(itemView);
    }

    public void bindHolder(RecyclerViewHolder viewHolder, int i) {
       // Any exception, such as a null field causing a NullPointerException, is printed, and the
       // rest of this row's setup is skipped.
       try {
            viewHolder.name.setText(members.get(i).getName());
            // The alternate contact view is always hidden in this layout.
            viewHolder.contactAlt.setVisibility(View.GONE);

            // Only the empty string hides the view; a null value throws into the catch below.
            if (members.get(i).getPhone().equals("")) {
                viewHolder.designation.setVisibility(View.GONE);
            } else {
                viewHolder.designation.setVisibility(View.VISIBLE);
                viewHolder.designation.setText(members.get(i).getPhone());
            }

            if (members.get(i).getEmail().equals("")) {
                viewHolder.email.setVisibility(View.GONE);

            } else {
                viewHolder.email.setVisibility(View.VISIBLE);
                viewHolder.email.setText(members.get(i).getEmail());
            }
            // The popup button is shown only when a cell number exists, so saveContact can only be
            // reached for members with a non-empty cell.
            if (members.get(i).getCell().equals("")) {
                viewHolder.contact.setVisibility(View.GONE);
                viewHolder.popupButton.setVisibility(View.GONE);
            } else {
                viewHolder.contact.setVisibility(View.VISIBLE);
                viewHolder.popupButton.setVisibility(View.VISIBLE);
                viewHolder.contact.setText(members.get(i).getCell());
            }
            viewHolder.popupButton.setTag(i);
            // Resetting the recycled ImageView stops a reused row from briefly showing the
            // previous member's photo while the new one loads.
            viewHolder.photo.setImageResource(R.drawable.icon_user);
            loadImage(members.get(i).getImage(), viewHolder.photo);

        }
        catch (Exception e){
           e.printStackTrace();
       }

    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @SuppressLint("NewApi")
    protected void showAddContactPopup(final int position, final View v) {

        // The popup is rebuilt on every tap, so no popup state carries over between rows.
        final PopupWindow popupWindow = new PopupWindow(context);
        // Inflating with a null parent drops the root layout params, so the WRAP_CONTENT sizes
        // below decide the popup's size.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.addto_contact_popup, null);
        popupWindow.setContentView(view);
        // Removes default background.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Sets focusable and outside touchable properties so that the

        // popup gets dismissed, when the user taps on the screen, outside the popup.

        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        if (AppConstant.isLollipopOrAbove()) {
            popupWindow.setElevation(5.0f);
        }

        // Shown anchored below the tapped icon.
        popupWindow.showAsDropDown(v);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(10F);
        }
        Button addContact = (Button) view.findViewById(R.id.btnAddToContact);
        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before any permission prompt, so the prompt does not appear over the
                // popup.
                popupWindow.dismiss();
                // Contact
                if (AppConstant.isMarshmallowOrAbove()) {
                    // On Marshmallow and above, the write permission is checked at runtime. Below
                    // that, the manifest grant is enough, and the contact is saved at once.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The toast is shown only when the system says a rationale is due, for
                        // example after an earlier denial. The request follows in either case.
                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_CONTACTS)) {
                            Toast.makeText(context, "Contact permission is needed to save contacts.", Toast.LENGTH_SHORT).show();
                        }
                        // Request code 5 goes back to the hosting Activity. This branch never
                        // calls saveContact, so nothing is saved on this tap.
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_CONTACTS},
                                5);
                    } else {
                        saveContact(position);
                    }
                } else {
                    saveContact(position);
                }
            }
        });
    }

    /**
     * Also serves as the click listener for its own popup icon, which it wires up when the row is
     * created.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView contact, email, contactAlt, name, designation;
        ImageView popupButton, photo;

        public RecyclerViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.txtNameExmember);
            contact = (TextView) view.findViewById(R.id.txtContactExmember);
            email = (TextView) view.findViewById(R.id.txtEmailExmember);
            contactAlt = (TextView) view.findViewById(R.id.txtContactExmember1);
            designation = (TextView) view.findViewById(R.id.txtDesignation);
            popupButton = (ImageView) view.findViewById(R.id.imgShowPopup);
            photo = (ImageView) view.findViewById(R.id.imgEdirectory);
            popupButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgShowPopup:
                    // getLayoutPosition gives the row's position in the current layout. That
                    // position is passed on to saveContact as the index into members.
                    showAddContactPopup(getLayoutPosition(), v);
            }
        }
    }

    private void loadImage(String imageUrl, ImageView imageView) {
        // A non-empty value is treated as a path and appended to the fixed server base. An empty
        // value loads the placeholder through the image loader's drawable scheme, so the rounded
        // displayer still applies.
        if (!imageUrl.equals("")) {
            ImageLoader.getInstance().displayImage("https://api.conference.example:1344" + imageUrl,
                    imageView, imageOptions);
        } else {
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.icon_user, imageView, imageOptions);
        }
    }

    private void saveContact(int pos) {
        String name = members.get(pos).getName();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The list is empty here, so this is 0, the index of the raw-contact insert. The data rows
        // below back-reference it to receive the new raw contact's id.
        int rawContactInsertIndex = ops.size();
        // A null account type and name create a local contact that is not tied to any sync
        // account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
        // The cell number is always added as mobile, without an emptiness check. This relies on
        // the popup existing only for rows with a cell.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, members.get(pos).getCell())
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        // Example: a member with a cell and an email but an empty cell2 produces 4 operations: raw
        // contact, name, mobile and work email.
        if (members.get(pos).getCell2().length() > 0) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, members.get(pos).getCell2())
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)

                    .build());
        }
        if (members.get(pos).getEmail().length() > 0) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, members.get(pos).getEmail())
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }
        try {
            // All the queued inserts go to the contacts provider in one call. The success toast
            // appears only if it returns without throwing.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            Toast.makeText(context, "Contact Saved", Toast.LENGTH_SHORT).show();
        } catch (RemoteException e) {
            // A RemoteException is only printed, so the user sees no message in that case.
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Toast.makeText(context, "An error occured.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
