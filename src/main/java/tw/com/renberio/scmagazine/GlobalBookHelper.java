/*
 * Holds the current book's identifiers and its two track-item lists in one shared instance, and
 * answers per-index lookups on them. Callers store everything through setBookInfo. After that,
 * getArrayOfDayNumber turns one track item's comma-separated day text into ints, and
 * getPdfFilename returns one PDF item's name. Both lookups return null instead of throwing for a
 * null list, an out-of-range index or a null item.
 */
package tw.com.renberio.scmagazine;

import java.util.ArrayList;

public class GlobalBookHelper {
    public static boolean PDF_ENABLED = true;
    
    /**
     * Created when the class is first loaded; the constructor is public, so further instances can
     * exist apart from this shared one.
     */
    private static GlobalBookHelper _sharedInstance = new GlobalBookHelper();
    
    public static GlobalBookHelper getSharedInstance() {
        return _sharedInstance;
    }
    
    private String mBookRetailID;
    private String mBookContentID;
    private String mSkuID;
    private ArrayList<MetaXmlTrackItem> mArrayOfTrackItems;
    private ArrayList<PdfXmlTrackItem> mArrayOfPdfTrackItems;
    
    /**
     * Starts with empty lists so the lookups return null instead of failing before setBookInfo
     * runs; every construction also sets the static PDF_ENABLED flag back to true.
     */
    public GlobalBookHelper() {
        mArrayOfTrackItems = new ArrayList<MetaXmlTrackItem>();
        mArrayOfPdfTrackItems = new ArrayList<PdfXmlTrackItem>();
        
        PDF_ENABLED = true;
    }
    
    /**
     * Keeps the caller's list references, not copies, so later changes the caller makes to those
     * lists show up here; null lists are accepted and make the lookups return null.
     */
    public void setBookInfo(String BookRetailID, String BookContentID, String SkuID, ArrayList<MetaXmlTrackItem> ArrayOfTrackItems, ArrayList<PdfXmlTrackItem> ArrayOfPdfTrackItems) {
        mBookRetailID = BookRetailID;
        mBookContentID = BookContentID;
        mSkuID = SkuID;
        mArrayOfTrackItems = ArrayOfTrackItems;
        mArrayOfPdfTrackItems = ArrayOfPdfTrackItems;
    }
    
    public String getBookRetailID() {
        return mBookRetailID;
    }
    
    public String getBookContentID() {
        return mBookContentID;
    }
    
    public ArrayList<MetaXmlTrackItem> getArrayOfTrackItems() {
        return mArrayOfTrackItems;
    }
    
    public int[] getArrayOfDayNumber(int index) {
        if (mArrayOfTrackItems == null)
            return null;
        
        if (index < 0 || index >= mArrayOfTrackItems.size())
            return null;
        
        MetaXmlTrackItem trackItem = mArrayOfTrackItems.get(index);
        if (trackItem == null || trackItem.mDays.length() == 0)
            return null;
        
        // split drops trailing empty pieces, so "3,5," gives two entries, while an inner empty
        // piece as in "3,,5" stays and fails to parse.
        String [] strNumbers = trackItem.mDays.split(",");
        int [] numbers = new int[strNumbers.length];
        for (int i = 0; i < strNumbers.length; i++) {
            try {
                // A piece that fails to parse leaves its slot at the array default 0 and the rest
                // still fill in: "3, 5,x" gives {3, 5, 0}.
                numbers[i] = Integer.parseInt(strNumbers[i].trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        
        return numbers;
    }
    
    public String getPdfFilename(int index) {
        if (mArrayOfPdfTrackItems == null || mArrayOfPdfTrackItems.size() == 0 || index < 0 || index >= mArrayOfPdfTrackItems.size())
            return null;
        
        PdfXmlTrackItem pdfTrackItem = mArrayOfPdfTrackItems.get(index);
        if (pdfTrackItem == null)
            return null;
        
        return pdfTrackItem.mPdfName;
    }
}
