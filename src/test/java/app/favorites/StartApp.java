/*
 * Renders the app as logged-in user 1 and writes a PNG of the favorites screen and the settings
 * screen into target, printing each file's path. Native graphics mode makes drawing produce real
 * pixels. The qualifiers fix a 360x640 dp xhdpi screen, which is 720x1280 pixels.
 */
package app.favorites;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.doratv.video.R;
import com.doratv.video.activity.MainActivity;
import com.doratv.video.activity.SplashScreen;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start command (see README): the app against the backend stand-in, a PNG of each screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void run() throws Exception {
        login("1");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        RecyclerView list = view(R.id.recyclerView_sub_category);
        // The adapter is not yet set when setup returns, so the list is only saved after waitFor
        // sees it.
        waitFor(() -> list.getAdapter() != null);
        save("favorites", list);
        click(R.id.setting_main);
        save("settings", null);
    }

    private void save(String name, ViewGroup animated) throws Exception {
        idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The bitmap is drawn once, then the list children's animations are cleared and it is
        // drawn again over the same pixels; a null animated, as for settings, skips the clearing.
        for (int i = 0; animated != null && i < animated.getChildCount(); i++) {
            animated.getChildAt(i).clearAnimation();
        }
        root.draw(new Canvas(bitmap));
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
    }
}
