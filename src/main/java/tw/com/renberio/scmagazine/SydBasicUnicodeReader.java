/*
 * Extracts a text block from a file that begins with the "SY" tag. getBasicUnicodeText checks the
 * path and the tag, reads an encryption key and a chapter count from the ASCII header, and works
 * out where the item records start. It then closes that stream and passes the path, offset and key
 * to loadText. loadText reopens the file as an item stream, scans items from that offset for the
 * one with ID "BAUNI", decrypts its leaf data with the key and decodes it as UTF-16LE. Every
 * failure path ends in null.
 */
package tw.com.renberio.scmagazine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import tw.com.ralvotra.utility.SyDecrypt;
import tw.com.ralvotra.utility.SyInputStream;
import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyItemInputStream;

public class SydBasicUnicodeReader   {
	private static final int SUBID_LENGTH = 8;
	private static final int CONTENTID_LENGTH = 10;
	private static final int BOOKID_LENGTH = 12;
	private static final int TITLENAME_LENGTH = 48;
	private static final int CHAPTER_INFO_SIZE = 40;
	private static final String SY_TAG = "SY";
	private static final int BT_ALL = 0x100;
	private static final int BT_HEAD_ONLY = 0x200;
	
	private static boolean isFileExist(String filePath) 
	{
		File file = new File(filePath);
		return file.exists();
	}
	
	/**
	 * Returns null for a null or empty path, a missing file, a header without the "SY" tag, an I/O
	 * error, or when loadText finds no text.
	 */
	public static String getBasicUnicodeText(String filePath) {
		
		if (filePath == null || filePath.length() == 0 )
		{
			return null;
		}
		else
		{
			if (isFileExist(filePath) == true)
			{
				SyInputStream sis;
				try 
				{
					sis = new SyInputStream(filePath);
					sis.setCharsetName("US-ASCII");
					String SYTag = sis.readFixedString(SY_TAG.length());
					if (0 != SYTag.compareTo(SY_TAG))
					{
						return null;
					}
					sis.readFixedString(CONTENTID_LENGTH);
					sis.readDigit(2);
					sis.readDigit(2);
					sis.readDigit(2);
					int encryptKey = sis.readDigit(2);
					sis.readDigit(2);
					sis.seek(sis.getFilePointer() + 4);
					int chapterNumber = (int)sis.readDigit(4);
					sis.seek(sis.getFilePointer() + BOOKID_LENGTH + SUBID_LENGTH + TITLENAME_LENGTH);
					if (chapterNumber == 0)
						chapterNumber = 1;
					// A chapter count of 0 is treated as 1. Items start 22 + 40 bytes past the
					// skipped ID and title fields, plus 40 bytes per chapter; for example, 3
					// chapters places them 22 + 40 + 120 = 182 bytes further on.
					long ls = sis.getFilePointer() + 22 + 40 + (chapterNumber * CHAPTER_INFO_SIZE);
					// The header stream is closed here because loadText opens its own stream on
					// the same file.
					sis.close();
					String unicodeText = loadText(filePath, ls, encryptKey);
					return unicodeText;
				} 
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
					return null;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					return null;
				}
			}
			else
			{
				return null;
			}
			

		}

	}
	
	private static String loadText(String filePath, long offset, int encyptKey)
	{

		SyItemInputStream sis;

		String unicodeString = null;
		try
		{
			sis = new SyItemInputStream(filePath);
			sis.setCharsetName("big5");
			sis.seek(offset);
			while (true)
			{
				SyItem item  = new SyItem();
				// The scan ends when no further item can be read, so a file without a "BAUNI" item
				// returns null.
				if (sis.readSyItem(item, BT_ALL) == false)
				{
					break;
				}
				if (item.mID.compareTo("BAUNI") == 0)
				{
					if (item.mLeafData != null)
					{
						// Decryption rewrites the leaf bytes in place before they are decoded. The
						// loop stops at the first "BAUNI" item even when that item has no leaf
						// data.
						SyDecrypt.decrypt(encyptKey, item.mLeafData);
						try 
						{
							unicodeString = new String(item.mLeafData, "UTF-16LE");
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}
			sis.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		return unicodeString;
	}
}
