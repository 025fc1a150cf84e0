// Stand-in for the in-app billing helper of the old Play billing sample (AIDL billing, which Play no
// longer serves), used by the older version's screens. Only the members they call.
package com.example.android.trivialdrivesample.util;

public class Purchase {
    private final String mSku;
    private final long mPurchaseTime;
    private final String mToken;

    /**
     * The sample builds a Purchase from the store's JSON and signature instead.
     */
    public Purchase(String sku, long purchaseTime, String token) {
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mToken = token;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getToken() {
        return mToken;
    }
}
