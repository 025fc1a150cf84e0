/*
 * A Serializable record of a book's deliver id, name, open and focus strings, each starting as an
 * empty string instead of null. It is read and written only through its getters and setters.
 */
package tw.com.ralvotra;

import java.io.Serializable;

public class ChtBookStatus implements Serializable{

	/**
	 * Fixed id so that serialized instances stay readable while the fields do not change.
	 */
	private static final long serialVersionUID = 10002L;
	private String DeliverID = new String();
	private String open = new String();
	private String focus = new String();
	private String Name = new String();
	
	public String getDeliverID() {
		return DeliverID;
	}
	public void setDeliverID(String deliverID) {
		DeliverID = deliverID;
	}
	public String getOpen() {
		return open;
	}
	public void setOpen(String open) {
		this.open = open;
	}
	public String getFocus() {
		return focus;
	}
	public void setFocus(String focus) {
		this.focus = focus;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	
	
}
