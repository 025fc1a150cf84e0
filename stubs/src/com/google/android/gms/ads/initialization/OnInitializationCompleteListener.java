// Stand-in for the ad SDK (play-services-ads 20+), an outside library that isn't served usable here.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
