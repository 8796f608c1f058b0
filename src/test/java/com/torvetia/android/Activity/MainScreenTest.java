/*
 * Drives the app's first screens in Robolectric through a Host that launches activities and
 * follows the intents they start. A fresh launch goes to the welcome screen and then to sign-up,
 * which validates and stores the profile. The main screen's drawer then shows that profile and
 * starts its outside intents. Before each test the tutorial flag is set and service starts are
 * delivered, and after each test the host is stopped. signedIn stores a name and about-me before
 * launching, which sends the launcher to MainActivity instead of the welcome screen.
 */
package com.torvetia.android.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.torvetia.android.Host;
import com.torvetia.android.Onboarding.OnboardActivity;
import com.torvetia.android.R;
import com.torvetia.android.Util.MediaUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Host.
     */
    private final Host host = new Host();

    @Before
    public void start() {
        // Marks the tutorial as seen so no tutorial dialog opens over the main screen; SearchTest
        // shows that the dialog appears when this flag is false.
        host.pref().setBoolean("TUTORIAL_DIALOG_VIEWED_KEY", true);
        host.deliverServiceStarts();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private MainActivity signedIn() throws Exception {
        host.pref().setString("USER_NAME_KEY", "Alice");
        host.pref().setString("USER_ABOUT_ME_KEY", "Likes hiking");
        // The preferences must be written before the launch, since the launcher reads them when it
        // starts.
        return (MainActivity) host.follow(host.launchLauncher());
    }

    @Test
    public void freshStartShowsTheWelcomeAndAStoredNameSkipsIt() throws Exception {
        // No name is stored yet, so the launcher leads to the welcome screen.
        Activity first = host.follow(host.launchLauncher());
        assertTrue(first instanceof OnboardActivity);
        assertTrue(Host.visibleTexts(first.getWindow().getDecorView()).contains(first.getString(R.string.onboard_message)));
        first.findViewById(R.id.onboard_start_button).performClick();
        assertTrue(host.follow(first) instanceof SignUpActivity);

        assertTrue(signedIn() instanceof MainActivity);
    }

    @Test
    public void signUpRefusesABlankNameThenStoresTheProfileAndOpensTheMainScreen() throws Exception {
        Activity signUp = host.launch(new Intent(host.app, SignUpActivity.class));
        EditText name = (EditText) signUp.findViewById(R.id.sign_up_name);
        // A name made only of whitespace counts as blank.
        name.setText("   ");
        signUp.findViewById(R.id.sign_up_button).performClick();
        assertEquals(signUp.getString(R.string.sign_up_name_error), name.getError());
        assertNull(host.pref().getString("USER_NAME_KEY"));
        // follow returns the same activity, meaning the refused click started nothing new.
        assertEquals(signUp, host.follow(signUp));

        // Surrounding spaces are trimmed before storing, so " Alice " is saved as "Alice".
        name.setText(" Alice ");
        ((EditText) signUp.findViewById(R.id.sign_up_about_me)).setText("Likes hiking");
        signUp.findViewById(R.id.sign_up_button).performClick();
        assertEquals("Alice", host.pref().getString("USER_NAME_KEY"));
        assertEquals("Likes hiking", host.pref().getString("USER_ABOUT_ME_KEY"));
        assertTrue(signUp.isFinishing());
        assertTrue(host.follow(signUp) instanceof MainActivity);
    }

    @Test
    public void drawerHeaderShowsTheStoredProfile() throws Exception {
        View header = ((NavigationView) signedIn().findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Alice", ((TextView) header.findViewById(R.id.navHeaderTitle)).getText().toString());
        assertEquals("Likes hiking", ((TextView) header.findViewById(R.id.navHeaderSubtitle)).getText().toString());
        // No photo has been taken yet, so the header shows a generated text drawable.
        assertTrue(((ImageView) header.findViewById(R.id.navHeaderImage)).getDrawable() instanceof TextDrawable);
    }

    @Test
    public void drawerItemsStartTheirIntents() throws Exception {
        MainActivity main = signedIn();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        String storePage = "https://play.google.com/store/apps/details?id=" + main.getPackageName();

        // getNextStartedActivity takes started intents one at a time in order, so each check reads
        // the intent of the menu item just performed.
        drawer.getMenu().performIdentifierAction(R.id.nav_manage, 0);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());

        drawer.getMenu().performIdentifierAction(R.id.nav_share, 0);
        // The started intent is a chooser that carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(storePage));

        drawer.getMenu().performIdentifierAction(R.id.nav_send, 0);
        Intent mail = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals(main.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        drawer.getMenu().performIdentifierAction(R.id.nav_store, 0);
        assertEquals(Uri.parse(storePage), shadowOf(host.app).getNextStartedActivity().getData());
    }

    @Test
    public void profilePhotoFromTheCameraShowsInTheHeader() throws Exception {
        MainActivity main = signedIn();
        final ImageView photo = (ImageView) ((NavigationView) main.findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.navHeaderImage);
        photo.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // Computes the uri expected for profile_photo.jpg; the next assertions require the camera
        // intent's EXTRA_OUTPUT to equal it.
        Uri output = MediaUtil.onActivityResultForCamera("profile_photo.jpg", main);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(output, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(10, camera.requestCode);

        // Writes a 40 by 40 PNG to the output path, where the camera would have saved its picture.
        FileOutputStream out = new FileOutputStream(output.getPath());
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The result data is null, because the photo is read from the output path rather than from
        // the result intent.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The header image is set asynchronously. until can return without the condition holding,
        // which is why the next line asserts it.
        Host.until(() -> photo.getDrawable() instanceof BitmapDrawable);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
    }
}
