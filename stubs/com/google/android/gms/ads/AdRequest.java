// Stand-in for AdMob (see AdListener).
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    /** The error code an ad reports when there was no ad to load. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        /** Adds a test device. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
