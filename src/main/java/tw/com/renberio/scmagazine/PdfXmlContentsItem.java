/*
 * One contents page: its file name plus a rectangle for each lecture index.
 */
package tw.com.renberio.scmagazine;

import android.graphics.Rect;

import java.util.HashMap;

public class PdfXmlContentsItem {
    String contentsPageFilename;
    HashMap<Integer, Rect> mapOfCoordinates = new HashMap<Integer, Rect>();
}
