// Stand-in for the ad SDK (play-services-ads 20+), an outside library that isn't served usable here.
// Only the members the app calls.
package com.google.android.gms.ads;

public class AdSize {
    /** A banner as wide as the screen. */
    public static final AdSize SMART_BANNER = new AdSize();
}
