// Stand-in for AdMob (Google Mobile Ads), which no registry here serves: the ad events the app
// listens to, under the names it calls. The stand-in ads only ever report onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** The ad was closed. */
    public void a() {
    }

    /** The ad was opened. */
    public void c() {
    }

    /** The ad was loaded. */
    public void d() {
    }

    /** The ad was clicked. */
    public void e() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
