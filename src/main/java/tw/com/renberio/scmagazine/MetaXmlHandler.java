/*
 * Builds a list of track records, plus one optional extra string, from the SAX events of an XML
 * document whose root element is named album. startElement tracks whether parsing is inside the
 * root and inside a track, and clears the text buffer when a field element opens. characters
 * appends text to that buffer, and endElement copies the buffered text into the current track item
 * or into the extra string. Each track item is added to the list when its track element closes.
 * Read the results through the getters only after parsing ends. Elements are matched
 * case-insensitively by localName, so the parser must report local names.
 */
package tw.com.renberio.scmagazine;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MetaXmlHandler extends DefaultHandler {
    private final boolean DEBUG = false;

    private String TAG = "MetaXmlHandler";

    /**
     * Two plain flags rather than a stack, so a nested element with the same name as an open one
     * changes the flag when it closes.
     */
    private boolean mIsInRootEntry = false;
    private boolean mIsInTrackEntry = false;

    /**
     * Starts at "" when a field element opens, grows in characters and is read in endElement; it
     * holds only the text of the most recently opened field.
     */
    private String dataString;

    private static final String kRootEntry = "album";
    /**
     * Compared with element names in endElement, and only for a direct child of the root that sits
     * outside any track.
     */
    private static final String kAttrExtra = "extra";

    private static final String kTrackEntry = "track";
    private static final String kTrackIndex = "index";
    private static final String kTrackTitle = "title";
    private static final String kTrackSubtitle = "subtitle";
    private static final String kTrackDays = "day";
    private static final String kTrackLevel = "level";

    private String mExtraXml = null;
    /**
     * Completed track items in document order; the getter returns this same list object.
     */
    private ArrayList<MetaXmlTrackItem> mArrayOfTrackItems = new ArrayList<MetaXmlTrackItem>();
    /**
     * Non-null only between the start and end of a track element.
     */
    private MetaXmlTrackItem mCrrTrackItem = null;

    public MetaXmlHandler() {
        super();
    }

    public ArrayList<MetaXmlTrackItem> getArrayOfTrackItems() {
        return mArrayOfTrackItems;
    }

    public String getExtraXml() {
        return mExtraXml;
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry = true;
            return;
        }
        else {
            // Elements outside the root are ignored in both start and end handlers.
            if (mIsInRootEntry) {
                if (localName.equalsIgnoreCase(kTrackEntry)) {
                    mIsInTrackEntry = true;
                    mCrrTrackItem = new MetaXmlTrackItem();
                    return;
                }
                else {
                    // Any element inside the root but outside a track clears the buffer, which is
                    // how the extra element's text starts empty.
                    if (!mIsInTrackEntry) {
                        dataString = "";
                        return;
                    }
                    else {
                        // Inside a track, only the five field names clear the buffer, so inline
                        // markup keeps adding to the field: <title>A<b>B</b>C</title> yields
                        // "ABC".
                        if (localName.equalsIgnoreCase(kTrackIndex) ||
                                localName.equalsIgnoreCase(kTrackTitle) ||
                                localName.equalsIgnoreCase(kTrackSubtitle) ||
                                localName.equalsIgnoreCase(kTrackDays) ||
                                localName.equalsIgnoreCase(kTrackLevel)) {
                            dataString = "";
                            return;
                        }
                    }
                }
            }
        }

    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry = false;
            return;
        }
        else {
            if (mIsInRootEntry) {
                if (localName.equalsIgnoreCase(kTrackEntry)) {
                    mIsInTrackEntry = false;
                    // The item is added and cleared in one step, so a second end tag for the same
                    // track adds nothing.
                    if (mCrrTrackItem != null) {
                        mArrayOfTrackItems.add(mCrrTrackItem);
                        mCrrTrackItem = null;
                        return;
                    }
                }
                else {
                    if (mIsInTrackEntry) {
                        if (localName.equalsIgnoreCase(kTrackIndex)) {
                            // Integer.parseInt does not trim, so "<index> 3</index>" throws; the
                            // exception is printed and the field keeps its default of 0.
                            try {
                                mCrrTrackItem.mTrackIndex = Integer.parseInt(dataString);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        else if (localName.equalsIgnoreCase(kTrackTitle)) {
                            mCrrTrackItem.mTitleName = dataString;
                        }
                        else if (localName.equalsIgnoreCase(kTrackSubtitle)) {
                            mCrrTrackItem.mSubTitleName = dataString;
                        }
                        else if (localName.equalsIgnoreCase(kTrackDays)) {
                            mCrrTrackItem.mDays = dataString;
                        }
                        else if (localName.equalsIgnoreCase(kTrackLevel)) {
                            try {
                                // Same parsing rule as the index: any non-integer text leaves the
                                // level at its default of 0.
                                mCrrTrackItem.mContentLevel = Integer.parseInt(dataString);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else {
                        if (localName.equalsIgnoreCase(kAttrExtra)) {
                            mExtraXml = dataString;
                        }
                    }
                }
            }
        }

    }

    /**
     * A parser may split one element's text across several calls, which is why the text is
     * appended rather than assigned.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if (ch == null)
            dataString = "" + dataString;
        else
            dataString = dataString + new String(ch, start, length);
    }
}
