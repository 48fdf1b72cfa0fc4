// Stand-in for AdMob (see AdListener).
package com.google.android.gms.ads;

public class AdSize {
    /** The banner size. */
    public static final AdSize BANNER = new AdSize();
}
