/*
 * Drives the navigation drawer of MainActivity. Menu selections launch intents through IntentUtil
 * and then close the drawer. The header shows the stored user name, a letter avatar, the about-me
 * text and, when a photo file exists, the profile photo. setupUserInfoOnNavHeader fills
 * navHeaderImageView, which updateProfileImageView then draws into. Tapping that image launches
 * the camera with the file name profile_photo.jpg, the same name updateProfileImageView and
 * EchoBase.sendProfilePhoto resolve through MediaUtil.
 */
package com.torvetia.android.NavBar;

import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvetia.android.Activity.MainActivity;
import com.torvetia.android.R;
import com.torvetia.android.Store.OfflineSharedPref;
import com.torvetia.android.Util.CircularImageView;
import com.torvetia.android.Util.IntentUtil;
import com.torvetia.android.Util.MediaUtil;
import com.torvetia.android.View.CircleTransformation;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

public class NavBarHandler implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "NavBarHandler";
    private final OfflineSharedPref pref;
    private ImageView navHeaderImageView;
    private View headerLayout;
    private AppCompatActivity activity;

    public NavBarHandler(MainActivity activity, OfflineSharedPref pref) {
        this.activity = activity;
        this.pref = pref;
    }

    /**
     * An unknown item id starts no intent but still closes the drawer, and returning true marks
     * the item as handled so the view shows it as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.nav_manage) {
            IntentUtil.openWifiSettings(activity);
        } else if (id == R.id.nav_share) {
            IntentUtil.sharePlaystoreUrl(activity);
        } else if (id == R.id.nav_send) {
            IntentUtil.contactUs(activity);
        } else if (id == R.id.nav_store) {
            IntentUtil.rateApp(activity);
        }

        // Looked up in the activity's layout on each selection, so R.id.drawer_layout must exist
        // in the layout MainActivity shows.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    public void setupUserInfoOnNavHeader(NavigationView navigationView) {
        // Index 0 is the first header view, and the header ids below are looked up inside it, not
        // in the activity.
        headerLayout = navigationView.getHeaderView(0);
        navHeaderImageView = (ImageView) headerLayout.findViewById(R.id.navHeaderImage);
        TextView userInfoView = (TextView) headerLayout.findViewById(R.id.navHeaderTitle);
        TextView userInfoExtra = (TextView) headerLayout.findViewById(R.id.navHeaderSubtitle);

        String name = pref.getString("USER_NAME_KEY");
        String aboutMe = pref.getString("USER_ABOUT_ME_KEY");


        // set initial
        if (name != null) {
            // The first character becomes the avatar, e.g. "Ana" draws "A", so the stored name
            // must be non-empty here; a null name leaves title and image at their layout defaults.
            navHeaderImageView.setImageDrawable(
                    CircularImageView.getDrawable(name.substring(0,1)));
            userInfoView.setText(name);
        }

        // Runs after the letter avatar is set, so an existing photo file replaces the letter, and
        // with no file the letter stays.
        updateProfileImageView();

        if (aboutMe != null) {
            userInfoExtra.setText(aboutMe);
        }

        // set listener
        navHeaderImageView.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View view) {
                                                      // The file name matches the one
                                                      // updateProfileImageView checks, so that method
                                                      // shows whatever photo ends up under this name.
                                                      MediaUtil.onLaunchCamera(activity,
                                                              "profile_photo.jpg",
                                                              10);
                                                  }
                                              }
        );
    }


    public void updateProfileImageView() {
        // Only the path of this URI is used, to test on disk whether a photo has been taken yet;
        // with no file the view keeps what it shows.
        Uri capturedImageURI = MediaUtil.onActivityResultForCamera("profile_photo.jpg", activity);

        File file = new File(capturedImageURI.getPath());

        if (file.exists()) {
            // NO_CACHE skips Picasso's memory cache so a retaken photo at the same path is read
            // again instead of an earlier bitmap; the image is scaled to fit within 720 by 720 and
            // cut to a circle.
            Picasso.with(activity)
                    .load(capturedImageURI)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .resize(720, 720)
                    .centerInside()
                    .transform(new CircleTransformation())
                    .into(navHeaderImageView);

        }
    }

}
