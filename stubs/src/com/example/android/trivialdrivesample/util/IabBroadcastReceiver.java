// Stand-in for the in-app billing helper of the old Play billing sample (AIDL billing, which Play no
// longer serves), used by the older version's screens. Only the members they call.
package com.example.android.trivialdrivesample.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tells its listener when the store says that purchases changed. */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener throws here; the sample's receiver skips the call.
        mListener.receivedBroadcast();
    }
}
