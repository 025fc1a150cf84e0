/*
 * Image book built on SyBook in which getT and getData(String) both return null.
 */
package tw.com.ralvotra.renberio;

import tw.com.ralvotra.utility.SyBook;
import tw.com.ralvotra.utility.SyItem;

public class SyImageBook<T> extends SyBook<T> {
	public SyImageBook(int encryptMode) {
		super(encryptMode);
	}

	@Override
	protected T getT() {
		return null;
	}
	
	public SyItem getData(String name) {
		SyItem data = null;
		return data;
	}
}
