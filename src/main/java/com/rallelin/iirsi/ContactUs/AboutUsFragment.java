package com.rallelin.iirsi.ContactUs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rallelin.asicon2016.R;

public class AboutUsFragment extends Fragment {
    @BindView(R.id.linAbout1)
    LinearLayout linAbout1;
    @BindView(R.id.linAbout2)
    LinearLayout linAbout2;
    @BindView(R.id.linAbout3)
    LinearLayout linAbout3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.PollsTheme));
        View view = inflater.inflate(R.layout.about_us_fragment, container, false);
        ButterKnife.bind(this, view);
        return view;
    }
}
