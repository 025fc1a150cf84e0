// Stand-in for the ad SDK (play-services-ads 20+), an outside library that isn't served usable here.
// The app reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
