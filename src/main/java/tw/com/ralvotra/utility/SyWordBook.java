/*
 * SyBook subclass whose getT always returns null.
 */
package tw.com.ralvotra.utility;

public class SyWordBook<T> extends SyBook<T> {

	public SyWordBook(int initBooks) {
		super(initBooks);
	}

	@Override
	protected T getT() {
		return null;
	}

}
