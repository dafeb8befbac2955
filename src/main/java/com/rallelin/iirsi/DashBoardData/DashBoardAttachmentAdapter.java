/*
 * Shows the dashboard's attachments as rows that offer a download icon, a progress pie while a
 * download runs, and an open button once the file sits in a folder named after the app on external
 * storage. The adapter keeps two lists: attachments is what is displayed, and allAttachments is
 * the full set that filter searches, so setAttachments must fill the full set before filter can
 * restore or search it. Tapping download checks the network and, when
 * AppConstant.isMarshmallowOrAbove is true, the storage permission, then marks the item as
 * downloading and starts a DownloadAttachmentTask. The task streams the file to disk, publishes
 * percentages into the item, and on finishing records the status both in the item and through
 * CommonTables. Opening rebuilds the same local path from the URL's last segment and launches a
 * view intent whose MIME type is picked from the file type.
 */
package com.rallelin.iirsi.DashBoardData;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.user.customwidgets.ProgressPieView;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.db.CommonTables;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Description: Show attachment for Dashboard
 */
public class DashBoardAttachmentAdapter extends RecyclerView.Adapter<DashBoardAttachmentAdapter.RecyclerViewHolder> {


    /**
     * Used as the Context for the database, resources, permission requests, toasts and the window
     * handler that posts refreshes.
     */
    DashBoardAttachment activity;
    /**
     * The constructor stores the caller's list itself, not a copy, so filter's clear and refill
     * also change the caller's list.
     */
    private ArrayList<AttachmentData> attachments = new ArrayList<>();
    CommonTables commonTables;
    /**
     * Filled only by setAttachments; until then it is empty, so filter(null) would leave the
     * displayed list empty.
     */
    private ArrayList<AttachmentData> allAttachments = new ArrayList<>();


