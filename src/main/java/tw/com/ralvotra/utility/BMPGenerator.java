package tw.com.ralvotra.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BMPGenerator 
{
	/** Size of the bitmap file header */
	static final int BITMAP_FILE_HEADER_SIZE = 14;

	/** Size of the bitmap info header */
	static final int BITMAP_INFO_HEADER_SIZE = 40;


	/**
	 * Encodes given DIB data into BMP representation by prepending a bitmap file header.
	 */
	public static byte[] encodeBMP(byte[] data) throws IOException{ 

		// The output is the input plus the 14-byte file header, so a 1000-byte DIB yields a
		// 1014-byte file; the check near the end relies on this.
		int size = data.length + BITMAP_FILE_HEADER_SIZE;
		ByteArrayOutputStream baos = new ByteArrayOutputStream( size ); 
		DataOutputStream dos = new DataOutputStream( baos ); 

		// write bmp file header
		dos.writeByte( 66 );  // B     
		dos.writeByte( 77 );  // M
		// BMP fields are little-endian while DataOutputStream writes big-endian, so each int is
		// byte-swapped first.
		dos.writeInt(swapEndian(size));  // size of file
		dos.writeInt(0);  // reserved

		ByteArrayInputStream in = new ByteArrayInputStream( data ); 
		// The skip of 14 plus the two bytes read puts the bit depth at offset 14 of the DIB data.
		in.skip(BITMAP_FILE_HEADER_SIZE);

		//  get bit depth
		int bpp = in.read() & 0xff | (in.read() & 0xff) << 8; 
		// Skipping 16 more bytes puts the colors-used field at offset 32 of the DIB data.
		in.skip(16); 

		//  get colors used
		int cu = in.read() & 0xff | (in.read() & 0xff) << 8 | (in.read() & 0xff) << 16 | (in.read() & 0xff) << 24;
		in.close();

		// A zero count means a full palette for depths of 8 or less, e.g. 8 bpp gives 256 entries,
		// and no palette above 8 bpp.
		if (cu <= 0){
			if (bpp>8){
				cu = 0;
			}
			else{
				cu = 1<<bpp;
			}
		}

		// offset of the pixel data (headers plus color table)
		dos.writeInt(swapEndian(BITMAP_INFO_HEADER_SIZE + BITMAP_FILE_HEADER_SIZE + cu * 4));

		dos.write(data,0,data.length);

		byte[] result = baos.toByteArray();
		baos.close();

		if(result.length != size){
			throw new RuntimeException("bad math"); 
		}

		return result; 
	}

	/**
	 * Reverses byte order, e.g. 0x11223344 becomes 0x44332211.
	 */
	static final int swapEndian(int i){
		return (i>>24)&0xff | ((i&0xff)<<24) | ((i>>8)&0xff)<<16 | ((i>>16)&0xff)<<8;
	}

	private BMPGenerator(){
	}
}
