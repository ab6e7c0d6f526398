/*
 * Checks the launch path: SplashScreen starts MainActivity and finishes. MainActivity's first
 * fragment gets "Portrait" as its typeLayout argument, and the settings and favorites tabs switch
 * the shown fragment.
 */
package app.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.doratv.video.R;
import com.doratv.video.activity.MainActivity;
import com.doratv.video.activity.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void splashOpensMainWithBothScreens() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // MainActivity is built from the splash's intent so that it gets the extras the splash
        // passes.
        activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Portrait", shown().getArguments().getString("typeLayout"));
        click(R.id.setting_main);
        assertTrue(shown() instanceof SettingFragment);
        click(R.id.favorites_main);
        assertTrue(shown() instanceof FavoritesFragment);
    }
}
