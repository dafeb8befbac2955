/*
 * Shows a poster plus either a website button or entertainment text, chosen by the "type"
 * argument. The comma-separated "url" argument is split when the view is created, and the button
 * opens its first entry.
 */
package com.rallelin.iirsi.loginandupdate;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.AppConstant;

public class OtherRegFrag extends Fragment implements View.OnClickListener {

    TextView
            topText,
            centerText,
            lastText,
            visitButton;
    ImageView posterImage;
    String[] urls;
    private LinearLayout entertainmentContainer;

    public OtherRegFrag() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The PollsTheme wrapper applies that theme only to the views inflated for this fragment.
        Context context = new ContextThemeWrapper(getActivity(), R.style.PollsTheme);
        LayoutInflater localInflater = inflater.cloneInContext(context);
        View view = localInflater.inflate(R.layout.other_reg_frag, container, false);
        // The "url" argument is required; for example "a,b" splits into ["a","b"], and only "a" is
        // ever opened.
        urls = getArguments().getString("url").split(",");
        visitButton = (TextView) view.findViewById(R.id.btnClickHere);
        topText = (TextView) view.findViewById(R.id.txtTop);
        centerText = (TextView) view.findViewById(R.id.txtCenter);
        lastText = (TextView) view.findViewById(R.id.txtLast);
        entertainmentContainer = (LinearLayout) view.findViewById(R.id.entertainmentLayout);
        posterImage = (ImageView) view.findViewById(R.id.imgPoster);
        // Types 1 to 5 map to poster indexes 0 to 4; any other value, including the default 1 when
        // the key is absent, follows these branches too, and values outside 1 to 5 leave the
        // layout's own image.
        int type = getArguments().getInt("type", 1);
        if (type == 1) {
            setPoster(0);
        } else if (type == 2) {
            setPoster(1);
        } else if (type == 3) {
            setPoster(2);
        } else if (type == 4) {
            setPoster(3);
        }else if (type == 5) {
            setPoster(4);
        }

        // Type 5 hides the button, so onClick can never fire for it.
        if (type == 5) {
            // Entertainment type shows its text layout instead of the website button
            entertainmentContainer.setVisibility(View.VISIBLE);
            visitButton.setVisibility(View.GONE);

            topText.setText(Html.fromHtml(getString(R.string.entertainment_top)));
            centerText.setText(Html.fromHtml(getString(R.string.entertainment_center)));
            lastText.setText(Html.fromHtml(getString(R.string.entertainment_last)));
        } else {
            visitButton.setText(Html.fromHtml(getString(R.string.visitWebsite)));
            visitButton.setOnClickListener(this);
            visitButton.setVisibility(View.VISIBLE);
            entertainmentContainer.setVisibility(View.GONE);
        }
        setHasOptionsMenu(false);
        return view;
    }

    /*
    * Setting current POSTER
    * */
    private void setPoster(int index) {
        // All five entries are the same drawable, so every valid index shows the same image.
        int[] posters = {
                R.drawable.agenda, R.drawable.agenda, R.drawable.agenda, R.drawable.agenda, R.drawable.agenda
        };

        posterImage.setImageResource(posters[index]);
    }

    @Override
    public void onClick(View v) {
        // Opens only the first URL from the split list.
        if (v.getId() == R.id.btnClickHere) {
            AppConstant.openUrl(getActivity(), urls[0]);
        }
    }
}
