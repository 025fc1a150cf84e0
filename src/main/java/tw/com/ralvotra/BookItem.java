package tw.com.ralvotra;

import java.io.Serializable;

/**
 * One book of the bookcase's saved lists (ca/cs/csg/csn/st.bin): bought, subscribed, registered
 * by serial number or offered in the store.
 */
public class BookItem implements Serializable {

	/**
	 * Fixed so that the saved .bin lists stay readable after compatible changes.
	 */
	private static final long serialVersionUID = 1L;
	public String mBookID;
	public String mBookPrice;
	public String mBookTitle;
	public boolean mHasPurchase;
}
