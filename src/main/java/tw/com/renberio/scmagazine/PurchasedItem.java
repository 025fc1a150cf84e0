/*
 * Holds one row of the purchased table. sourceFlags combines the bit constants below; for example,
 * 1|4 gives 5.
 */
package tw.com.renberio.scmagazine;

public class PurchasedItem {
    String bookID;
    boolean isExplainingPurchased;
    int sourceFlags;
    long rowID;

    public static final int PURCHASE_FROM_GOOGLE_PLAY = 1;
    public static final int PURCHASE_FROM_ESHOP = 2;
    public static final int PURCHASE_FROM_PCODE = 4;
    public static final int GOOGLE_PLAY_SUBSCRIPTION = 16;
}
