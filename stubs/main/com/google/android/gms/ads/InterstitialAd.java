// Stand-in for the Google Mobile Ads SDK, which is not served here: an interstitial is loaded a
// short while after loadAd and shows as a plain dialog.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

public class InterstitialAd {
    private static final int LOAD_DELAY = 1000;
    private Context context;
    private Handler handler = new Handler();
    private boolean loaded = false;

    public InterstitialAd(Context context) {
        this.context = context;
    }
    /**
     * Ignores the request and needs no ad unit ID, unlike the SDK, which throws when none is set.
     * The ad counts as loaded after one second.
     */
    public void loadAd(AdRequest request) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        }, LOAD_DELAY);
    }
    public boolean isLoaded() {
        return loaded;
    }
    public void show() {
        loaded = false;
        new AlertDialog.Builder(context).setTitle("AdMob").setMessage("Advertisement").setPositiveButton("Close", null).show();
    }
}
