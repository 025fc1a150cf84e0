/*
 * Checked exception thrown for a bad header tag or a refused text request.
 */
package tw.com.ralvotra.utility;

public class RenberioException extends Exception {
	
	private static final long serialVersionUID = 3839266426180484420L;

	public RenberioException(){
	}
	
	public RenberioException( String detailMessage ){
		super( detailMessage );
	}
}
