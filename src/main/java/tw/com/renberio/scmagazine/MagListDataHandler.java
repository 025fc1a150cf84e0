/*
 * SAX callback that collects book entries from an XML feed into a list of BookItem objects and
 * keeps a latest-book ID. It acts only between the start and end of the mebooks root element. Each
 * eBook element opens a new BookItem, its child elements fill fields from the text gathered by
 * characters(), and the item joins the list when eBook closes. startElement clears the text buffer
 * at every other element, so each closing tag reads the text gathered since the last element
 * start. Element names are matched ignoring case, and results are read through the getters after
 * parsing.
 */
package tw.com.renberio.scmagazine;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MagListDataHandler extends DefaultHandler {
    private final boolean DEBUG = false;
    private String TAG = "MagListDataHandler";
    /**
     * Elements outside the root are ignored, and the book flag decides whether a closing tag fills
     * a book field or is checked for the latest-book ID.
     */
    private boolean mIsInRootEntry = false, mIsInBookEntry = false;
    private static final String kRootEntry = "mebooks";
    private static final String kBookEntry = "eBook";
    private static final String kBookID = "bid";
    private static final String kBookSale = "sale";
    private static final String kLatestBookID = "appstorelatestbid";
    private static final String kBookDeliveryID = "Delivery-ID";
    private static final String kBookTitleName = "bookName";
    private static final String kBookIconName = "icon";
    private static final String kBookHasTrial = "hasTrial";
    private static final String kBookTrialSkuID = "trialSku";


    private ArrayList<BookItem> mArrayOfBooks = new ArrayList<BookItem>();


    /**
     * characters() appends to this buffer because SAX may deliver one element's text in several
     * pieces.
     */
    private String dataString;

    private BookItem mCrrBookItem = null;
    private String mLatestBookID = null;

    public ArrayList<BookItem> getArrayOfBooks() {
        return mArrayOfBooks;
    }
    public String getLatestBookID() { return mLatestBookID; }
    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
        if(localName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry = true;
            return;
        }
        if(!mIsInRootEntry)
            return;

        if(localName.equalsIgnoreCase(kBookEntry)){
            mIsInBookEntry = true;
            mCrrBookItem = new BookItem();
            return;
        }
        if(mIsInBookEntry) {
            dataString = "";
            return;
        }
        // Outside an eBook the buffer is cleared too, so the latest-book ID element gets only its
        // own text.
        dataString = "";
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if(localName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry = false;
            return;
        }
        if(!mIsInRootEntry)
            return;

        // Closing an eBook adds the current item to the list and clears it, so field tags after it
        // cannot write into that item.
        if(localName.equalsIgnoreCase(kBookEntry)) {
            mIsInBookEntry = false;
            if(mCrrBookItem != null) {
                mArrayOfBooks.add(mCrrBookItem);
                mCrrBookItem = null;
            }
            return;
        }

        if(mIsInBookEntry) {
            if(localName.equalsIgnoreCase(kBookID)) {
                if(mCrrBookItem == null)
                    return;
                mCrrBookItem.bookID = dataString;
                return;
            } else if(localName.equalsIgnoreCase(kBookSale)) {
                // The value is true only when the text parses as an integer above zero: "2" gives
                // true, "0" gives false, and non-numeric text prints the exception and gives
                // false.
                boolean isPurchasable = false;
                try {
                    isPurchasable = (Integer.parseInt(dataString) > 0) ? true : false;
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
                if(mCrrBookItem == null)
                    return;
                mCrrBookItem.isBookPurchasable = isPurchasable;
                return;

            } else if(localName.equalsIgnoreCase(kBookDeliveryID)) {
                if(mCrrBookItem == null)
                    return;
                mCrrBookItem.bookDeliveryID = dataString;
                return;

            } else if(localName.equalsIgnoreCase(kBookTitleName)) {
                if(mCrrBookItem == null)
                    return;
                mCrrBookItem.bookTitleName = dataString;
                return;

            } else if(localName.equalsIgnoreCase(kBookIconName)) {
                if(mCrrBookItem == null)
                    return;
                mCrrBookItem.bookIconName = dataString;
                return;
            } else if(localName.equalsIgnoreCase(kBookHasTrial)) {
                boolean hasTrial = false;
                try {
                    hasTrial = (Integer.parseInt(dataString) > 0) ? true : false;
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
                if(mCrrBookItem == null)
                    return;
                mCrrBookItem.isTrialOffered = hasTrial;
                return;

            } else if(localName.equalsIgnoreCase(kBookTrialSkuID)) {
                if(mCrrBookItem == null)
                    return;
                mCrrBookItem.bookTrialSkuID = dataString;
                return;

            }
        } else {
            // Outside an eBook only appstorelatestbid is kept, and a later one replaces an earlier
            // value.
            if(localName.equalsIgnoreCase(kLatestBookID)) {
                mLatestBookID = dataString;

            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // When no array is passed, the buffer is left unchanged.
        if(ch == null) {
            dataString += "";
            return;
        }
        dataString += new String(ch, start, length);
    }
}
