// Stand-in for the ad SDK (play-services-ads 20+), an outside library that isn't served usable here.
// Only the members the app calls.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
