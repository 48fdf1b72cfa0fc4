// Stand-in for AdMob (Google Mobile Ads), which no registry here serves: the ad events the app
// listens to. The stand-in ads only ever report onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** The ad was closed. */
    public void onAdClosed() {
    }

    /** The ad took the user out of the app. */
    public void onAdLeftApplication() {
    }

    /** The ad was loaded. */
    public void onAdLoaded() {
    }

    /** The ad was opened. */
    public void onAdOpened() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
