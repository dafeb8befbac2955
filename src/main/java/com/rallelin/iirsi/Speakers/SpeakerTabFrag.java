package com.rallelin.iirsi.Speakers;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.SpeakerListTask;
import com.rallelin.iirsi.db.CommonTables;

import java.sql.SQLException;

/**
 * Two speaker tabs: native speakers at position 0 and the others at position 1. With no speaker
 * stored yet, the list is reloaded from the server first and the tabs follow.
 */
public class SpeakerTabFrag extends Fragment {
    public ViewPager viewPager;
    TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.speaker_tab, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.tabevent_viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabevent_tabs);

        CommonTables tables = new CommonTables(getActivity());
        try {
            tables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Cursor speakers = tables.querySpeakers();
        int count = speakers.getCount();
        speakers.close();
        tables.close();

        if (count > 0)
            setupTabs();
        else
            new SpeakerListTask(getActivity(), this).execute();

        return view;
    }

    /**
     * Pages are made for the speakers stored at this moment, so this runs once they are in the
     * speaker table.
     */
    public void setupTabs() {
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }

    static class ViewPagerAdapter extends FragmentPagerAdapter {
        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        // The isNative argument is the speakerisNative value, where 0 means native.
        @Override
        public Fragment getItem(int position) {
            Bundle b = new Bundle();
            b.putInt("isNative", position);
            SpeakerFragment fragment = new SpeakerFragment();
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "National";
            } else {
                return "International";
            }
        }
    }
}
