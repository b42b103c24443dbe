package addons.minecraft.ScorpioPEShader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Start screen that shows a local HTML page in a WebView along with ads, and leads on to the
 * install screen.
 */
public class MainActivity extends AppCompatActivity{

    private InterstitialAd mInterstitialAd1;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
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
        WebView navbar = (WebView) findViewById(R.id.webView1);
        // Loads index.html from the app's assets folder.
        navbar.loadUrl("file:///android_asset/index.html");

    }

    public void toInstallationGuide(View v){
        Intent install = new Intent(this, Install.class);
        startActivity(install);

        // The install screen is started first; the interstitial is shown only if already loaded,
        // otherwise navigation happens without an ad.
        if (mInterstitialAd1.isLoaded()) {
            mInterstitialAd1.show();
        }
    }
}
