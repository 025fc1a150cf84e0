package tw.com.ralvotra;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the store's books by book ID ("bid"), largest first, so the newest issue leads, as the
 * app's bookshelf does.
 */
public class BookComparator implements Comparator<Map<String, String>> {

	@Override
	public int compare(Map<String, String> book, Map<String, String> book2) {
		// IDs compare as text, so "9" leads "10"; this matches number order only while IDs have
		// equal length.
		return book2.get("bid").compareToIgnoreCase(book.get("bid"));
	}
}
