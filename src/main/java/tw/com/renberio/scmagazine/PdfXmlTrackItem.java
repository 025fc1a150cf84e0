/*
 * Track entry from the PDF XML, adding the PDF file name taken from its lecture's mediaid.
 */
package tw.com.renberio.scmagazine;

public class PdfXmlTrackItem extends MetaXmlTrackItem {
    String mPdfName;
}
