/*
 * Installs a bundled add-on file from the app's assets. On start it asks for external-storage
 * write access on Android 6 and later, and shows table rows and a button to reflect the answer; it
 * also loads a banner ad and an interstitial ad. A tap on the install button runs startDownload.
 * That shows the interstitial if it is ready, then opens the add-on if it is already in Downloads,
 * or else copies it there from assets and opens it after a delay. The filename field is shared by
 * the existence check, the asset read, the copy target and the cleanup.
 */
package addons.minecraft.ScorpioPEShader;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Install extends AppCompatActivity {

    /**
     * Passed to requestPermissions; onRequestPermissionsResult acts only on results that carry
     * this value.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    /**
     * Names both the asset and its copy in Downloads, so changing it changes what is read,
     * written, checked and deleted.
     */
    String filename= "SPES.mcaddon";
    /**
     * Created and loaded in onCreate, and shown in startDownload only once isLoaded reports true.
     */
    private InterstitialAd mInterstitialAd1;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.install);

        // Runtime permissions exist only from API 23; on older versions the permission is granted
        // at install time, so all four rows are shown directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // When the permission is granted, checkPermission itself reveals the first row, so
            // this branch needs nothing more.
            if (!checkPermission())
            {
                requestPermission();
            }
        }else{
            TableRow mcpegranted = (TableRow) findViewById(R.id.mcpegranted);
            TableRow mcpegranted2 = (TableRow) findViewById(R.id.mcpegranted2);
            TableRow mcpegranted3 = (TableRow) findViewById(R.id.mcpegranted3);
            TableRow mcpegranted4 = (TableRow) findViewById(R.id.mcpegranted4);
            mcpegranted.setVisibility(TableRow.VISIBLE);
            mcpegranted2.setVisibility(TableRow.VISIBLE);
            mcpegranted3.setVisibility(TableRow.VISIBLE);
            mcpegranted4.setVisibility(TableRow.VISIBLE);
        }

        //Create a object with InterstitialAd class
        mInterstitialAd1 = new InterstitialAd(this);
        // Add the ad unit ID with the help of  setAdUnitId() method
        mInterstitialAd1.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // call loadAd() method for load an interstitial ad
        // using AdRequest class create the object of request to load an ad
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        mInterstitialAd1.loadAd(interstitialRequest);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        mAdView.loadAd(adRequest);

    }

    public void startDownload(View v) {

        if (mInterstitialAd1.isLoaded()) {
            mInterstitialAd1.show();
        }

        // An earlier copy in the public Downloads folder is opened as it is, instead of being
        // copied again.
        File f = new File( (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)) + "/" + filename);
        if (f.exists()) {
            Toast.makeText(getApplicationContext(), "Launching...", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus ".fileProvider"; it must match a provider
            // declared for this app, or getUriForFile throws.
            Uri apkUri = FileProvider.getUriForFile(Install.this, getApplicationContext().getPackageName() + ".fileProvider", f);
            intent.setDataAndType(apkUri,"application/octet-stream");
            // setFlags replaces any earlier flags; the read grant lets the receiving app open a
            // content URI that this app owns.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // Thrown when no installed app handles the octet-stream type, which is reported
                // with a toast instead of crashing.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "No app can open the add-on", Toast.LENGTH_LONG).show();
            }
        }
        else{
            Toast.makeText(getApplicationContext(), "Installing...", Toast.LENGTH_SHORT).show();

            Toast.makeText(getApplicationContext(), "Please wait...", Toast.LENGTH_LONG).show();

            Toast.makeText(getApplicationContext(), "Launching...", Toast.LENGTH_LONG).show();

            AssetManager assetManager = getAssets();
            try {
                InputStream in = assetManager.open(filename);
                // The try-with-resources reuses the already opened stream and closes both streams
                // even if the copy throws. The target path is built from the external storage root
                // plus the Downloads folder name.
                try (in; OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_DOWNLOADS+"/"+filename)) {

                    byte[] buffer = new byte[1024];
                    int read;
                    // read returns -1 at end of stream, and only the bytes actually read are
                    // written, so a final partial chunk of 300 bytes writes exactly 300.
                    while((read = in.read(buffer)) != -1){
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.flush();
                    out.close();
                }
                // Opening is deferred to the Timer's own background thread instead of starting
                // right after the copy.
                Timer launchdelay = new Timer();
                TimerTask launchTask = new TimerTask() {
                    public void run() {
                        // Checks the file again at launch time; if it is absent then, the task
                        // does nothing and shows no message.
                        File f = new File( (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)) + "/" + filename);
                        if (f.exists()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri apkUri = FileProvider.getUriForFile(Install.this, getApplicationContext().getPackageName() + ".fileProvider", f);
                            intent.setDataAndType(apkUri,"application/octet-stream");
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // The TimerTask runs off the UI thread, so the toast is posted
                                // through runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "No app can open the add-on", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                };
                // Fires once, 7000 ms (7 seconds) after the copy has finished.
                launchdelay.schedule(launchTask, 7000);
            } catch (Exception e) {
                // A copy that stopped part way is removed, so the next tap copies it again.
                new File(Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_DOWNLOADS+"/"+filename).delete();
                // This catch covers only failures to open the asset or copy it; the delayed launch
                // runs later, outside this try.
                Toast.makeText(getApplicationContext(), "Install failed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the system details screen for this package, where the user can change the storage
     * permission after refusing it; NEW_TASK starts it as a separate task.
     */
    public void gotosetting(View v){
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
    /**
     * Returns whether WRITE_EXTERNAL_STORAGE is granted, and shows the mcpegranted row as a side
     * effect when it is.
     */
    private boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            TableRow mcpegranted = (TableRow) findViewById(R.id.mcpegranted);
            mcpegranted.setVisibility(TableRow.VISIBLE);
            return true;
        }else{
            return false;
        }
    }

    /**
     * If the system says a rationale should be shown, it shows the not-granted row and button and
     * does not ask again; otherwise it opens the system dialog.
     */
    private void requestPermission() {
        // Check if we should show an explanation
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            TableRow notgrantedRow = (TableRow) findViewById(R.id.notgranted);
            notgrantedRow.setVisibility(TableRow.VISIBLE);
            Button notgranted = (Button) findViewById(R.id.buttonnotgranted);
            notgranted.setVisibility(Button.VISIBLE);
        } else {
            // Request the permission. The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    PERMISSION_REQUEST_CODE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results with any other request code fall through and are ignored.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TableRow granted = (TableRow) findViewById(R.id.granted);
                    granted.setVisibility(TableRow.VISIBLE);
                    TableRow mcpegranted = (TableRow) findViewById(R.id.mcpegranted);
                    mcpegranted.setVisibility(TableRow.VISIBLE);

                } else {
                    TableRow notgrantedRow = (TableRow) findViewById(R.id.notgranted);
                    notgrantedRow.setVisibility(TableRow.VISIBLE);
                    Button notgranted = (Button) findViewById(R.id.buttonnotgranted);
                    notgranted.setVisibility(Button.VISIBLE);

                }
                // On grant, both the granted and mcpegranted rows are shown; on refusal, the same
                // row and button appear as in requestPermission's rationale branch.
                return;
            }
        }
    }
}
