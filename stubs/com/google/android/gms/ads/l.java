// Stand-in for AdMob (see AdListener): its start-up call, under the name the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class l {
    /** Starts the ads library for an app id. */
    public static void a(Context context, String appId) {
    }
}
