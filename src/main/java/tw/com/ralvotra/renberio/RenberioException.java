/*
 * Checked exception used by the book readers, optionally with a message.
 */
package tw.com.ralvotra.renberio;

public class RenberioException extends Exception{

	private static final long serialVersionUID = 3839266426180484420L;
	
	public RenberioException() {
		super();
	}
	public RenberioException(String message) {
		super(message);
	}
}
