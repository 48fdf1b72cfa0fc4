// Stand-in for AdMob (see AdListener): its start-up call.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** Starts the ads library for an app id. */
    public static void initialize(Context context, String appId) {
    }
}
