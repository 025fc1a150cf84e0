/*
 * Decrypts data in place by XOR: modes 1 and 3 flip each byte's high bit (0x41 becomes 0xC1), and
 * modes 2 and 4 XOR with the key characters in a repeating cycle.
 */
package tw.com.ralvotra.renberio;

/** Decrypt data by mode */
public class SyDecrypt {
	
	private static final String ENC_KEY = "RENBERIO_ENC_KEY_PLACEHOLDER";
	
	private SyDecrypt() {	
	}
	
	public static void decrypt(int encryptMode, byte[] data) {
		int i;
		int len;
		int keyLen;
		
		if (1 == encryptMode || 3 == encryptMode) {
			len = data.length;
			for (i = 0; i < len; ++i) {
				data[i] ^= 0x80;
			}
		}
		else if (2 == encryptMode || 4 == encryptMode) {
			keyLen = ENC_KEY.length();
			len = data.length;
			for (i = 0; i < len; ++i) {
				data[i] ^= ENC_KEY.charAt(i%keyLen);
			}
		}
	}

}
