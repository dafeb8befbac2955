/*
 * Hosts the quiz screen: two tabs of child fragments for pending and answered questions in a
 * ViewPager, plus a score summary below them. onCreateView binds the views, which also builds the
 * pager adapter, and only then calls setupTabs, which needs that adapter. While the fragment is
 * resumed, a receiver for the "syncBroadcast" action rebuilds the fragment so both tabs reload,
 * and each resume recomputes the score line.
 */
package com.rallelin.iirsi.QuetionAnswer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.ConferenceApplication;
import com.rallelin.iirsi.db.CommonTables;

import java.sql.SQLException;

public class QAFrag extends Fragment  {
    Tracker tracker;
    private RelativeLayout bottomLayout;
      public ViewPager viewPager;
      public QAFrag.ViewPagerAdapter pagerAdapter;
      TabLayout tabLayout;
    private TextView totalScoreView;

    // broadcast rec
    private BroadcastReceiver syncReceiver;
    /**
     * Unregistering here pairs with registering in onResume; a new receiver is created on each
     * resume, so the one removed is the one last registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(syncReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();
        // High priority lets this receiver run before lower-priority receivers when the broadcast
        // is delivered in order.
        IntentFilter filter = new IntentFilter("syncBroadcast");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // create the receiver
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshFragment();
            }
        };
        // register it
        getActivity().registerReceiver(syncReceiver, filter);
        updateTotalScore();

    }






    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qa_frag, container, false);
        bindViews(view);
        ConferenceApplication application = (ConferenceApplication) getActivity()
                .getApplication();
        tracker = application.getTracker();
        tracker.setScreenName("Quiz & Polls");
        setupTabs();



        return view;
    }

    private void bindViews(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.tabevent_viewpager);

        tabLayout = (TabLayout) view.findViewById(R.id.tabevent_tabs);
        totalScoreView = (TextView) view.findViewById(R.id.txtTotalScore);
        pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

         bottomLayout =(RelativeLayout) view.findViewById(R.id.relativelayoutBottom);
    }

    /**
     * When the database reports submitted answers, the score text comes from buildScoreSummary;
     * otherwise the bottom layout is hidden. A failure to open the database is only printed.
     */
    private void updateTotalScore()
    {
        CommonTables tables = new CommonTables(getActivity());
        try {
            tables.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (tables.hasSubmittedAnswers()) {
            totalScoreView.setText(tables.buildScoreSummary());
        } else {
            bottomLayout.setVisibility(View.GONE);
        }

        tables.close();
    }

    // refresh fragmens on sync
    public void refreshFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.detach(this).attach(this).commit();
    }


    /**
     * Position 0 gives the pending-questions fragment and any other position gives the answered
     * list. getCount returns 2, so only positions 0 and 1 are requested, titled "Yet To Be
     * Answered" and "Answered".
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
      public ViewPagerAdapter(FragmentManager manager) {
          super(manager);
      }
      @Override
      public Fragment getItem(int position) {
          if (position==0){
                  return new QuestionAnswerFragment();

          }
          else {
              return new QAAnsweredFrag();
          }

      }
      @Override
      public int getCount() {
          return 2;
      }
      @Override
      public CharSequence getPageTitle(int position) {
          if (position == 0) {
              return "Yet To Be Answered";
          } else if (position==1) {
              return "Answered";

          }
          else {
              return "Answered";
          }


      }
  }
    public void setupTabs() {
        viewPager.setVisibility(View.VISIBLE);
        // With only two pages, a limit of 2 keeps both child fragments alive while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);

        // Tapping a tab moves the pager to that tab's position.
        tabLayout
                .setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        viewPager.setCurrentItem(tab.getPosition());

                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });

    }


}
