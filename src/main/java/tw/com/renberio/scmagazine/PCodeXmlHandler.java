package tw.com.renberio.scmagazine;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects eBook entries (bid, bookName) and any error text, but only inside the
 * mebooks root.
 */
public class PCodeXmlHandler extends DefaultHandler {
    private final boolean DEBUG = false;
    private String TAG = PCodeXmlHandler.class.getSimpleName();

    private String mErrorMessage = null;

    // Parsing 狀態變數
    private boolean mIsInRootEntry = false;
    private boolean mIsInBookEntry = false;
    private ArrayList<BookItem> mArrayOfBooks = new ArrayList<BookItem>();
    private BookItem mCrrBookItem = null;

    // 這個 dataString 是為了維護 characters() 重複呼叫.
    private String dataString;

    // 定義 XML 的 Tag 名稱常數
    private static final String kRootEntry = "mebooks";
    private static final String kBookEntry = "eBook";
    private static final String kBookID = "bid";
    private static final String kBookTitleName = "bookName";
    private static final String kErrorEntry = "error";

    public PCodeXmlHandler() {
        super();
    }

    public ArrayList<BookItem> getArrayOfBooks() {
        return mArrayOfBooks;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public void startDocument() throws SAXException {
        // 當 Document 解析被開始的時候, 呼叫此 method
    }

    @Override
    public void endDocument() throws SAXException {
        // 當 Document 解析被結束的時候, 呼叫此 method
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException {
        // 當讀到一個 open tag 的時候，會呼叫此 method
        String entryName = localName;
        // Tag names are matched on localName, ignoring case, so namespace-aware parsing must be on
        // for localName to be filled.
        if (entryName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry = true;
            return;
        }

        if (!mIsInRootEntry) {                  // 如果不在 root entry 中就不理
            return ;
        }

        // 我們認為這一行最重要的資訊存在 localName.
        if (entryName.equalsIgnoreCase(kBookEntry)) { // 這是 Book 的開頭
            mIsInBookEntry = true;

            // A new BookItem starts at each eBook; it is added to the list only at the matching
            // close tag.
            mCrrBookItem = new BookItem();
        } else if (entryName.equalsIgnoreCase(kErrorEntry)) {
            dataString = "";
        } else {                                // 其他情況全收到 dataString 中
            if (mIsInBookEntry) {               // 在 book entry 中
                dataString = "";                    // 初始化 data 儲存變數
            } else {                            // 不是在 book entry 中
                dataString = "";
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // 當讀到一個 close tag 的時候，會呼叫此 method
        String entryName = localName;

        if (entryName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry = false;
            return;
        }

        if (!mIsInRootEntry) {                  // 如果不在 root entry 中就不理
            return ;
        }

        // Close tag 時 data 已經取得
        if (entryName.equalsIgnoreCase(kBookEntry)) { // 這是 Book 的結尾
            mIsInBookEntry = false;

            if (null != mCrrBookItem) {
                mArrayOfBooks.add(mCrrBookItem);
                mCrrBookItem = null;
            }
        } else if (entryName.equalsIgnoreCase(kErrorEntry)) {
            // The error text is whatever accumulated since the error start tag, including text of
            // any nested tags.
            mErrorMessage = dataString;
        } else {                                // 其他情況會存在 dataString 中
            if (mIsInBookEntry) {               // 在 book entry 中
                // Tags other than bid and bookName inside eBook are read but discarded.
                if (entryName.equalsIgnoreCase(kBookID)) {
                    if (null != mCrrBookItem) {
                        mCrrBookItem.bookID = dataString;
                    }
                } else if (entryName.equalsIgnoreCase(kBookTitleName)) {
                    if (null != mCrrBookItem) {
                        mCrrBookItem.bookTitleName = dataString;
                    }
                }
            }
        }
    }

    @Override
    public void characters(char[] chars, int start, int length) {
        // 當要存取 characters 的時候, 會呼叫此 method
        if (null == chars) {
            // If text arrives before any start tag inside the root, dataString is null;
            // concatenation turns it into the text "null…".
            dataString = "" + dataString;
        } else {
            dataString = dataString + (new String(chars, start, length));
        }
    }
}
