// Stand-in for AdMob's own mediation adapter (see com.google.android.gms.ads.AdListener): the
// app names this class only as the key of its network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
