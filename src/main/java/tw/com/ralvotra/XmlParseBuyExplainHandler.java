/*
 * A SAX handler that collects the bid, icon, Delivery-ID, CHTBookName and CHTBookUrl text of each
 * eBook element into its own map, and adds that map to a list when the eBook closes. Text is
 * gathered per element: startElement clears dataString, characters appends each chunk, and
 * endElement stores the result under the name of the closing tag. The error, total_entries and
 * picurl values are kept in fields. updated_at is recognised, but its text is not stored, so
 * getUpdateAt returns null. Callers read the getters after parsing ends.
 */
package tw.com.ralvotra;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParseBuyExplainHandler extends DefaultHandler
{
  /**
   * D enables the extra end-tag and text logs only; startElement and characters log whatever its
   * value.
   */
  private boolean D = true;
  private String TAG = "chtmebook-XML-paraser";

  Map<String, String> chtmebookMap = new HashMap<String, String>();
  
  ArrayList<Map<String, String>> chtebookList = new ArrayList<Map<String, String>>();	
  
  private String dataString;
  
  private String _mError;
  
  private String _mUpdateat;
  
  private String _mTotalEntry;
  
  private String _mPicurl;

  @Override
  public void endDocument() throws SAXException
  {
    if (D) Log.d(TAG, "END");
  }
  
  public String getError(){
	  return _mError;
  }
  
  public String getRenberioCount(){
	  return _mTotalEntry;
  }
  
  public String getPicUrl(){
	  return _mPicurl;
  }
  
  
  public String getUpdateAt(){
	  return _mUpdateat;
  }
  
  /**
   * Returns the handler's own list, not a copy.
   */
  public ArrayList<Map<String, String>> getResult(){
	  return chtebookList;
  }
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
  {
	 
	  // Clearing here means dataString holds only text seen since the latest start tag, which
	  // suits leaf elements such as bid.
	  dataString = "";
	  Log.e(TAG, "<" + localName + ">");

	  if ( localName.equals("mebooks") || localName.equals("error")
		|| localName.equals("updated_at") || localName.equals("total_entries") || localName.equals("picurl"))
	  {

	  }
	  else if (localName.equals("eBook"))
	  {
		  // A fresh map for each eBook keeps entries apart. Values that close before the first
		  // eBook start go into the initial map, which reaches the list only if an eBook end
		  // follows.
		  chtmebookMap = new HashMap<String, String>();
	  }
	  else if (localName.equals("bid") || localName.equals("icon") || localName.equals("Delivery-ID") ||
			  localName.equals("CHTBookName") || localName.equals("CHTBookUrl"))
	  {
	  }
	  else
	  {
		Log.e("XML", "not support Tag<" + localName + ">");
	  }
	  
	}
  
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException
  {
	  
  	if (D)
		Log.e(TAG, "</" + localName + ">");

  	if ( localName.equals("mebooks"))
  	{
  		//Hmmm.... nothing need to do.
  	}
  	else if ( localName.equals("error"))
	{
  		_mError = dataString;
	}
  	else if ( localName.equals("updated_at"))
  	{
  	}
  	else if ( localName.equals("total_entries"))
  	{
  		_mTotalEntry = dataString;
  	}
  	else if ( localName.equals("picurl"))
  	{
  		_mPicurl = dataString;
  	}
  	else if ( localName.equals("eBook"))
	{
		// The list holds this map object itself. A child tag repeated within one eBook overwrites
		// the earlier value under the same key.
		chtebookList.add(chtmebookMap);
	}
	else if (localName.equals("bid"))
	{
		chtmebookMap.put("bid", dataString);
	}
	else if (localName.equals("icon"))
	{
		chtmebookMap.put("icon", dataString);
	}
	else if (localName.equals("Delivery-ID"))
	{
		chtmebookMap.put("Delivery-ID", dataString);
	}
	else if (localName.equals("CHTBookName"))
	{
		chtmebookMap.put("CHTBookName", dataString);
	}
	else if (localName.equals("CHTBookUrl"))
	{
		chtmebookMap.put("CHTBookUrl", dataString);
	}
  	else
	{
  		if (D)
			Log.e(TAG, "</" + localName + "--not implement Tag>");
	}

  }
  
  public void characters(char[] ch, int start, int length)
  {
	  Log.d("ParseServer",  new String(ch, start, length));
	  if (ch == null)
	  {
		  dataString = "" + dataString;
	  }
	  else
	  {
		  	  // SAX may split one element's text across several calls, so the chunks are joined
		  	  // rather than assigned.
		  	  dataString = dataString + new String(ch, start, length);
			  if (D) Log.e(TAG, "[" + dataString + "]");
	  }
  }


  public void startDocument() throws SAXException
  {
  }

}
