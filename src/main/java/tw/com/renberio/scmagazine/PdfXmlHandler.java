/*
 * A SAX handler that turns the PDF XML into track items, contents items and an extra text value.
 * Elements count only inside the root "album"; a "track" or "contents" element starts a current
 * item that is appended to its list when the element closes, and boolean flags record which of
 * these, and which nested "lecture", is open. The text of each recognised leaf is gathered in
 * dataString, reset when the leaf starts and read when it ends. Names are matched
 * case-insensitively on localName, and the getters are meant to be read once parsing finishes.
 */
package tw.com.renberio.scmagazine;

import android.graphics.Rect;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PdfXmlHandler extends DefaultHandler {
    private final boolean DEBUG = false;
    private String TAG = "PdfXmlHandler";

    /**
     * Starts null and is set to "" at the start of each collected element; characters appends to
     * it because text can arrive in several calls.
     */
    private String dataString; // element data

    private static final String kRootEntry = "album";
    private static final String kTrackEntry = "track";
    /**
     * "index" names both the track index and the lecture index; which one applies depends on
     * whether a track or a contents entry is open.
     */
    private static final String kTrackIndex = "index";
    private static final String kTrackTitle = "title";
    private static final String kTrackSubtitle = "subtitle";
    private static final String kTrackDays = "day";
    private static final String kTrackLevel = "level";
    private static final String kMediaID = "mediaid";
    private static final String kContentsEntry = "contents";
    private static final String kLectureEntry = "lecture";
    private static final String kLectureIndex = "index";
    private static final String kLectureCoordinate = "coordinate";

    /**
     * Matched as an element name directly under the root, not read as an attribute.
     */
    private static final String kAttrExtra = "extra";

    /**
     * Each flag is set when its element opens and cleared when it closes; together they decide how
     * a leaf element is read.
     */
    private boolean mIsInRootEntry = false;
    private boolean mIsInTrackEntry = false;
    private boolean mIsInTrackLectureEntry = false;
    private boolean mIsInContentsEntry = false;
    private boolean mIsInContentsLectureEntry = false;
    /**
     * Text of an "extra" element under the root, or null if there is none.
     */
    private String mExtraXml = null;

    private ArrayList<PdfXmlTrackItem> mArrayOfTrackItems = new ArrayList<PdfXmlTrackItem>();
    private PdfXmlTrackItem mCrrTrackItem = null;
    private ArrayList<PdfXmlContentsItem> mArrayOfContentsItems = new ArrayList<PdfXmlContentsItem>();
    private PdfXmlContentsItem mCrrContentsItem = null;
    /**
     * Index from the latest lecture "index" element, used as the map key for the coordinate that
     * follows it.
     */
    private int mCrrLectureIndex = 0;

    public ArrayList<PdfXmlTrackItem> getArrayOfTrackItems() {
        return mArrayOfTrackItems;
    }

    public String getExtraXml() {
        return mExtraXml;
    }

    public ArrayList<PdfXmlContentsItem> getArrayOfContentsItems() {
        return mArrayOfContentsItems;
    }

    public PdfXmlHandler() {
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
        if (localName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry = true;
        } else {
            if (mIsInRootEntry) {
                // Opening a track or contents replaces the current item, so each such element
                // yields a fresh object.
                if (localName.equalsIgnoreCase(kTrackEntry)) {
                    mIsInTrackEntry = true;
                    mCrrTrackItem = new PdfXmlTrackItem();

                } else if (localName.equalsIgnoreCase(kContentsEntry)) {
                    mIsInContentsEntry = true;
                    mCrrContentsItem = new PdfXmlContentsItem();

                } else {
                    if (mIsInTrackEntry) {
                        if (localName.equalsIgnoreCase(kTrackIndex) || localName.equalsIgnoreCase(kTrackTitle) || localName.equalsIgnoreCase(kTrackSubtitle)
                                || localName.equalsIgnoreCase(kTrackDays) || localName.equalsIgnoreCase(kTrackLevel)) {
                            // Resetting the buffer here is what lets endElement read only this
                            // element's text.
                            dataString = "";
                        } else if (localName.equalsIgnoreCase(kLectureEntry)) {
                            mIsInTrackLectureEntry = true;
                        } else if (mIsInTrackLectureEntry && localName.equalsIgnoreCase(kMediaID)) {
                            dataString = "";
                        }
                    } else if (mIsInContentsEntry) {
                        // In contents, a mediaid anywhere, inside a lecture or not, sets the page
                        // file name; the last one wins.
                        if (localName.equalsIgnoreCase(kMediaID)) {
                            dataString = "";
                        } else if (localName.equalsIgnoreCase(kLectureEntry)) {
                            mIsInContentsLectureEntry = true;
                        } else if (mIsInContentsLectureEntry) {
                            if (localName.equalsIgnoreCase(kLectureIndex) || localName.equalsIgnoreCase(kLectureCoordinate)) {
                                dataString = "";
                            }
                        }
                    } else {
                        // Any other element directly inside the root resets the buffer, which is
                        // how the "extra" text is captured.
                        dataString = "";
                    }
                }
            }
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry = false;
        } else {
            if (mIsInRootEntry) {
                // The finished item joins the list in document order.
                if (localName.equalsIgnoreCase(kTrackEntry)) {
                    mIsInTrackEntry = false;
                    if (mCrrTrackItem != null) {
                        mArrayOfTrackItems.add(mCrrTrackItem);
                        mCrrTrackItem = null;
                    }

                } else if (localName.equalsIgnoreCase(kContentsEntry)) {
                    mIsInContentsEntry = false;
                    if (mCrrContentsItem != null) {
                        mArrayOfContentsItems.add(mCrrContentsItem);
                        mCrrContentsItem = null;
                    }

                } else {
                    if (mIsInTrackEntry) {
                        if (localName.equalsIgnoreCase(kTrackIndex)) {
                            try {
                                // A non-numeric index is logged and leaves the field as it was.
                                mCrrTrackItem.mTrackIndex = Integer.parseInt(dataString);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (localName.equalsIgnoreCase(kTrackTitle)) {
                            mCrrTrackItem.mTitleName = dataString;
                        } else if (localName.equalsIgnoreCase(kTrackSubtitle)) {
                            mCrrTrackItem.mSubTitleName = dataString;
                        } else if (localName.equalsIgnoreCase(kTrackDays)) {
                            mCrrTrackItem.mDays = dataString;
                        } else if (localName.equalsIgnoreCase(kTrackLevel)) {
                            try {
                                mCrrTrackItem.mContentLevel = Integer.parseInt(dataString);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        else if (localName.equalsIgnoreCase(kLectureEntry)) {
                            mIsInTrackLectureEntry = false;
                        } else if (mIsInTrackLectureEntry && localName.equalsIgnoreCase(kMediaID)) {
                            // When a track has several lectures, the last mediaid becomes
                            // mPdfName.
                            mCrrTrackItem.mPdfName = dataString;
                        }

                    } else if (mIsInContentsEntry) {
                        if (localName.equalsIgnoreCase(kMediaID)) {
                            mCrrContentsItem.contentsPageFilename = dataString;
                        } else if (localName.equalsIgnoreCase(kLectureEntry)) {
                            mIsInContentsLectureEntry = false;
                        } else if (mIsInContentsLectureEntry) {
                            if (localName.equalsIgnoreCase(kLectureIndex)) {
                                // Reset to 0 first, so an index that fails to parse keys the next
                                // coordinate under 0.
                                mCrrLectureIndex = 0;
                                try {
                                    mCrrLectureIndex = Integer.parseInt(dataString);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            } else if (localName.equalsIgnoreCase(kLectureCoordinate)) {
                                // Expects "left,top,right,bottom", e.g. "10,20,110,60" gives a
                                // Rect with left 10, top 20, right 110 and bottom 60, stored under
                                // the current lecture index. Any other part count is skipped.
                                // Parts are not trimmed, so "10, 20,110,60" fails at the second
                                // part; parsing stops at the first bad part, later sides stay 0,
                                // and the rect is still stored. A repeated index overwrites the
                                // earlier rect.
                                String[] coordinates = dataString.split(",");
                                if (4 == coordinates.length) {
                                    Rect rect = new Rect();
                                    try {
                                        rect.left = Integer.parseInt(coordinates[0]);
                                        rect.top = Integer.parseInt(coordinates[1]);
                                        rect.right = Integer.parseInt(coordinates[2]);
                                        rect.bottom = Integer.parseInt(coordinates[3]);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    mCrrContentsItem.mapOfCoordinates.put(mCrrLectureIndex, rect);
                                }
                            }
                        }
                    } else {
                        if (localName.equalsIgnoreCase(kAttrExtra)) {
                            // Only the text of the last "extra" element is kept.
                            mExtraXml = dataString;
                        }
                    }
                }
            }
        }
    }

    public void characters(char[] ch, int start, int length) {
        // A null array adds nothing to the buffer.
        if (ch == null) {
            dataString += "";
        } else {
            dataString += new String(ch, start, length);
        }
    }
}
