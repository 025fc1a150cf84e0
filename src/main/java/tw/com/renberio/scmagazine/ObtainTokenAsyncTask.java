/*
 * Posts a UTF-8 request body to a URL on a background thread and reads the whole reply as text.
 * Then, on the UI thread, it pulls an OAuth token out of the JSON reply and hands it to a
 * listener. doInBackground takes the URL and the body as its two parameters, records any failure
 * in mErrorCode and returns the reply or null. onPostExecute reads both mErrorCode and that
 * returned string to choose between the listener's failure and success callbacks. A null listener
 * means the result is dropped.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向 API Server 取得 Oauth token.
 */
public class ObtainTokenAsyncTask extends AsyncTask<String, Integer, String> {

    /**
     * 定義 Delegate interface function.
     * 當取得 Oauth token 失敗的時候, onObtainTokenFailed() 會被呼叫.
     * 若成功取得 Oauth token, onObtainTokenSuccessfully() 會被呼叫, 參數為 Oauth token.
     */
    public interface ObtainTokenResultListener {
        /**
         * Receives a user-facing message loaded from string resources, either the
         * connection-failure text or the JSON-format-error text.
         */
        public void onObtainTokenFailed(String message);

        public void onObtainTokenSuccessfully(String token);
    }

    /**
     * Values stored in mErrorCode, where 0 means no error.
     */
    private final static int ERROR_URL = 1;           // 連接字串有誤
    private final static int ERROR_EXCEPTION = 2;
    private final static int ERROR_REPOSONSE = 3;     // 伺服器回應非 200

    /**
     * Written by doInBackground on the background thread and read afterwards by onPostExecute. Any
     * nonzero value makes onPostExecute report a connection failure even when a reply string
     * exists.
     */
    private int mErrorCode = 0;

    /** 用來取得字串資源的 Context. */
    private Context mContext;

    /** Delegation, 用來回傳所需資訊. */
    private ObtainTokenResultListener mResultListener = null;

    /**
     * constructor.
     * @param c                 此 context.
     * @param resultListener    Delegation, 用來回傳所需資訊.
     */
    public ObtainTokenAsyncTask(Context c, ObtainTokenResultListener resultListener) {
        mContext = c;
        mResultListener = resultListener;
    }

    @Override
    protected void onPreExecute() {
        // 在 UI thread 執行 doInBackground()之前被呼叫
    }

    @Override
    protected String doInBackground(String... params) {
        // params[0] 為 URL, params[1] 為要 POST 的資料
        URL url;
        // Callers must pass at least two strings, URL first and body second, or this indexing
        // throws.
        String urlString = params[0];
        String data = params[1];

        HttpURLConnection http = null;
        InputStream in = null;
        String result = null;
        try {
            // A malformed URL returns null here before any connection exists, so the finally block
            // further down is not involved in that case.
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            mErrorCode = ERROR_URL;
            e.printStackTrace();
            return result;
        }
        try {
            int response;

            http = (HttpURLConnection) url.openConnection();
            http.setReadTimeout(10000);                     /*milliseconds*/
            http.setConnectTimeout(15000);                  /*milliseconds*/
            // POST with output enabled so the body can be written; input is enabled so the reply
            // can be read.
            http.setRequestMethod("POST");
            http.setDoInput(true);
            http.setDoOutput(true);

            // Write data
            http.connect();
            OutputStream os = http.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();

            // Asking for the status code waits for the server's reply to the written body. Any
            // status other than 200 returns null with ERROR_REPOSONSE, and the reply body is not
            // read.
            response = http.getResponseCode();
            if (HttpURLConnection.HTTP_OK != response) {
                mErrorCode = ERROR_REPOSONSE;
                return result;
            }

            in = http.getInputStream();
            // Cleared before reading, so a completed read leaves the code at 0 unless closing the
            // stream later fails.
            mErrorCode = 0;

            result = readIt(in);
        } catch (MalformedURLException e) {
            mErrorCode = ERROR_URL;
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            // Any other failure lands here, including IOExceptions such as connect or read
            // timeouts (15 s and 10 s set above).
            mErrorCode = ERROR_EXCEPTION;
            e.printStackTrace();
            return result;
        } finally {
            // Runs on every path after the URL check, including the early returns. If closing the
            // stream fails, mErrorCode becomes ERROR_EXCEPTION even though result was already
            // read, so onPostExecute reports failure.
            if (null != http) {
                http.disconnect();
            }

            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    mErrorCode = ERROR_EXCEPTION;
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String serverResponse) {
        // 在 UI thread 執行完 doInBackground() 之後被呼叫. Result 為 doInBackground() 的回傳值.
        if (0 != mErrorCode || null == serverResponse || 0 == serverResponse.length()) {
            // Connection failed
            if (null != mResultListener) {
                // Reached when mErrorCode is nonzero or the reply is null or empty.
                mResultListener.onObtainTokenFailed(mContext.getString(R.string.msg_sc_connection_fail));
            }
        } else {    // Connection successfully
            if (null != mResultListener) {
                // 先取出 JSON objects
                JSONObject responseObject = null;
                try {
                    // A reply that is not a JSON object leaves responseObject null, which ends in
                    // the format-error callback below.
                    responseObject = new JSONObject(serverResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 再取得 Oauth token
                String token = null;
                if (null != responseObject) {
                    try {
                        // Expects a reply shaped like {"data":[{"oauth_token":...}]}, and reads
                        // only the first element of "data". A missing key or an empty array
                        // throws, which leaves token null.
                        JSONArray data = responseObject.getJSONArray("data");
                        JSONObject authToken = data.getJSONObject(0);
                        token = authToken.getString("oauth_token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Every parse failure reaches this check through a null token and is reported as a
                // format error rather than a connection error.
                if (null == token) {
                    mResultListener.onObtainTokenFailed(mContext.getString(R.string.msg_sc_json_format_error));
                } else {
                    mResultListener.onObtainTokenSuccessfully(token);
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // 當呼叫 publishProgress() 時會在 UI Thread 執行
    }

    @Override
    protected void onCancelled(String result) {
        // 當呼叫 cancel()時會在 UI Thread 執行
    }

    /**
     * Decodes the stream as UTF-8 until end of stream and returns the concatenated text. An empty
     * body gives "", which onPostExecute treats as a connection failure. The underlying stream is
     * closed by the caller's finally block.
     */
    private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
        Reader reader;
        String myString;
        char buffer[] = new char[1024];
        StringBuilder builder = new StringBuilder();
        int l;

        reader = new InputStreamReader(stream, "UTF-8");

        // read returns -1 at end of stream. Only the l characters filled on each pass are
        // appended, because the buffer still holds characters from earlier passes.
        while (-1 != (l = reader.read(buffer))) {
            builder.append(buffer, 0, l);
        }

        myString = builder.toString();

        return myString;
    }
} // public class ObtainTokenAsyncTask