    public DashBoardAttachmentAdapter(ArrayList<AttachmentData> attachments, DashBoardAttachment dashBoardAttachment) {
        activity = dashBoardAttachment;
        this.attachments = attachments;
        // The database is opened once, here; an SQLException is only logged and construction
        // continues.
        commonTables = new CommonTables(dashBoardAttachment);
        try {
            commonTables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public void setAttachments(ArrayList<AttachmentData> attachments) {
        // Copies the contents rather than keeping the reference, so later changes to the passed
        // list are not seen by filter.
        allAttachments.clear();
        allAttachments.addAll(attachments);
    }


    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createAttachmentViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {

        bindAttachmentViewHolder(holder, position);
    }

    /**
     * viewType is ignored because every row uses the single attachment_row layout.
     */
    public RecyclerViewHolder createAttachmentViewHolder(ViewGroup parent, int viewType) {
        View itemview;
        itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_row, parent, false);
        return new RecyclerViewHolder(itemview);

    }

    public void bindAttachmentViewHolder(RecyclerViewHolder holder, int position) {

        // Creates the app folder on each bind if it is missing; this is the same folder the
        // download task writes into and the open button reads from.
        String appFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                activity.getResources().getString(R.string.app_name);

        File folder = new File(appFolderPath);

        if (!folder.exists())
            folder.mkdirs();

        holder.nameText.setText(attachments.get(position).getName());
        holder.descriptionText.setText(attachments.get(position).getDescription());

        holder.downloadImage.setTag(position);
        holder.progressPie.setTag(position);
        holder.openButton.setTag(position);

        // status: 2 = downloading, 1 = downloaded, 0 = not downloaded
        if (attachments.get(position).getDownloadStatus() == 2) {
            // A recycled holder gets its percentage back from the item, so scrolling away and back
            // keeps the right progress. A status other than 0, 1 or 2 changes no visibility,
            // leaving whatever the reused holder showed before.
            holder.progressPie.setProgress(attachments.get(position).getProgress());
            holder.downloadImage.setVisibility(View.GONE);
            holder.openButton.setVisibility(View.GONE);
            holder.progressPie.setVisibility(View.VISIBLE);
        } else if (attachments.get(position).getDownloadStatus() == 1) {
            holder.openButton.setVisibility(View.VISIBLE);
            holder.progressPie.setVisibility(View.GONE);
            holder.downloadImage.setVisibility(View.GONE);
        } else if (attachments.get(position).getDownloadStatus() == 0) {
            holder.openButton.setVisibility(View.GONE);
            holder.downloadImage.setVisibility(View.VISIBLE);
            holder.progressPie.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }


    /**
     * Holds one row's views and handles taps on the download icon, the open button and the row
     * itself; the download task is nested here so it can reach the adapter's lists and database.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        //look in attachment_row.xml
        TextView nameText, descriptionText;
        ImageView downloadImage, cancelImage;
        Button openButton;
        private ProgressPieView progressPie;

        public RecyclerViewHolder(View view) {
            super(view);

            openButton = (Button) view.findViewById(R.id.btnOpen);
            nameText = (TextView) view.findViewById(R.id.txtAttachmentName);
            descriptionText = (TextView) view.findViewById(R.id.txtAttachmentDescription);
            downloadImage = (ImageView) view.findViewById(R.id.imageviewDownload);
            downloadImage.setOnClickListener(this);
            progressPie = (ProgressPieView) view.findViewById(R.id.progressPieView);
            cancelImage = (ImageView) view.findViewById(R.id.imageviewDownloadCancel);
            cancelImage.setOnClickListener(this);
            openButton.setOnClickListener(this);

            // The pie starts hidden; bindAttachmentViewHolder decides afterwards which of pie,
            // icon and button is visible from the item's status.
            cancelImage.setVisibility(View.GONE);
            progressPie.setVisibility(View.GONE);

            progressPie.setOnProgressListener(new ProgressPieView.OnProgressListener() {
                @Override
                public void onProgressChanged(int progress, int max) {
                    // The switch from image to text mode happens once, on the first change while
                    // text is not showing. The full refresh is posted to the window's handler so
                    // it runs on a later turn of the main loop instead of inside the progress
                    // callback.
                    if (!progressPie.isTextShowing()) {
                        progressPie.setShowText(true);
                        progressPie.setShowImage(false);

                        activity.getWindow().getDecorView().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onProgressCompleted() {
                    // Shows the accept image and the open button directly on this holder; the next
                    // bind then sets visibility again from the item's status.
                    if (!progressPie.isImageShowing()) {
                        progressPie.setShowImage(true);
                    }
                    progressPie.setShowText(false);
                    progressPie.setImageResource(R.drawable.ic_action_accept);
                    openButton.setVisibility(View.VISIBLE);
                }
            });

            // Row clicks reach onClick, but since the row's id matches neither branch, tapping the
            // row itself does nothing.
            view.setOnClickListener(this);

        }

        @Override
        public void onClick(final View v) {

            if (v.getId() == R.id.imageviewDownload){
                /*
                    For >Marshmallow Checking on read(READ_EXTERNAL_STORAGE) and write permission(write) (WRITE_EXTERNAL_STORAGE)
                 */
                if (AppConstant.isNetworkConnected(activity)) {
                    if (AppConstant.isMarshmallowOrAbove()) {
                        // Without write permission this tap only asks for write and read access
                        // under request code 24 and starts no download, so the user has to tap
                        // again after granting.
                        if (ActivityCompat.checkSelfPermission(activity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // The indefinite snackbar stays up until its ok action is tapped,
                                // and only that action sends the permission request.
                                Snackbar.make(v, "Storage permission is needed to access shared external storage.",
                                        Snackbar.LENGTH_INDEFINITE).setAction("ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityCompat.requestPermissions(activity, new String[]
                                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                                24);
                                    }
                                }).show();
                            } else {
                                ActivityCompat.requestPermissions(activity, new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                        24);
                            }
                        } else {
                            // Status 2 is set before the task starts so that any rebind during the
                            // download shows the pie instead of the icon. The task captures the
                            // item at the current layout position.
                            progressPie.setVisibility(View.VISIBLE);
                            attachments.get(getLayoutPosition()).setDownloadStatus(2);
                            downloadImage.setVisibility(View.GONE);// manage views
                            new DownloadAttachmentTask(getLayoutPosition()).execute();//start downloading...


                        }

                    } else {
                        // Same start as the granted-permission path, taken when no runtime
                        // permission check is needed.
                        progressPie.setVisibility(View.VISIBLE);
                        attachments.get(getLayoutPosition()).setDownloadStatus(2);

                        new DownloadAttachmentTask(getLayoutPosition()).execute();
                        downloadImage.setVisibility(View.GONE);
                    }
                } else {
                    AppConstant.showNoInternetDialog(activity);
                }
            } else if (v.getId() == R.id.btnOpen) {
                String url = attachments.get(getLayoutPosition()).getUrl(); // e.g. /token_directory/admin/abc.jpeg
                // Uses the same last-slash rule as the download task, so both sides agree on the
                // file name, for example abc.jpeg.
                String fileName = url.substring(url.lastIndexOf('/') + 1);//abc.jpeg
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + activity.getString(R.string.app_name) + "/" + fileName;//gets path for saved file

                File file = new File(path);//gets file
                String fileType = attachments.get(getLayoutPosition()).getFileType(); //fileType=jpeg


                Uri selectedUri = Uri.fromFile(file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Log.d("File filename", file.toString());
                Log.d("File type", fileType);
                // The checks are substring tests taken in order, so "docx" is caught by the "doc"
                // test and "pptx" by the "ppt" test. A type that matches nothing leaves the intent
                // with no data and no type.
                if (fileType.contains("jpg") || fileType.contains("jpeg") || fileType.contains("png")) {
                    intent.setDataAndType(selectedUri, "image/jpeg");

                } else if (fileType.contains("doc") || fileType.contains("docx")) {
                    intent.setDataAndType(selectedUri, "application/msword");
                } else if (fileType.contains("xlsx") || fileType.contains("xls")) {
                    intent.setDataAndType(selectedUri, "application/vnd.ms-excel");
                } else if (fileType.contains("pdf")) {
                    intent.setDataAndType(selectedUri, "application/pdf");
                } else if (fileType.contains("txt")) {
                    intent.setDataAndType(selectedUri, "text/plain");
                } else if (fileType.contains("ppt") || fileType.contains("pptx")) {
                    intent.setDataAndType(selectedUri, "application/vnd.ms-powerpoint");
                } else if (fileType.contains("gif")) {
                    intent.setDataAndType(selectedUri, "image/gif");
                }
                try {
                    // FLAG_ACTIVITY_NEW_TASK is added before launching. Any exception from the
                    // launch, such as no app handling the type, ends in the toast.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(activity, "No application found to open this file.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        public class DownloadAttachmentTask extends AsyncTask<String, String, String> {

            AttachmentData attachment;// the item itself, as a search may move or drop its position

            /**
             * Becomes true only when the copy loop reaches end of stream without throwing.
             */
            boolean completed;
            /**
             * Stays 0 after any exception, and handleResult treats every value other than 200 as a
             * failure.
             */
            int responseCode = 0;
            /**
             * Remains null if the download fails before the name is worked out from the URL.
             */
            String fileName;

            public DownloadAttachmentTask(int position) {
                this.attachment = attachments.get(position);
            }

            @Override
            protected String doInBackground(String... params) {
                URLConnection connection = null;
                InputStream input = null;
                OutputStream output = null;
                try {
                    // The item's relative URL is appended to a fixed base address and port.
                    URL url = new URL("https://api.example:1344" + attachment.getUrl());

                    connection = url.openConnection();

                    connection.connect();
                    int fileLength = connection.getContentLength();//return file size
                    // download the file
                    input = new BufferedInputStream(url.openStream());//opens connection
                    String appFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                            activity.getResources().getString(R.string.app_name);//gets path
                    // For a path ending in /admin/abc.jpeg, the file is saved as abc.jpeg inside
                    // the app folder.
                    fileName = url.getFile().substring(url.getFile().lastIndexOf('/') + 1);//file name from the URL path
                    output = new FileOutputStream(appFolderPath + "/" + fileName);//saves it in appfolderpath
                    int data;
                    byte dataBytes[] = new byte[1024];
                    long total = 0;//bytes downloaded so far
                    while ((data = input.read(dataBytes)) != -1) {//loading till files get finished
                        total += data;
                        // Each chunk is written after its percentage is published. For example,
                        // with fileLength 2048 and two full 1024-byte reads, the values are
                        // 1024*100/2048 = 50, then 100. read may return fewer than 1024 bytes, so
                        // total counts the actual bytes.
                        publishProgress("" + (int) ((total * 100) / fileLength));//call public progress
                        output.write(dataBytes, 0, data);
                    }
                    completed = true;//download finished

                    output.flush();
                    output.close();
                    input.close();
                    // The status code is read only after the whole body has been copied, and the
                    // cast assumes the URL opened an HTTP or HTTPS connection.
                    responseCode = ((HttpURLConnection) connection).getResponseCode();//returns the HTTP status code from the response message

                } catch (Exception e) {
                    e.printStackTrace();//prints stack trace in error logcat
                    responseCode = 0;//if error found


                } finally {
                    // Whichever streams were opened get closed even when the copy failed part way,
                    // and the HTTP connection is then disconnected.
                    try {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (connection != null) ((HttpURLConnection) connection).disconnect();
                }
                // The return value carries nothing; handleResult decides only from responseCode,
                // completed and fileName.
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                //values[]{progress}
                updateProgress(values);

            }

            @Override
            protected void onPostExecute(String result) {

                handleResult(result);
            }

            protected void updateProgress(String... values) {

                // Runs on the main thread through onProgressUpdate. The percentage is stored in
                // the item and not in a holder, so the full refresh lets bind show it on whichever
                // row now displays this item.
                attachment.setProgress(Integer.parseInt(values[0]));//setting values into the item.
                notifyDataSetChanged();

            }

            protected void handleResult(String result) {


                // A 200 with a finished copy marks the item downloaded in memory and in the
                // database. A 200 without a finished copy deletes any partial file and resets the
                // item to 0.
                if (responseCode == 200) {

                    if (completed) {
                        attachment.setDownloadStatus(1);
                        commonTables.updateAttachmentDownloaded(attachment.getId(), 1);
                    } else {

                        //get file and delete it
                        try {
                            // When no file name was worked out, nothing is deleted and the item's
                            // status is left at 2.
                            if (fileName == null) {
                                Log.d("DownloadAttachmentTask", "NUll");
                            } else {
                                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                                        activity.getResources().getString(R.string.app_name) + "/", fileName);
                                if (file.exists()) {
                                    file.delete();
                                }

                                attachment.setDownloadStatus(0);
                                commonTables.updateAttachmentDownloaded(attachment.getId(), 0);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }

                    notifyDataSetChanged();
                } else {
                    // On failure the item is reset to 0 in memory and in the database so the
                    // download icon returns. No file is deleted on this path.
                    Toast.makeText(activity, "Unable to download file.", Toast.LENGTH_SHORT).show();
                    attachment.setDownloadStatus(0);
                    commonTables.updateAttachmentDownloaded(attachment.getId(), 0);

                    notifyDataSetChanged();
                }

            }
        }
    }


    /**
     * Rebuilds the displayed list from allAttachments: null restores everything, and any other
     * text keeps items whose name contains it, ignoring case in the default locale. For example,
     * "rep" keeps "Annual Report.pdf". An item whose name check throws, such as one with a null
     * name, is logged and left out.
     */
    public void filter(String text) {

        attachments.clear();
        if (text == null) {
            attachments.addAll(allAttachments);
        } else {


            text = text.toLowerCase(Locale.getDefault());
            for (int i = 0; i < allAttachments.size(); i++) {
                try {
                    if (allAttachments.get(i).getName().toLowerCase(Locale.getDefault()).contains(text)) {
                        attachments.add(allAttachments.get(i));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        // Switches the screen's static recycler view and no-result text, so an empty result hides
        // the list and shows the message.
        if (attachments.size() == 0) {
            DashBoardAttachment.recyclerView.setVisibility(View.GONE);
            DashBoardAttachment.noResultText.setVisibility(View.VISIBLE);
        } else {
            DashBoardAttachment.recyclerView.setVisibility(View.VISIBLE);
            DashBoardAttachment.noResultText.setVisibility(View.GONE);
        }


        notifyDataSetChanged();
    }

}
