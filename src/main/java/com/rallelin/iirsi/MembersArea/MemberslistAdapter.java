/*
 * Binds a list of directory members into RecyclerView rows and runs the contact-sharing flow for
 * each one. bindItem compares each MemberListItem's status and requestFrom with the logged-in user
 * id from UserDataPreferences to pick which request controls and contact fields a row shows.
 * Clicks in RecyclerViewHolder dial, send email, or start a SendContactReqTask. The task's JSON
 * reply is written back into the shared memberList, saved through MembersDbAdapter, and reported
 * to UpdateMemberListCallback with the row position. The popup button leads to saveContact, which
 * writes the member's name, numbers and email to the device contacts after a WRITE_CONTACTS check.
 */
package com.rallelin.iirsi.MembersArea;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.OnApiCalled;
import com.rallelin.iirsi.AsyncTask.SendContactReqTask;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.TwoBtnClick;
import com.rallelin.iirsi.Util.UpdateMemberListCallback;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.MembersDbAdapter;
import com.rallelin.iirsi.model.MemberListItem;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MemberslistAdapter extends RecyclerView.Adapter {
    /**
     * Request code passed with every WRITE_CONTACTS permission request, so the hosting activity
     * can match the permission result to this adapter's request.
     */
    private static final int REQUEST_CONTACT = 5;

    Context context;
    DisplayImageOptions displayOptions;
    UpdateMemberListCallback callback;
    /**
     * The caller's own list, held by reference: handleRequestResponse changes items in it in
     * place, and getItemCount reads its current size.
     */
    ArrayList<MemberListItem> memberList;
    MembersDbAdapter dbAdapter;

    public MemberslistAdapter(Context ctx, ArrayList<MemberListItem> memberList, UpdateMemberListCallback callback) {
        this.context = ctx;
        this.memberList = memberList;
        dbAdapter = new MembersDbAdapter(context);
        // Avatars are drawn rounded with AppConstant.smallSpacing as the radius and show icon_user
        // while loading. They are cached in memory and on disk, and decoded as RGB_565, which uses
        // 2 bytes per pixel instead of the 4 bytes of ARGB_8888.
        displayOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(AppConstant.smallSpacing))
                .showImageOnLoading(R.drawable.icon_user).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        this.callback = callback;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowViewHolder(parent, viewType);
    }

    /**
     * Passes attachToRoot false so the row gets layout params from the RecyclerView while the
     * RecyclerView itself attaches the view. viewType is ignored because every row uses the same
     * layout.
     */
    public RecyclerViewHolder createRowViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_list_row, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindItem((RecyclerViewHolder) holder, i);
    }

    /**
     * Every status branch below sets the visibility of each toggled view explicitly, because
     * holders are recycled and would otherwise keep the previous row's state.
     */
    public void bindItem(RecyclerViewHolder view, int position) {
        try {
            view.nameText.setText(memberList.get(position).getName().toString());
            if (memberList.get(position).getRegId() != null) {
                view.regIdText.setVisibility(View.GONE);
            } else {
                view.regIdText.setVisibility(View.GONE);
                view.regIdText.setText("(Reg-id : " + memberList.get(position).getRegId() + ")");
            }
            if (memberList.get(position).getCity() == null) {
                view.cityText.setVisibility(View.GONE);
            } else {
                view.cityText.setVisibility(View.VISIBLE);
                view.cityText.setText(memberList.get(position).getCity());
            }
            if (memberList.get(position).getImage().isEmpty() || memberList.get(position).getImage().equals("false")) {
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.icon_user, view.directoryImage, displayOptions);
            } else {
                ImageLoader.getInstance().displayImage("https://api.directory.example:1344/" + memberList.get(position).getImage(), view.directoryImage, displayOptions);
            }
            // Status 2, or status 1 not sent by the current user: contact details are shown
            if (memberList.get(position).getStatus() == 2 || (memberList.get(position).getStatus() == 1
                    && !memberList.get(position).getRequestFrom().equals(UserDataPreferences.getUserId(context)))) {

                // The popup only offers to save the contact, so it is hidden when neither number
                // exists. The tag records the row position.
                if (memberList.get(position).getCell().equals("") && memberList.get(position).getCell2().equals("")) {
                    view.showPopupButton.setVisibility(View.GONE);
                } else {
                    view.showPopupButton.setTag(position);
                    view.showPopupButton.setVisibility(View.VISIBLE);
                }
                // Within this branch, status 1 hides the popup button and shows reqLayout, and
                // status 2 hides reqLayout.
                if (memberList.get(position).getStatus() == 1) {
                    view.showPopupButton.setVisibility(View.GONE);
                    view.reqLayout.setVisibility(View.VISIBLE);
                } else {
                    view.reqLayout.setVisibility(View.GONE);
                }
                view.requestText.setText("");
                view.requestText.setVisibility(View.GONE);
                view.sendReqLayout.setVisibility(View.GONE);
                setContactFieldsVisible(true, view, position);

            } else if (memberList.get(position).getStatus() == 1
                    && !memberList.get(position).getRequestFrom().equals(UserDataPreferences.getUserId(context))) {

                view.reqLayout.setVisibility(View.VISIBLE);
                view.requestText.setVisibility(View.VISIBLE);
                view.sendReqLayout.setVisibility(View.GONE);
                view.requestText.setText("Request to view your Contact");
                view.showPopupButton.setVisibility(View.GONE);
                setContactFieldsVisible(false, view, position);

            } else if (memberList.get(position).getStatus() == 1
                    && memberList.get(position).getRequestFrom().equals(UserDataPreferences.getUserId(context))) {
                // Status 1 where requestFrom matches the current user: only the waiting text
                // shows, and contact fields stay hidden.
                view.reqLayout.setVisibility(View.GONE);
                view.requestText.setVisibility(View.VISIBLE);
                view.sendReqLayout.setVisibility(View.GONE);
                view.requestText.setText("Awaiting Request to approve.");
                view.showPopupButton.setVisibility(View.GONE);
                setContactFieldsVisible(false, view, position);

            } else if (memberList.get(position).getStatus() == 3) {
                // Status 3: only the send-request layout is shown.
                view.reqLayout.setVisibility(View.GONE);
                view.requestText.setText("");
                view.requestText.setVisibility(View.GONE);
                view.sendReqLayout.setVisibility(View.VISIBLE);
                view.showPopupButton.setVisibility(View.GONE);
                setContactFieldsVisible(false, view, position);
            } else {
                // Any other status hides every request control and all contact fields.
                view.reqLayout.setVisibility(View.GONE);
                view.sendReqLayout.setVisibility(View.GONE);
                view.requestText.setText("");
                view.requestText.setVisibility(View.GONE);
                view.showPopupButton.setVisibility(View.GONE);
                setContactFieldsVisible(false, view, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When show is true, each of cell, cell2 and email appears only if it is non-empty. When show
     * is false, all three are hidden. A null value throws, and bindItem's catch handles it.
     */
    private void setContactFieldsVisible(boolean show, RecyclerViewHolder view, int position) {
        if (show) {
            if (memberList.get(position).getCell().equals("")) {
                view.contactText.setVisibility(View.GONE);
            } else {
                view.contactText.setVisibility(View.VISIBLE);
                view.contactText.setText(memberList.get(position).getCell());
            }
            if (memberList.get(position).getCell2().equals("")) {
                view.contactText2.setVisibility(View.GONE);
            } else {
                view.contactText2.setVisibility(View.VISIBLE);
                view.contactText2.setText(memberList.get(position).getCell2());
            }
            if (memberList.get(position).getEmail().equals("")) {
                view.emailText.setVisibility(View.GONE);
            } else {
                view.emailText.setVisibility(View.VISIBLE);
                view.emailText.setText(memberList.get(position).getEmail());
            }
        } else {
            view.contactText.setVisibility(View.GONE);
            view.contactText2.setVisibility(View.GONE);
            view.emailText.setVisibility(View.GONE);
        }
    }

    /**
     * Implements OnApiCalled so the holder can act as the callback for the request tasks it starts
     * itself.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, OnApiCalled {
        TextView nameText, contactText, emailText, contactText2, cityText, regIdText, requestText;
        Button sendReqButton;
        ImageView showPopupButton, directoryImage, acceptButton, rejectButton;
        RelativeLayout reqLayout;
        LinearLayout sendReqLayout;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.txtNameExmember);
            contactText = (TextView) itemView.findViewById(R.id.txtContactExmember);
            emailText = (TextView) itemView.findViewById(R.id.txtEmailExmember);
            contactText2 = (TextView) itemView.findViewById(R.id.txtContactExmember1);
            cityText = (TextView) itemView.findViewById(R.id.txtCityExmember);
            regIdText = (TextView) itemView.findViewById(R.id.txtRegIdExmember);
            requestText = (TextView) itemView.findViewById(R.id.txtRequestText);
            acceptButton = (ImageView) itemView.findViewById(R.id.btnAccept);
            rejectButton = (ImageView) itemView.findViewById(R.id.btnReject);
            sendReqButton = (Button) itemView.findViewById(R.id.btnSendReq);
            showPopupButton = (ImageView) itemView.findViewById(R.id.imgShowPopup);
            directoryImage = (ImageView) itemView.findViewById(R.id.imgEdirectory);
            reqLayout = (RelativeLayout) itemView.findViewById(R.id.btnReqLayout);
            sendReqLayout = (LinearLayout) itemView.findViewById(R.id.btnSendReqLayout);
            // All seven listeners route to onClick, which switches on the view id.
            showPopupButton.setOnClickListener(this);
            contactText.setOnClickListener(this);
            contactText2.setOnClickListener(this);
            emailText.setOnClickListener(this);
            sendReqButton.setOnClickListener(this);
            acceptButton.setOnClickListener(this);
            rejectButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition is read at click time, so the index matches the current layout
            // rather than the position this holder was bound at.
            switch (view.getId()) {
                case R.id.imgShowPopup:
                    showAddContactPopup(getLayoutPosition(), view);
                    break;
                case R.id.txtContactExmember:
                    AppConstant.dialNumber(context, memberList.get(getLayoutPosition()).getCell());
                    break;
                case R.id.txtContactExmember1:
                    AppConstant.dialNumber(context, memberList.get(getLayoutPosition()).getCell2());
                    break;
                case R.id.txtEmailExmember:
                    AppConstant.sendEmail(context, memberList.get(getLayoutPosition()).getEmail());
                    break;
                case R.id.btnSendReq:
                    // Action code 1 is sent for the send button, 2 for accept, and 4 for reject.
                    // Each task gets the member id, a callback, and the row position, which
                    // onApiResultWithCode later uses as the list index.
                    if (AppConstant.isNetworkConnected(context))
                        new SendContactReqTask(context, 1, memberList.get(getLayoutPosition()).getId(), this
                                , getLayoutPosition()).execute();
                    else AppConstant.showNoInternetDialog(context);
                    break;
                case R.id.btnAccept:
                    if (AppConstant.isNetworkConnected(context))
                        new SendContactReqTask(context, 2, memberList.get(getLayoutPosition()).getId(), this
                                , getLayoutPosition()).execute();
                    else AppConstant.showNoInternetDialog(context);
                    break;
                case R.id.btnReject:
                    if (AppConstant.isNetworkConnected(context)) {
                        // The reject request starts only after the user confirms.
                        // getLayoutPosition is evaluated when the positive button is pressed, not
                        // when reject was tapped.
                        AppConstant.showConfirmDialog(context, "Do you want to Reject the request?", new TwoBtnClick() {
                            @Override
                            public void onPositiveClick() {
                                new SendContactReqTask(context, 4, memberList.get(getLayoutPosition()).getId(),
                                        new OnApiCalled() {
                                            @Override
                                            public void onApiResult(String msg) {

                                            }

                                            @Override
                                            public void onApiResultWithCode(String msg, int pos) {
                                                handleRequestResponse(msg, pos);
                                            }
                                        }, getLayoutPosition()).execute();
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });
                    } else AppConstant.showNoInternetDialog(context);
                    break;
            }
        }

        @Override
        public void onApiResultWithCode(String msg, int code) {
            handleRequestResponse(msg, code);
        }

        @Override
        public void onApiResult(String msg) {
            // Every failure reported by a send or accept task gets the same generic alert, titled
            // with the app name.
            AppConstant.showAlert(context, context.getString(R.string.app_name)
                    , "An error occurred please try again.");
        }

        /**
         * Example: a reply whose data holds req_sent_by "7", req_sent_to "9", id "3" and status 1
         * sets requestFrom to "7". If the current user is 7, the row shows "Awaiting Request to
         * approve." after it is rebound. A missing key throws JSONException part way, leaving
         * earlier fields already changed, with no database write and no callback.
         */
        private void handleRequestResponse(String msg, int code) {
            try {
                JSONObject obj = new JSONObject(msg).getJSONObject("data");
                memberList.get(code).setRequestFrom(obj.getString("req_sent_by"));
                memberList.get(code).setRequestTo(obj.getString("req_sent_to"));
                memberList.get(code).setShareId(obj.getString("id"));
                memberList.get(code).setStatus(obj.getInt("status"));
                memberList.get(code).setUpdatedMillis(AppConstant.parseDateToMillis(obj.getString("updatedAt")));
                // The item is changed in memory first, then persisted with open, update and close
                // for each response. Only after that does the callback receive the position so the
                // caller can refresh that row.
                dbAdapter.open();
                dbAdapter.updateMemberStatus(memberList.get(code));
                dbAdapter.close();
                callback.onMemberListUpdate(code);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public int getItemCount() {
        // Reads the shared list directly, so the count follows whatever the caller currently holds
        // in it.
        return memberList.size();
    }

    /**
     * The popup drops down below the tapped button. Being outside-touchable and focusable lets a
     * tap outside it or the back key dismiss it.
     */
    @SuppressLint("NewApi")
    protected void showAddContactPopup(final int position, View anchorView) {
        final PopupWindow popupWindow = new PopupWindow(context);
        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.addto_contact_popup, null);
        popupWindow.setContentView(popupView);
        popupWindow.setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Elevation is set only when AppConstant reports Lollipop or above, since that call does
        // not exist on older API levels.
        if (AppConstant.isLollipopOrAbove())
            popupWindow.setElevation(5.0f);
        popupWindow.showAsDropDown(anchorView);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(10.0f);
        }
        Button saveToContactBtn = (Button) popupView.findViewById(R.id.btnAddToContact);
        saveToContactBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The popup closes first. On Marshmallow and above, saving needs the
                // WRITE_CONTACTS runtime permission: if it is already granted the contact is
                // saved, otherwise permission is requested, after a rationale dialog when the
                // system asks for one. When permission has to be requested, the contact is not
                // saved in this call. Context must be an Activity on this path, or the casts
                // throw.
                popupWindow.dismiss();
                if (AppConstant.isMarshmallowOrAbove()) {
                    int hasWriteContactsPermission = ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.WRITE_CONTACTS);
                    if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                                Manifest.permission.WRITE_CONTACTS)) {
                            AppConstant.showConfirmDialog(context, "Contact permission is needed to save contacts."
                                    , new TwoBtnClick() {
                                        @Override
                                        public void onPositiveClick() {
                                            ActivityCompat.requestPermissions((Activity) context,
                                                    new String[]{Manifest.permission.WRITE_CONTACTS}, REQUEST_CONTACT);
                                        }

                                        @Override
                                        public void onNegativeClick() {

                                        }
                                    });
                        } else
                            ActivityCompat.requestPermissions((Activity) context,
                                    new String[]{Manifest.permission.WRITE_CONTACTS}, REQUEST_CONTACT);
                    } else
                        saveContact(position);
                } else saveContact(position);
            }
        });

    }

    /**
     * Builds one batch: a new raw contact, then one data row for each non-empty field. Example:
     * name "A", cell "", cell2 "x" and email "" give three operations: the raw contact, the name,
     * and a home phone.
     */
    private void saveContact(int pos) {
        String displayName = memberList.get(pos).getName().toString();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // ops is still empty, so this index is 0, which is the position of the raw-contact insert.
        // Back references replace it with the id that insert produces when the batch runs.
        int rawContactInsertIndex = ops.size();
        // Null account type and name create the raw contact without linking it to any account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());


        if (displayName.length() > 0)
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                    .build());


        String contactNo = memberList.get(pos).getCell();
        // The first number is stored as a mobile number and the second as a home number.
        if (contactNo.length() > 0)
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactNo)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());

        String contactNo2 = memberList.get(pos).getCell2();
        if (contactNo2.length() > 0)
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactNo2)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                    .build());

        String emailAdd = memberList.get(pos).getEmail();
        // The literal back reference 0 points at the same raw-contact insert as
        // rawContactInsertIndex. The email is stored with the work type.
        if (emailAdd.length() > 0)
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            0)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, emailAdd)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build()
            );

        // All operations are applied as one batch. A RemoteException is only printed and shows no
        // toast, while an OperationApplicationException shows an error toast.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            Toast.makeText(context, "Contact Saved", Toast.LENGTH_SHORT).show();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Toast.makeText(context, "An error occured.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
