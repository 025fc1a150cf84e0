// Stand-in for the in-app billing helper of the old Play billing sample (AIDL billing, which Play no
// longer serves), used by the older version's screens. Only the members they call.
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
    private final String mTitle;
    private final String mPrice;

    /**
     * The sample parses SkuDetails from the store's JSON instead.
     */
    public SkuDetails(String title, String price) {
        mTitle = title;
        mPrice = price;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }
}
