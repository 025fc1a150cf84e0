package tw.com.ralvotra.renberio;

/**
 * A time value (milliseconds) of a sentence or a word in the article text.
 */
public class SyTime<T> {
	/**
	 * Set once in the constructor; there is no setter.
	 */
	private final T mValue;

	public SyTime(T value) {
		mValue = value;
	}

	public T getValue() {
		return mValue;
	}
}
