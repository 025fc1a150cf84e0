/*
 * Holds one catalog issue's identifiers, display names, trial availability and purchase state.
 * Trial IDs are recognized by a fixed suffix, and the year and month are read from fixed positions
 * in the ID. Purchase state is a bit set: setPurchased always sets the reading bit and may add the
 * explaining bit, and setNotPurchased clears both.
 */
package tw.com.renberio.scmagazine;

// 書籍項目資料結構類別
public class BookItem {
    // 試讀 SKU 的後置字串
    public final static String TRIAL_BOOK_MARK = "_50";

    /**
     * These are bit values combined with OR in bookPurchaseState, so a state of 3 means both
     * features are bought.
     */
    public final static int PURCHASE_NONE = 0;
    public final static int PURCHASE_READING = 1;
    public final static int PURCHASE_EXPLAINING = 2;

    String bookID;
    String bookDeliveryID;
    String bookTitleName;
    String bookIconName;
    String bookTrialSkuID;
    boolean isBookPurchasable;
    boolean isTrialOffered; // 是否有試讀
    private int bookPurchaseState = PURCHASE_NONE;
    private boolean isContentReady = false;

    public static boolean isTrialBook(final String bookID) {
        if (bookID == null) {
            return false;
        }

        // The ID must be strictly longer than the suffix, so "_50" alone is false and
        // "XY123405_50" is true.
        return (bookID.length() > TRIAL_BOOK_MARK.length() &&
                bookID.substring(bookID.length() - TRIAL_BOOK_MARK.length()).compareTo(TRIAL_BOOK_MARK) == 0);
    }

    public int getBookYear() {
        if (bookID == null) {
            return -1;
        }

        // Returns -1 for a null ID and 0 for non-digit characters; an ID shorter than 6 characters
        // throws.
        String strYear = bookID.substring(2, 6);
        int bookYear = 0;
        try {
            bookYear = Integer.valueOf(strYear);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            bookYear = 0;
        }
        return bookYear;
    }

    public int getBookMonth() {
        if (bookID == null) {
            return -1;
        }

        // Characters 6 to 7 are read, so "XY123405" gives 5; the null and non-numeric cases behave
        // as for the year.
        String strMonth = bookID.substring(6, 8);
        int bookMonth = 0;
        try {
            bookMonth = Integer.valueOf(strMonth);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            bookMonth = 0;
        }
        return bookMonth;
    }

    // 試讀商品是否存在
    public boolean isTrialContentOffered() {
        return (isTrialOffered && bookTrialSkuID != null && bookTrialSkuID.length() > 0);
    }

    // 期刊是否可購買
    public boolean isBookPurchasable() {
        return isBookPurchasable;
    }

    // 期刊是否已經購買 (只是簡單判斷是否有購買任何模式)
    public boolean isBookPurchased() {
        // Tests only the reading bit, the same check as isBasicReadingPurchased; setPurchased
        // always sets that bit.
        return ((bookPurchaseState & PURCHASE_READING) != 0);
    }

    // 判斷是否購買基本閱讀功能
    public boolean isBasicReadingPurchased() { return ((bookPurchaseState & PURCHASE_READING) != 0); }

    // 判斷是否購買全文解說功能
    public boolean isExplainingCoursePurchased() { return ((bookPurchaseState & PURCHASE_EXPLAINING) != 0); }

    // 將狀態設定為已購買
    public void setPurchased(boolean explainingPurchased) {
        // This is an assignment, so any earlier state is replaced rather than merged.
        bookPurchaseState = PURCHASE_READING;
        if (explainingPurchased) {
            bookPurchaseState |= PURCHASE_EXPLAINING;
        }
    }

    // 將狀態設定為未購買
    public void setNotPurchased() {
        bookPurchaseState = PURCHASE_NONE;
    }

    // Set Content Ready flag
    public void setContentReady(boolean isReady) {
        isContentReady = isReady;
    }

    // Get Content Ready flag
    public boolean isContentReady() {
        return isContentReady;
    }
}
