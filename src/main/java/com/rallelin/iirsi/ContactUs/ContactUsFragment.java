/*
 * Shows a contact form that posts the user's query as JSON, with the stored user and conference
 * ids, to a remote endpoint on a background task. onCreateView inflates a themed layout, binds the
 * input and button, and wires the button and an image, where the image opens a store listing. A
 * tap sends only when the network is connected and the field is not empty. The field is cleared
 * and thanks are shown at once, before the result is known. If the post does not return status
 * 200, the task puts the query back into the field and shows an error toast.
 */
package com.rallelin.iirsi.ContactUs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONStringer;

public class ContactUsFragment extends Fragment {
    EditText queryInput;
    Button askButton;

    private void openPlayStore() {
        try {
            // The market scheme needs an installed app to handle it; when none exists, the same
            // listing opens as a web page instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.conference")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.conference")));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.itemNotification).setVisible(true);
        menu.findItem(R.id.itemSearch).setVisible(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a copy of the inflater wrapped in PollsTheme themes only this layout,
        // leaving the activity's theme unchanged.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.PollsTheme));
        View view = inflater.inflate(R.layout.contact_us_fragment, container, false);

        // Without this call onCreateOptionsMenu is not invoked for this fragment, so the item
        // visibility changes above would never run.
        setHasOptionsMenu(true);
        // Must run before the listener is set, because askButton is null until it is bound here.
        bindViews(view);

        askButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When offline, the tap does nothing and shows no message.
                if (AppConstant.isNetworkConnected(getActivity())) {
                    if (queryInput.getText().toString().length() == 0) {
                        AppConstant.showLongToast(getActivity(), "Please fill details");
                    } else {
                        // The query is captured before the field is cleared below
                        new ContactUsTask(queryInput.getText().toString()).execute();
                        queryInput.setText("");
                        AppConstant.showLongToast(getActivity(), "Thank you for Contacting Us!");
                    }
                }
            }
        });

        ImageView imgSc = (ImageView) view.findViewById(R.id.imgSc);
        imgSc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStore();
            }
        });

        return view;
    }

    private void bindViews(View view) {
        queryInput = (EditText) view.findViewById(R.id.edtxtContactUsQuery);
        askButton = (Button) view.findViewById(R.id.btnContactUsAskForAssistence);
        queryInput.requestFocus();
    }

    private class ContactUsTask extends AsyncTask<Void, Void, Void> {
        private final String query;
        // Taken at the tap, so that the send still runs when the screen is left meanwhile
        private final Context context = getActivity().getApplicationContext();
        /**
         * Written on the worker thread by sendQuery and read in onPostExecute; it stays false
         * unless the post returns status 200.
         */
        private boolean sent;

        ContactUsTask(String query) {
            this.query = query;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return sendQuery(params);
        }

        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground, so the field and toast can be updated
            // here.
            if (!sent) {
                // The query did not reach the server: it goes back into the field to be sent again
                queryInput.setText(query);
                AppConstant.showLongToast(context, "Unable to connect server.\nPlease try again.");
            }
        }

        protected Void sendQuery(Void... params) {
            String url = null;
            JSONParser parser = new JSONParser(context);

            url = "https://api.contact-service.example:1344/contact-us";


            try {
                // The first element of post's result is compared with "200", so for example "500"
                // sets sent to false, while a thrown exception skips the assignment and leaves it
                // false.
                sent = parser.post(url, new JSONStringer().object()
                        .key("user_id").value(UserDataPreferences.getUserId(context))
                        .key("conference_id").value(UserDataPreferences.getConferenceId(context))
                        .key("query").value(query)
                        .endObject()
                        .toString())[0].equals("200");
            } catch (JSONException | Resources.NotFoundException | IOException | NullPointerException e) {
                // Failures, including a null first element that makes equals throw, are only
                // logged; the outcome reaches onPostExecute through sent alone.
                e.printStackTrace();
            }

            return null;
        }
    }
}
