/*
 * Drives the settings screen of the app's main activity through the AppTest helpers and checks
 * what each row shows or starts, with backend replies coming from Backend. The private settings
 * helper logs in the given user id, starts the app and opens the settings tab. An empty id leaves
 * the user logged out, and a test that calls it twice rebuilds the screen for a second user.
 * Started activities are read from Robolectric's shadow application. peek looks at the next one
 * without taking it, and assertStarted waits for one, since some screens open only after a network
 * reply.
 */
package app.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Checkable;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatDelegate;

import com.doratv.video.R;
import com.doratv.video.activity.AVStatus;
import com.doratv.video.activity.AboutUs;
import com.doratv.video.activity.AccountVerification;
import com.doratv.video.activity.ContactUs;
import com.doratv.video.activity.DeleteAccount;
import com.doratv.video.activity.EarnPoint;
import com.doratv.video.activity.Faq;
import com.doratv.video.activity.Language;
import com.doratv.video.activity.MainActivity;
import com.doratv.video.activity.PrivacyPolice;
import com.doratv.video.activity.SplashScreen;
import com.doratv.video.util.ApiConstants;
import com.doratv.video.util.AppSession;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {

    private static final String STORE = "play.google.com/store/apps/details?id=com.doratv.video";

    private void settings(String userId) {
        login(userId);
        start();
        click(R.id.setting_main);
    }

    /**
     * Polls until an activity start is queued, then checks its class through started(), so it also
     * works for screens that open only after a backend reply.
     */
    private void assertStarted(Class<?> screen) throws InterruptedException {
        waitFor(() -> peek() != null);
        assertEquals(screen.getName(), started().getComponent().getClassName());
    }

    @Test
    public void showsThemeAccountRowsAndCacheSize() throws Exception {
        // 1572864 bytes is 1.5 × 1048576, which the size row is expected to show as "Size 1.5 MB".
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "a"))) {
            out.write(new byte[1572864]);
        }
        settings("1");
        assertEquals(string(R.string.system_default), text(R.id.textView_themType_setting));
        assertEquals("Size 1.5 MB", text(R.id.textView_size_setting));
        assertEquals(View.VISIBLE, view(R.id.textView_verification_setting).getVisibility());
        // With user "1" the verification row is visible; rebuilding the screen here with no user
        // must hide the delete account row.
        settings("");
        assertEquals(View.GONE, view(R.id.textView_deleteAccount_setting).getVisibility());
    }

    @Test
    public void clearsTheCache() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
        new File(cache, "a").createNewFile();
        settings("");
        click(R.id.imageView_clear_setting);
        // cache.list() would be null if the directory itself were removed, so this also fails in
        // that case.
        assertEquals(0, cache.list().length);
        assertEquals(string(R.string.locally_cached_data), toast());
        assertEquals("Size 0.0 MB", text(R.id.textView_size_setting));
    }

    @Test
    public void notificationSwitchCallsThePushServiceAndIsStored() {
        settings("");
        assertTrue(((Checkable) view(R.id.switch_setting)).isChecked());
        click(R.id.switch_setting);
        // subscribed is a Boolean that stays null until setSubscription runs, so this unboxing
        // would throw if the tap never reached the push SDK.
        assertFalse(OneSignal.subscribed);
        AppSession session = new AppSession(activity);
        // The default of true makes a missing key fail the assertion, so the value must have been
        // written as false.
        assertFalse(session.sharedPreferences.getBoolean(session.notificationKey, true));
    }

    @Test
    public void chosenThemeIsStoredAndAppliedOnRestart() {
        settings("");
        click(R.id.rel_them_setting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButton_system_them)).isChecked());
        dialog.findViewById(R.id.radioButton_dark_them).performClick();
        dialog.findViewById(R.id.textView_cancel_them).performClick();
        // Cancel after picking dark must not restart anything.
        assertEquals(null, started());
        click(R.id.rel_them_setting);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radioButton_dark_them).performClick();
        // OK after picking dark is expected to start an activity; its intent is fed to a new
        // SplashScreen, which must apply night mode before MainActivity is rebuilt from the
        // splash's next intent.
        dialog.findViewById(R.id.textView_ok_them).performClick();
        try {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, started()).setup().get();
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            activity = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
            click(R.id.setting_main);
            assertEquals(string(R.string.dark), text(R.id.textView_themType_setting));
            assertTrue(new AppSession(activity).isDarkMode());
        } finally {
            // The default night mode is static in AppCompatDelegate, so it is reset here or later
            // tests would run in dark mode.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    @Test
    public void sharesTheStoreLink() {
        settings("");
        click(R.id.textView_shareApp_setting);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The text must hold the recommendation string and end with the store path, whatever
        // scheme comes before it.
        assertTrue(text.contains(string(R.string.Let_me_recommend_you_this_application)) && text.endsWith(STORE));
    }

    @Test
    public void ratesInTheStoreAppOrElseOnTheWeb() {
        settings("");
        click(R.id.textView_rateApp_setting);
        assertEquals("market://details?id=com.doratv.video", started().getDataString());
        Uri web = Uri.parse("http://" + STORE);
        // With activity checks on, starting an intent that no registered activity resolves throws
        // ActivityNotFoundException; only the http store URL is registered, so the market attempt
        // fails and the second tap must fall back to the web link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
        click(R.id.textView_rateApp_setting);
        assertEquals(web, started().getData());
    }

    @Test
    public void moreAppsOpensTheLink() {
        settings("");
        click(R.id.textView_moreApp_setting);
        assertEquals(string(R.string.play_more_app), started().getDataString());
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        settings("");
        int[] entries = {R.id.textView_aboutUs_setting, R.id.textView_privacy_policy_setting, R.id.textView_contactUs_setting,
                R.id.textView_faq_setting, R.id.textView_point_setting};
        Class<?>[] screens = {AboutUs.class, PrivacyPolice.class, ContactUs.class, Faq.class, EarnPoint.class};
        // entries and screens are paired by index, and each click's intent is taken by
        // assertStarted before the next click.
        for (int i = 0; i < entries.length; i++) {
            click(entries[i]);
            assertStarted(screens[i]);
        }
        click(R.id.textView_language_setting);
        // peek reads the extra without taking the intent, so assertStarted can still check the
        // same start.
        assertEquals("setting", peek().getStringExtra("type"));
        assertStarted(Language.class);
    }

    @Test
    public void deleteAccountNeedsALogin() throws Exception {
        settings("");
        click(R.id.textView_deleteAccount_setting);
        assertEquals(string(R.string.you_have_not_login), toast());
        settings("1");
        click(R.id.textView_deleteAccount_setting);
        assertStarted(DeleteAccount.class);
    }

    @Test
    public void verificationOpensTheScreenOfTheProfileStatus() throws Exception {
        settings("1");
        click(R.id.textView_verification_setting);
        waitFor(() -> peek() != null);
        // The name extra comes from the profile_status reply, which Backend fills from the user's
        // name field.
        assertEquals("Asha Rao", peek().getStringExtra("name"));
        assertStarted(AccountVerification.class);
        settings("2");
        click(R.id.textView_verification_setting);
        // Which screen opens depends on Backend's profile_status reply, whose success is "1" only
        // when the user's data has a status.
        assertStarted(AVStatus.class);
    }

    @Test
    public void verificationShowsTheRepliesThatOpenNoScreen() throws Exception {
        settings("");
        click(R.id.textView_verification_setting);
        assertEquals(string(R.string.you_have_not_login), toast());
        // Each pair is a user id and the toast expected for it; "User not found" is Backend's
        // reply for an id missing from its users. waitFor polls because the reply arrives over
        // HTTP.
        for (String[] user : new String[][]{{"4", string(R.string.wrong)}, {"9", "User not found"}}) {
            settings(user[0]);
            click(R.id.textView_verification_setting);
            waitFor(() -> user[1].equals(toast()));
        }
        settings("3");
        click(R.id.textView_verification_setting);
        // Backend answers a user marked suspended with this message, which is expected in a dialog
        // rather than a toast.
        waitFor(() -> "This account is suspended".equals(dialogMessage()));
        // Backend serves only the /api path, so renaming it in the URL leaves every later request
        // without a Backend answer.
        ApiConstants.SERVER_URL = ApiConstants.SERVER_URL.replace("api", "none");
        click(R.id.textView_verification_setting);
        waitFor(() -> string(R.string.failed_try_again).equals(toast()));
        // The verification tap is made directly and followed at once by the favorites tab, so the
        // screen changes while that request is still out; the test waits until the latest dialog
        // is no longer showing before going back to settings.
        view(R.id.textView_verification_setting).performClick();
        view(R.id.favorites_main).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        click(R.id.setting_main);
        // Offline, the tap is expected to stop at the connection toast, with no activity started.
        offline();
        click(R.id.textView_verification_setting);
        assertEquals(string(R.string.internet_connection), toast());
        assertEquals(null, peek());
    }

    /**
     * peekNextStartedActivity returns the next started intent without removing it from the queue.
     */
    private static Intent peek() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }
}
