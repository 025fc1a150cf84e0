/*
 * Plain data holder pairing a vocabulary string and explanation with book, track and tag.
 */
package tw.com.renberio.scmagazine;

public class MyWordEntry {
	String bookID;
	int trackIndex;
	String vocabulary;
	String explanation;
	int tag;
}
