package tw.com.ralvotra.utility;

public class Util {

	/**
	 * Replaces every occurrence of target in the builder, in place.
	 */
	public static void replaceAll( StringBuilder builder, String target, String replacement ) {
		int index = builder.indexOf(target);
		while( index >= 0 ) {
			builder.replace(index, index + target.length(), replacement);
			// The search resumes after the inserted text, so a replacement that contains target is
			// not replaced again: "a" to "aa" in "aa" gives "aaaa".
			index = builder.indexOf(target, index + replacement.length());
		}
	}

	/**
	 * Writes text into builder without its font tags: the opening "<font ...>" and the closing
	 * tag, which the article text writes with a backslash ("<\font>").
	 */
	public static void removeFontTag( String text, StringBuilder builder ) {
		builder.setLength(0);
		// (?i) covers both alternatives. The class [\\/] takes "<\font>" as well as "</font>".
		builder.append(text.replaceAll("(?i)<font[^>]*>|<[\\\\/]font>", ""));
	}

	/**
	 * Turns the article text's closing font tags ("<\font>") into HTML ones, in place.
	 */
	public static void replaceFontTag( StringBuilder builder ) {
		replaceAll(builder, "<\\font>", "</font>");
	}

	/**
	 * Writes text into builder with each line break turned into "<br>".
	 */
	public static void replaceCRLF( String text, StringBuilder builder ) {
		builder.setLength(0);
		builder.append(text);
		// "\r\n" must go first; otherwise its "\n" would become "<br>" and leave a stray "\r".
		replaceAll(builder, "\r\n", "<br>");
		replaceAll(builder, "\n", "<br>");
	}

	/**
	 * Removes each phonetic in square brackets, brackets included (they may nest), in place.
	 */
	public static void removePhonetic( StringBuilder builder ) {
		int begin = builder.indexOf("[");
		while( begin >= 0 ) {
			int depth = 0;
			int end = begin;
			for( ; end < builder.length(); ++end ) {
				char c = builder.charAt(end);
				if( c == '[' ) {
					++depth;
				} else if( c == ']' && --depth == 0 ) {
					break;
				}
			}
			// An unmatched "[" stops the loop, and it stays in the text along with everything
			// after it.
			if( end >= builder.length() ) {
				break;
			}
			builder.delete(begin, end + 1);
			// The search restarts at begin, because a bracket that followed the removed one now
			// sits there.
			begin = builder.indexOf("[", begin);
		}
	}
}
