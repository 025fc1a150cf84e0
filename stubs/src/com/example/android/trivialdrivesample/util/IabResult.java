// Stand-in for the in-app billing helper of the old Play billing sample (AIDL billing, which Play no
// longer serves), used by the older version's screens. Only the members they call.
package com.example.android.trivialdrivesample.util;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // The sample's result shows the response's description, not the bare number.
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
