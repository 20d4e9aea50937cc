package com.galnero.shot.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.galnero.shot.R;
import com.galnero.shot.module_friends.WuFriendsFragment;
import com.galnero.shot.module_requests.NewRequestsFragment;
import com.galnero.shot.module_requests.RequestsFragment;

/**
 * The main screen: the Friends, Requests and Connections tabs.
 */
public class NewDashboard extends ParentActivity {

    /**
     * The running dashboard; the fragments read settings through it.
     */
    public static Context context;

    static final String[] TITLES = {"Friends", "Requests", "Connections"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_new_dashboard);
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return WuFriendsFragment.newInstance(NewDashboard.this);
                    case 1:
                        return RequestsFragment.newInstance(NewDashboard.this);
                    default:
                        return NewRequestsFragment.newInstance(NewDashboard.this);
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
    }

    /**
     * The fragments ask for permissions through ActivityCompat with this activity, so the result
     * comes here; each of them gets it. A request made while another is open comes back at once
     * with no results; the open one's answer follows, so only an answer is handed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            return;
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
