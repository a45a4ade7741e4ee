// Stand-in for the Wazz ad SDK, which is not served here: an ad is ready a short while after
// loadAd and shows as a plain dialog; showing it loads the next one.
package org.wazzapps.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;

public class WazzAdvertising {
    private static final int LOAD_DELAY = 1000;
    private Activity activity;
    private Handler handler = new Handler();
    private boolean ready = false;

    public WazzAdvertising(Activity activity) {
        this.activity = activity;
    }
    /**
     * startAd tells the SDK that the app shows a start-up ad; this stand-in loads either way.
     */
    public void loadAd(boolean startAd) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ready = true;
            }
        }, LOAD_DELAY);
    }
    public boolean isAdReady() {
        return ready;
    }
    public void showAd() {
        if (!ready)
            return;
        ready = false;
        new AlertDialog.Builder(activity).setTitle("Wazz").setMessage("Advertisement").setPositiveButton("Close", null).show();
        loadAd(false);
    }
}
