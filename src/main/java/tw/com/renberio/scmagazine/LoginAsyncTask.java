/*
 * Sends a login POST on a background thread and turns the JSON reply into one of three listener
 * callbacks. doInBackground writes the body, reads the response only on HTTP 200, and records a
 * failure kind in mErrorCode; onPostExecute, on the main thread, checks that field before it
 * parses anything. The expected reply is an object whose DATA array holds, in its first element,
 * SUCCESS and then either NICKNAME or ERROR. Each execute call must pass the URL and the post body
 * as its two parameters.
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginAsyncTask extends AsyncTask<String, Integer, String> {
    private Context mContext;
    private LoginResultListener mResultListener;
    /**
     * Zero means the request succeeded; it is set on the worker thread and read in onPostExecute,
     * which AsyncTask runs after doInBackground finishes.
     */
    private int                 mErrorCode;

    /**
     * These kinds are not told apart later: onPostExecute treats any nonzero value as the same
     * connection failure.
     */
    private static final int ERROR_URL        = 1;
    private static final int ERROR_EXCEPTION  = 2;
    private static final int ERROR_REPOSONSE  = 3;

    public LoginAsyncTask(Context context, LoginResultListener listener) {
        mErrorCode      = 0;
        mContext        = context;
        mResultListener = listener;
    }

    public interface LoginResultListener {
        void onLoginSuccessfully(String szNickname);
        void onLoginFailed(String errorMessage);
        void onLoginExceedMaxDevices();
    }

    /** Posts params[1] to the URL params[0] on a worker thread and returns the response body. */
    @Override
    protected String doInBackground(String... params) {
        InputStream is         = null;
        String      response   = null;
        HttpURLConnection urlConnection = null;
        try {
            // Fewer than two parameters throws inside the try and is recorded as ERROR_EXCEPTION.
            String szURL       = params[0];
            String szPostData  = params[1];
            URL url = new URL(szURL);
            urlConnection      = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 10 seconds for reading and 15 seconds for connecting.
            urlConnection.setReadTimeout(10*1000);
            urlConnection.setConnectTimeout(15*1000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            OutputStream os = urlConnection.getOutputStream();
            // The body is sent as UTF-8, and flushing and closing the writer completes it before
            // getResponseCode waits for the reply.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(szPostData);
            writer.flush();
            writer.close();
            os.close();

            // Any status other than 200, including other 2xx codes, leaves the response null and
            // sets ERROR_REPOSONSE.
            if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
                is = urlConnection.getInputStream();
                mErrorCode = 0;
                response = readIt(is);
            } else {
                mErrorCode = ERROR_REPOSONSE;
            }
        } catch (MalformedURLException e) {
            mErrorCode = ERROR_URL;
            e.printStackTrace();
        } catch (Exception e) {
            mErrorCode = ERROR_EXCEPTION;
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // A failure closing the stream marks an error even after the body was read, so
                    // onPostExecute then reports a connection failure.
                    mErrorCode = ERROR_EXCEPTION;
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    // Parses the login response and reports the result to the listener.
    @Override
    protected void onPostExecute(String result) {
        // A nonzero error, a null body or an empty body all give the same connection-failure
        // message, and JSON parsing is skipped.
        if ((0 != mErrorCode) || (result == null) || (result.length() == 0)) {
            if (mResultListener != null) {
                mResultListener.onLoginFailed(mContext.getString(R.string.msg_sc_connection_fail));
            }
            return;
        }
        if (mResultListener != null) {
            String szRootJSON = result;
            JSONObject json = null;
            try {
                // Unparseable text leaves json null, which ends below in the JSON format error
                // message.
                json = new JSONObject(szRootJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            boolean bLogInSuccess = false;
            String szNickname     = null;
            String szErrorMsg     = null;
            int    errorCode      = 0;
            if (json != null) {
                try {
                    // For example {"DATA":[{"SUCCESS":1,"NICKNAME":"Reader"}]} calls
                    // onLoginSuccessfully("Reader"); an empty DATA array throws and ends as the
                    // format error.
                    JSONArray jsonArray = json.getJSONArray("DATA");
                    JSONObject jsonObj  = jsonArray.getJSONObject(0);
                    int nSuccess        = jsonObj.getInt("SUCCESS");
                    if (1 == nSuccess) {
                        bLogInSuccess = true;
                        szNickname = jsonObj.getString("NICKNAME");
                    } else {
                        errorCode  = jsonObj.getInt("ERROR");
                        // ERROR values 1 to 4 map to fixed messages; any other value is put into
                        // the unknown-error format, so ERROR 7 gives that text with 7 filled in.
                        if (1 == errorCode) {
                            szErrorMsg = mContext.getString(R.string.msg_sc_login_no_such_account);
                        } else if (2 == errorCode) {
                            szErrorMsg = mContext.getString(R.string.msg_sc_login_password_error);
                        } else if (3 == errorCode) {
                            szErrorMsg = mContext.getString(R.string.msg_sc_login_system_error);
                        } else if (4 == errorCode) {
                            szErrorMsg = mContext.getString(R.string.msg_sc_login_exceed_devices);
                        } else {
                            String szErrorMsgFormat = mContext.getString(R.string.msg_sc_login_unknown_error);
                            szErrorMsg = String.format(Locale.getDefault(), szErrorMsgFormat, errorCode);
                        }
                    }
                } catch (JSONException e) {
                    // Because bLogInSuccess is set before NICKNAME is read, a reply with SUCCESS 1
                    // and no NICKNAME still ends as success with a null nickname.
                    e.printStackTrace();
                }
            }

            if (bLogInSuccess) {
                mResultListener.onLoginSuccessfully(szNickname);
            } else if (4 == errorCode) {
                mResultListener.onLoginExceedMaxDevices();
            } else {
                // A null message here means the reply parsed but lacked the expected keys, or did
                // not parse at all.
                if (null == szErrorMsg) {
                    szErrorMsg = mContext.getString(R.string.msg_sc_json_format_error);
                }
                mResultListener.onLoginFailed(szErrorMsg);
            }
        }
    }

    // Reads an InputStream and converts it to a String.
    private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
        Reader reader;
        // The stream is read in 1024-character chunks until read returns -1; closing the stream is
        // left to the finally block of doInBackground.
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[1024];

        StringBuilder sbJSON = new StringBuilder();
        do {
            int len = reader.read(buffer);
            if (-1 == len) {
                break;
            }
            sbJSON.append(buffer, 0, len);
        } while(true);

        return sbJSON.toString();
    }

    /**
     * No progress dialog or cancellation handling; a cancelled task calls no listener method.
     */
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onCancelled(String s) {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

}
