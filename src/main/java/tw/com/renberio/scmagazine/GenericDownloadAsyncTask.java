/*
 * Fetches a URL's body as text with an HTTP GET on a background thread, while a spinner dialog
 * shows a message given by the caller. onPreExecute builds and shows the dialog on the UI thread.
 * doInBackground connects, reads the body through readIt and records any failure in mErrorCode.
 * Then onPostExecute, or onCancelled if the task was cancelled, dismisses the dialog. Only
 * onPostExecute calls the listener, passing either the body text or a failure call chosen from
 * mErrorCode and the result.
 */
package tw.com.renberio.scmagazine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GenericDownloadAsyncTask extends AsyncTask<String, Integer, String> {

	public interface GenericDownloadListener {
		void onGenericDownloadConnectionFailure();
		
		void onGenericDownloadSuccessfully(String response);
	}
	
	private static final int ERROR_URL = 1;
	private static final int ERROR_EXCEPTION = 2;
	
	private Context mContext = null;
	private GenericDownloadListener mListener = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Zero means success. It is written by doInBackground on the worker thread and read in
     * onPostExecute, which AsyncTask runs after doInBackground returns.
     */
    private int mErrorCode = 0;
    private String mMessageTip = "";
    
	public GenericDownloadAsyncTask(Context context, GenericDownloadListener listener, String strMsg) {
		mContext = context;
		mListener = listener;
		mMessageTip = strMsg;
	}
	
	@Override
	protected void onCancelled(String result) 
	{
		// AsyncTask calls this instead of onPostExecute after cancellation, so the dialog from
		// onPreExecute is closed here and no listener method fires.
		mProgressDialog.dismiss();
	}
    
    @Override
    protected void onPreExecute() 
    {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mMessageTip);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMax(100);
		mProgressDialog.show();        
    }
	
	@Override
	protected String doInBackground(String... params) {
		// Only the first parameter is used, and it is taken as the URL to fetch.
		String strUrl = params[0];
		
		InputStream is = null;
		String strData = null;
        HttpURLConnection urlConnection = null;

        try {
			URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 15 s to connect and 10 s per read. A timeout surfaces
            // as an exception and ends in ERROR_EXCEPTION.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            
            int response = urlConnection.getResponseCode();
            
            is = urlConnection.getInputStream();
            
			// For a status of 400 or above, getInputStream throws, so such replies end in
			// ERROR_EXCEPTION rather than reaching here.
			mErrorCode = 0;

            strData = readIt(is);
        }catch(MalformedURLException e) {
			mErrorCode = ERROR_URL;
			e.printStackTrace();
        }catch(Exception e) {
			mErrorCode = ERROR_EXCEPTION;
			e.printStackTrace();	
	    }finally{
	    	if(urlConnection != null){
	            urlConnection.disconnect();
	        }
	        // Makes sure that the InputStream is closed after the app is finished using it.
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException e) {
	    			// A failed close still marks the task as failed, so a body already read gives
	    			// way to the failure callback in onPostExecute.
	    			mErrorCode = ERROR_EXCEPTION;
		            e.printStackTrace();
	            }
	        }	    	
	    }
		
        return strData;
	}
	
    @Override
    protected void onPostExecute(String result) {
    	mProgressDialog.dismiss();
    	
    	// An empty body also counts as failure: a reply with no content gives "" and calls
    	// onGenericDownloadConnectionFailure. With no listener, neither branch does anything.
    	if(mErrorCode != 0 || result == null || result.length() == 0){
            if(mListener != null) {
            	mListener.onGenericDownloadConnectionFailure();
            	return;
            }
    	}
		
		if(mListener != null) {
			mListener.onGenericDownloadSuccessfully(result);
		}
    }
    
    // Reads an InputStream and converts it to a String.
    private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");        
        // The stream is copied in chunks of up to 1024 chars, appending only the count each read
        // returns. For example, a 2500-char body might arrive as 1024, 1024 and 452 chars before
        // read returns -1. The bytes are decoded as UTF-8 whatever charset the server declares.
        char[] rawBuffer = new char[1024];
        StringBuilder buffer = new StringBuilder();
        
        while(true) {
        	int readSize = reader.read(rawBuffer);
        	
        	if(-1 == readSize) break;
        	
        	buffer.append(rawBuffer, 0, readSize);
        }

        return buffer.toString();
    }    
}
