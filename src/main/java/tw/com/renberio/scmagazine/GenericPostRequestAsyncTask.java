/*
 * Posts a text body to a URL on a background thread while a non-cancelable spinner dialog shows a
 * message given by the caller, then reports the reply to a listener. onPreExecute creates and
 * shows the dialog. doInBackground writes params[1] as UTF-8, accepts only status 200, reads the
 * reply with readIt and records failures in mErrorCode. onPostExecute, or onCancelled when the
 * task is cancelled, dismisses the dialog. Only onPostExecute calls the listener, choosing failure
 * or success from mErrorCode and the result.
 */
package tw.com.renberio.scmagazine;

import android.app.ProgressDialog;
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

public class GenericPostRequestAsyncTask extends AsyncTask<String, Integer, String> {

	public interface GenericPostRequestListener {
		void onGenericPostRequestConnectionFailure();
		
		void onGenericPostRequestSuccessfully(String response);
	}
	
	private static final int ERROR_URL = 1;
	private static final int ERROR_EXCEPTION = 2;
	private static final int ERROR_REPOSONSE = 3;
	
	private Context mContext = null;
	private GenericPostRequestListener mListener = null;
    private ProgressDialog mProgressDialog = null;
    private int mErrorCode = 0;
    /**
     * The text shown in the dialog. It is passed in by the caller and applied in onPreExecute.
     */
    private String mMessageTip = "";
    
	public GenericPostRequestAsyncTask(Context context, GenericPostRequestListener listener, String strMsg) {
		mContext = context;
		mListener = listener;
		mMessageTip = strMsg;
	}
	
	@Override
	protected void onCancelled(String result) 
	{
		// This relies on onPreExecute having created the dialog, which AsyncTask runs before the
		// background work starts.
		mProgressDialog.dismiss();
	}
    
    @Override
    protected void onPreExecute() 
    {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mMessageTip);
        // Back presses cannot close the dialog, so it stays up until onPostExecute or onCancelled
        // dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMax(100);
		mProgressDialog.show();        
    }
	
	@Override
	protected String doInBackground(String... params) {
		String strUrl = params[0];
		// The URL and the body are both required. They are read before the try block, so a missing
		// second parameter throws rather than setting an error code.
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
            // Output must be enabled before getOutputStream so the POST body can be sent.
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            
            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, "UTF-8"));

            // The body is written as given in UTF-8, e.g. "id=7&name=x", and no Content-Type is
            // set here. Closing the writer before getResponseCode makes sure the whole body is
            // sent before the status is read.
            writer.write(strParam);
            writer.flush();
            writer.close();
            outputStream.close();
            
            int response = urlConnection.getResponseCode();
            
            // Any status other than 200 leaves strData null and sets ERROR_REPOSONSE. A 500 reply,
            // for example, never reaches readIt.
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
	    			// Even after a full read, a failed close switches the outcome to the failure
	    			// callback.
	    			mErrorCode = ERROR_EXCEPTION;
		            e.printStackTrace();
	            }
	        }	    	
	    }
		
        return strData;
	}
	
    @Override
    protected void onPostExecute(String result) {
    	// The dialog is dismissed first, so it is gone whichever listener method runs next.
    	mProgressDialog.dismiss();
    	
    	// A 200 reply with an empty body still counts as success here and passes "" on. With no
    	// listener set, neither branch has any effect.
    	if(mErrorCode != 0 || result == null){
            if(mListener != null) {
            	mListener.onGenericPostRequestConnectionFailure();
            	return;
            }
    	}
		
		if(mListener != null) {
			mListener.onGenericPostRequestSuccessfully(result);
		}
    }
    
    // Reads an InputStream and converts it to a String.
    private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
        // Reads 1024 chars at a time into the builder, appending only what each read returned,
        // until -1 marks the end. Decoding is fixed to UTF-8.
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
