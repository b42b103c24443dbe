/*
 * Robolectric tests that drive the Install activity through each storage-permission state and
 * through its Install button. Before each test, `lineUpStorage` points the public directory at
 * external storage and empties FileProvider's static cache. `open` then sets the permission state
 * before it builds a fresh activity, because `setup()` runs `onCreate` at once. Visibility checks
 * go through `assertShown` over every status view. The install tests check four things: the asset
 * is copied into Downloads, it is opened through a FileProvider content URI, that launch waits
 * about 7 seconds after a fresh copy, and errors appear as toasts.
 */
package addons.minecraft.ScorpioPEShader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Every status view a test may check; `assertShown` requires each one not listed to be hidden,
     * so a view added to the layout must be added here.
     */
    private static final int[] ROWS = {R.id.mcpegranted, R.id.mcpegranted2, R.id.mcpegranted3,
            R.id.mcpegranted4, R.id.granted, R.id.notgranted, R.id.buttonnotgranted};

    /** Puts Downloads under external storage, as on a device, and drops FileProvider's cached roots. */
    @Before
    public void lineUpStorage() throws Exception {
        // Points the public directory at the external storage root, so `DIRECTORY_DOWNLOADS` and
        // FileProvider's downloads root resolve to the same folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // `sCache` is static, so without clearing it, roots resolved against an earlier test's
        // public directory would be reused; `installTellsWhenDownloadsIsNotWritable` moves that
        // directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Grants on the application persist for the rest of a test and are never revoked, so a test
     * that opens several activities must open the granted one last.
     */
    private Install open(boolean granted, boolean deniedBefore) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(STORAGE);
        }
        // A rationale flag of true is how these tests model a user who denied the permission
        // before.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, deniedBefore);
        return Robolectric.buildActivity(Install.class).setup().get();
    }

    /** Asserts that exactly the given rows and buttons of the status area show. */
    private void assertShown(Install activity, int... shown) {
        for (int id : ROWS) {
            boolean expected = false;
            for (int s : shown) {
                // With `|=`, an id listed twice still just counts as shown.
                expected |= s == id;
            }
            boolean visible = activity.findViewById(id).getVisibility() == View.VISIBLE;
            // The resource entry name is the failure message, so a failure names the wrong view.
            assertEquals(activity.getResources().getResourceEntryName(id), expected, visible);
        }
    }

    @Test
    public void rowsAtOpenFollowStoragePermission() {
        Install deniedBefore = open(false, true);
        assertShown(deniedBefore, R.id.notgranted, R.id.buttonnotgranted);
        // After an earlier denial, Install shows the not-granted row and button and does not ask
        // again.
        assertNull(shadowOf(deniedBefore).getLastRequestedPermission());

        Install firstTime = open(false, false);
        assertShown(firstTime);
        // On first launch no status row shows; the activity requests storage permission with
        // request code 0, which `permissionAnswerShowsRows` answers.
        PermissionsRequest request = shadowOf(firstTime).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        assertEquals(0, request.requestCode);

        Install granted = open(true, false);
        assertShown(granted, R.id.mcpegranted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void belowApi23AllStatusRowsShow() {
        // Level 22 is below 23, where runtime permissions begin. The activity must then treat
        // storage as granted, showing all four mcpe rows and requesting nothing.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        Install activity = open(false, false);
        assertShown(activity, R.id.mcpegranted, R.id.mcpegranted2, R.id.mcpegranted3, R.id.mcpegranted4);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionAnswerShowsRows() {
        Install granted = open(false, false);
        granted.onRequestPermissionsResult(0, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertShown(granted, R.id.granted, R.id.mcpegranted);

        Install denied = open(false, false);
        // An answer with any request code other than 0 must be ignored, even when it grants.
        denied.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertShown(denied);
        denied.onRequestPermissionsResult(0, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertShown(denied, R.id.notgranted, R.id.buttonnotgranted);

        Install cancelled = open(false, false);
        // An empty answer, as for a cancelled request, must count as a denial rather than index
        // into the empty arrays.
        cancelled.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertShown(cancelled, R.id.notgranted, R.id.buttonnotgranted);
    }

    @Test
    public void settingsButtonOpensAppDetails() {
        Install activity = open(false, true);
        activity.findViewById(R.id.buttonnotgranted).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
        // `NEW_TASK` only needs to be among the flags; other flags may be set too.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * The path where a copied add-on is expected: the Downloads folder plus the asset name in
     * `filename`.
     */
    private File inDownloads(Install activity) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                activity.filename);
    }

    private void assertOpens(Install activity, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals(activity.getPackageName() + ".fileProvider", intent.getData().getAuthority());
        // FileProvider maps the Downloads folder to the "downloads" root, so a file named F there
        // has the path "/downloads/F".
        assertEquals("/downloads/" + activity.filename, intent.getData().getPath());
        assertEquals("application/octet-stream", intent.getType());
        // Compares all flags, so the view intent must carry the read grant and no other flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }

    @Test
    public void installCopiesAddOnThenOpensItAfterDelay() throws Exception {
        Install activity = open(true, false);
        long clicked = System.currentTimeMillis();
        activity.findViewById(R.id.buttonInstall).performClick();
        // All three toasts must have appeared by the time the click returns, and so must the copy,
        // which is byte-for-byte equal to the bundled asset.
        assertTrue(ShadowToast.showedToast("Installing..."));
        assertTrue(ShadowToast.showedToast("Please wait..."));
        assertTrue(ShadowToast.showedToast("Launching..."));
        File copy = inDownloads(activity);
        assertArrayEquals(activity.getAssets().open(activity.filename).readAllBytes(),
                Files.readAllBytes(copy.toPath()));

        Intent intent = null;
        // Polls every 100 ms for up to 15 s of real time; if nothing starts, `intent` stays null
        // and `assertOpens` fails.
        for (int i = 0; i < 150 && intent == null; i++) {
            Thread.sleep(100);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // The launch must come at least 7000 ms after the click.
        assertTrue(System.currentTimeMillis() - clicked >= 7000);
        assertOpens(activity, intent);
    }

    @Test
    public void installOpensAddOnAlreadyInDownloadsAtOnce() throws Exception {
        Install activity = open(true, false);
        File file = inDownloads(activity);
        byte[] before = "copied earlier".getBytes();
        // A file already at the target path must be opened at once, without "Installing..." and
        // without being overwritten, as the last assertion checks.
        Files.write(file.toPath(), before);
        activity.findViewById(R.id.buttonInstall).performClick();
        assertFalse(ShadowToast.showedToast("Installing..."));
        assertEquals("Launching...", ShadowToast.getTextOfLatestToast());
        assertOpens(activity, shadowOf(activity).getNextStartedActivity());
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void installTellsWhenDownloadsIsNotWritable() throws Exception {
        Install activity = open(true, false);
        File storage = Environment.getExternalStorageDirectory();
        // Moves the public directory to a "public" folder that is not created. It also puts a
        // plain file where the Downloads folder under external storage would be, so the click must
        // end with "Install failed".
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(storage, "public").toPath());
        Files.write(new File(storage, Environment.DIRECTORY_DOWNLOADS).toPath(), new byte[0]);
        activity.findViewById(R.id.buttonInstall).performClick();
        assertEquals("Install failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installTellsWhenNoAppOpensAddOn() throws Exception {
        Install activity = open(true, false);
        // With `checkActivities(true)`, Robolectric's `startActivity` throws when no activity
        // matches, as a device without a viewer would.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.buttonInstall).performClick();
        for (int i = 0; i < 150 && !ShadowToast.showedToast("No app can open the add-on"); i++) {
            Thread.sleep(100);
            // Idles the main looper while waiting, so work posted there after the delay gets to
            // run and show its toast.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("No app can open the add-on", ShadowToast.getTextOfLatestToast());

        // The first click left the copy in Downloads, so the second click tries to open it at once
        // and must fail straight away with the same toast.
        activity.findViewById(R.id.buttonInstall).performClick();
        assertEquals("No app can open the add-on", ShadowToast.getTextOfLatestToast());
    }
}
