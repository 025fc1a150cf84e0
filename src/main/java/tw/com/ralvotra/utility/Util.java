package tw.com.ralvotra.utility;

public class Util {

	/**
	 * Replaces every occurrence of target in the builder, in place.
	 */
	public static void replaceAll( StringBuilder builder, String target, String replacement ) {
		int index = builder.indexOf(target);
		while( index >= 0 ) {
			builder.replace(index, index + target.length(), replacement);
			index = builder.indexOf(target, index + replacement.length());
		}
	}
}
