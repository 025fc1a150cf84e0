package tw.com.ralvotra.utility;

public class SyDecrypt {
	
	public static void decrypt(int decType, byte[] var)
	{
		int i, varLen;
		// modes 1 and 3: flip the high bit of every byte
		if(1==decType || 3==decType){
			varLen = var.length;
			for(i=0; i<varLen; ++i)
				var[i] ^= 0x80;
		}
		// modes 2 and 4: XOR with a repeating key
		else if(2==decType || 4==decType){
			// Each byte is XORed with the key character at i modulo the key length.
			String decTypeStr = "SY_XOR_KEY_PLACEHOLDER";
			int decTypeStrSize = decTypeStr.length();
			for(i=0; i<var.length; ++i)
				var[i] ^= decTypeStr.charAt(i%decTypeStrSize);
		}
	}    
	
	// private constructor, may not call constructor of this class. Static class methods always called like SyDecrypt.decrypt()
	private SyDecrypt() {
		// Exists only to defeat instantiation
	}
	
}
