/*
 * Sends a text body to a URL with an HTTP POST on a background thread and passes the server's
 * reply to a listener, with no dialog of its own. doInBackground opens the connection and writes
 * params[1] as UTF-8. It accepts only a 200 status and reads the reply through readIt, setting
 * mErrorCode on each failure path it catches. onPostExecute then picks the listener's failure or
 * success method from mErrorCode and the result.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

//使用 POST 方式

public class GenericPostDataAsyncTask extends AsyncTask<String, Integer, String> {

	public interface GenericPostDataListener {
		void onGenericPostDataConnectionFailure();
		
		void onGenericPostDataSuccessfully(String response);
	}
	
	private static final int ERROR_URL = 1;
	private static final int ERROR_EXCEPTION = 2;
	private static final int ERROR_REPOSONSE = 3;
	
	private Context mContext = null;
	private GenericPostDataListener mListener = null;
    /**
     * Holds 0 on success, otherwise ERROR_URL, ERROR_EXCEPTION or ERROR_REPOSONSE. It is written
     * on the worker thread and read in onPostExecute.
     */
    private int mErrorCode = 0;
    
	public GenericPostDataAsyncTask(Context context, GenericPostDataListener listener) {
		mContext = context;
		mListener = listener;
	}
	
	/**
	 * No dialog is shown, so there is nothing to undo on cancellation. AsyncTask skips
	 * onPostExecute after a cancel, so the listener is not called.
	 */
	@Override
	protected void onCancelled(String result) 
	{
	}
    
    @Override
    protected void onPreExecute() 
    {
    }
	
	@Override
	protected String doInBackground(String... params) {
		// Callers must pass the URL and then the body. Both are read before the try block, so
		// fewer than two parameters throws out of doInBackground instead of becoming an error
		// code.
		String strUrl = params[0];
		String strParam = params[1];
		
		InputStream is = null;
		String strData = null;
        HttpURLConnection urlConnection = null;

        try {
			URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
                                    
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            // Output has to be enabled before getOutputStream can be used to send the request
            // body.
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            
            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, "UTF-8"));

            // The body goes out exactly as given, e.g. "a=1&b=2", with no Content-Type set here.
            // It is fully written and the streams closed before getResponseCode, which completes
            // the request and reads the status.
            writer.write(strParam);
            writer.flush();
            writer.close();
            outputStream.close();
            
            int response = urlConnection.getResponseCode();
            
            // Only 200 is accepted. Any other status, even 201 or 204, sets ERROR_REPOSONSE and
            // leaves the result null.
            if(HttpURLConnection.HTTP_OK == response) {
	            is = urlConnection.getInputStream();
			
				mErrorCode = 0;
	
	            strData = readIt(is);
            }else{
            	mErrorCode = ERROR_REPOSONSE;
            }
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
	    			// A failed close overrides an earlier success, so a body already read is
	    			// reported as a failure.
	    			mErrorCode = ERROR_EXCEPTION;
		            e.printStackTrace();
	            }
	        }	    	
	    }
		
        return strData;
	}
	
    @Override
    protected void onPostExecute(String result) {
    	// An empty reply with status 200 counts as success here and delivers "" to the listener.
    	// With no listener, neither branch has any effect.
    	if(mErrorCode != 0 || result == null){
            if(mListener != null) {
            	mListener.onGenericPostDataConnectionFailure();
            	return;
            }
    	}
		
		if(mListener != null) {
			mListener.onGenericPostDataSuccessfully(result);
		}
    }
    
    // Reads an InputStream and converts it to a String.
    private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
        // Reads up to 1024 chars at a time, appending only the count each read returns, until read
        // gives -1. Decoding is fixed to UTF-8.
        Reader reader = new InputStreamReader(stream, "UTF-8");        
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
