/*
 * Wraps one interstitial ad from the Google Mobile Ads library. The constructor starts loading it,
 * and showAD later shows it on the Handler's thread if loading has finished, then requests the
 * next one so a later call has an ad ready.
 */
package com.melvivex.projectorface;

import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The second ad network: an interstitial that MainActivity shows when Wazz has no ad ready.
 */
public class GAdv {
    private InterstitialAd interstitial;
    /**
     * A no-argument Handler binds to the looper of the thread that builds GAdv, so the delayed
     * Runnable runs on that thread.
     */
    private Handler showHdl = new Handler();

    public GAdv(MainActivity activity) {
        interstitial = new InterstitialAd(activity);
        interstitial.loadAd(new AdRequest.Builder().build());
    }
    /**
     * Shows the loaded interstitial after delay ms (0: now) and loads the next one.
     */
    public void showAD(int delay) {
        showHdl.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (interstitial.isLoaded())
                    interstitial.show();
                // The next load is requested even when nothing was shown.
                interstitial.loadAd(new AdRequest.Builder().build());
            }
        }, delay);
    }
}
