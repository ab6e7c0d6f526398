/*
 * Base class for the Robolectric tests. Each test starts a Backend before it runs and stops it
 * afterwards. The helpers log a user in through the session preferences, build MainActivity, find
 * views and the shown fragment, and read the latest toast, dialog or started intent. Replies
 * arrive on HTTP threads, so waitFor keeps draining the main looper until a condition holds.
 */
package app.favorites;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import backend.Backend;

import com.doratv.video.R;
import com.doratv.video.activity.MainActivity;
import com.doratv.video.util.AppSession;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the backend stand-in and the main screen for the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Backend backend;
    MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.fromFile().start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static void login(String userId) {
        AppSession session = new AppSession(RuntimeEnvironment.getApplication());
        // Uses commit, not apply, so the id is stored before the activity is built.
        session.editor.putString(session.userIdKey, userId).commit();
    }

    MainActivity start() {
        // Setup drives create, start, post-create and resume, so the first fragment has already
        // been requested.
        return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main);
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    void offline() {
        // A null active network makes AppSession.isNetworkAvailable report offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown yet.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the replies of the stand-in have come in. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Fails after ten seconds; each round idles the looper and sleeps 20 ms so the HTTP
        // threads can answer.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(20);
        }
    }
}
