package tw.com.ralvotra.utility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Read-only book file with the fixed-width fields of the SY header. The numbers of the item
 * headers are read by RandomAccessFile.readInt, so they are big-endian in the file.
 */
public class SyInputStream extends RandomAccessFile {

	public String mFileName;
	/**
	 * Read only by readFixedString2; it stays US-ASCII until setCharsetName is called.
	 */
	private Charset mCharset = StandardCharsets.US_ASCII;

	public SyInputStream( String fileName ) throws FileNotFoundException {
		super(fileName, "r");
		mFileName = fileName;
	}

	public void setCharsetName( String charsetName ) {
		// Charset.forName throws for an unknown name, and the previous charset is then kept.
		mCharset = Charset.forName(charsetName);
	}

	/**
	 * Reads an ASCII field of n bytes (tags, IDs); it ends at the first NUL, and the space padding
	 * is dropped. Throws EOFException when the file ends first.
	 */
	public String readFixedString( int n ) throws IOException {
		return decode(n, StandardCharsets.US_ASCII);
	}

	/**
	 * Reads a text field of n bytes (the title) in the charset set by setCharsetName.
	 */
	public String readFixedString2( int n ) throws IOException {
		return decode(n, mCharset);
	}

	/**
	 * Reads n ASCII decimal digits; a space counts as 0.
	 */
	public int readDigit( int n ) throws IOException {
		byte[] data = new byte[n];
		readFully(data);
		int value = 0;
		for( byte b : data ) {
			// Space padding reads as zero: " 42" gives 42, and "4 2" gives 402.
			if( b == ' ' )
				b = '0';
			// Any other byte, a sign included, fails; the offset in the message is the field's
			// first byte.
			if( b < '0' || b > '9' )
				throw new IOException("Not a digit field at " + (getFilePointer() - n));
			value = value * 10 + (b - '0');
		}
		return value;
	}

	private String decode( int n, Charset charset ) throws IOException {
		byte[] data = new byte[n];
		readFully(data);
		int end = 0;
		// Bytes after the first NUL are dropped; a field with no NUL uses all n bytes.
		while( end < n && data[end] != 0 )
			end++;
		return new String(data, 0, end, charset).trim();
	}
}
