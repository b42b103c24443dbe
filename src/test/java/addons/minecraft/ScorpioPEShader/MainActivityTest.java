/*
 * Robolectric tests of the start screen. They check three things: the manifest's launcher is
 * MainActivity, it loads the bundled `index.html` beside an ad view, and its guide button starts
 * Install. `launch` resolves the activity the way the home screen does instead of naming the
 * class, so the tests also cover the manifest entry.
 */
package addons.minecraft.ScorpioPEShader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the manifest's launcher activity from the launch intent, as the home screen does. */
    private MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast fails if the manifest's launcher is some other activity.
        return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void startScreenShowsBundledPage() throws Exception {
        MainActivity activity = launch();
        WebView page = activity.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(activity.findViewById(R.id.adView));
        // Opening the asset throws if `index.html` is not bundled, so the loaded URL must point at
        // a real page.
        activity.getAssets().open("index.html").close();
    }

    @Test
    public void guideButtonStartsInstall() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.buttonGuide).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Only the target class is checked; extras and flags of the intent are not.
        assertEquals(Install.class.getName(), started.getComponent().getClassName());
    }
}
