/*
 * Builds the main screen: it injects the preferences, ties the drawer to the toolbar, hands the
 * drawer's menu and header to a NavBarHandler, and fills a three-page ViewPager whose tabs take
 * their titles from PAGE_TITLES. The handler stays in a field because onActivityResult later asks
 * it to refresh the header's photo when a camera capture comes back.
 */
package com.torvetia.android.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.torvetia.android.Application.OfflineApplication;
import com.torvetia.android.Frament.ChatSessionFragment;
import com.torvetia.android.Frament.SearchFragment;
import com.torvetia.android.Frament.SearchNearbyFragment;
import com.torvetia.android.NavBar.NavBarHandler;
import com.torvetia.android.R;
import com.torvetia.android.Store.OfflineSharedPref;

import javax.inject.Inject;

/**
 * The main screen: the Nearby, People and Chats pages under tabs, and the drawer with the user's
 * profile and the app's actions.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Order matters here: index 0 is Nearby, 1 is People and 2 is Chats, matching getItem, and the
     * array's length is the page count.
     */
    private static final int[] PAGE_TITLES = {R.string.tab_nearby, R.string.tab_people, R.string.tab_chats};

    @Inject
    OfflineSharedPref pref;
    private NavBarHandler navBarHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((OfflineApplication) getApplication()).getAppComponent().inject(this);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState draws the drawer icon in the toolbar to match whether the drawer is open or
        // closed.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // pref is already set by the injection at the start of onCreate; the handler both answers
        // menu taps and fills the header with the stored user.
        navBarHandler = new NavBarHandler(this, pref);
        navigationView.setNavigationItemSelectedListener(navBarHandler);
        navBarHandler.setupUserInfoOnNavHeader(navigationView);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Called only when a page is first needed; every position above 1 gives the Chats
                // page, so a fourth title added without a new branch would show a second Chats
                // page.
                if (position == 0) {
                    return new SearchNearbyFragment();
                }
                return position == 1 ? new SearchFragment() : new ChatSessionFragment();
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(PAGE_TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10 is the profile photo that a tap on the drawer's picture asked the camera for.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            // Only a completed capture reaches this call; a cancelled one leaves the header's
            // photo as it was.
            navBarHandler.updateProfileImageView();
        }
    }
}
