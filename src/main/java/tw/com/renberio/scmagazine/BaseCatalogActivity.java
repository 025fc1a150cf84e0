/*
 * Gives catalog screens a shared setup: four reading and progress DAOs opened in onCreate and
 * closed in onDestroy, plus two kinds of usage reports sent to a server. Each report has two
 * steps. A prepare method turns pending local records into JSON text of the form {"data":[...]}.
 * An upload method then fetches an access token, URL-encodes it, and posts the JSON together with
 * the token. Local records are cleared only when the reply carries DATA[0].SUCCESS equal to 1, so
 * after a failed upload they stay pending for the next attempt.
 */
package tw.com.renberio.scmagazine;

import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Base catalog activity class
public abstract class BaseCatalogActivity extends AppCompatActivity {
    // Common Constants
    public static final String DEVICE_ID_KEY = "DeviceID";
    public static final String ESHOP_ACCOUNT_KEY = "EShopAccount";

    // Common Instance Variables
    protected String mDeviceID = null;
    /**
     * Both stay null until a subclass assigns them; the prepare methods read them to fill uid and
     * device_id.
     */
    protected String mEShopAccount = null;

    // Common DAO Objects
    protected ReadingFlagsDAO mReadingFlagsDAO = null;
    /**
     * Created and opened in onCreate and closed in onDestroy, so they are usable only between
     * those callbacks; a subclass overriding onCreate must call super first.
     */
    protected ReadingProgressDAO mReadingProgressDAO = null;
    protected PdfProgressDAO mPdfProgressDAO = null;
    protected TeachingProgressDAO mTeachingDAO = null;

    // Common Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // DAO initializations
        mReadingFlagsDAO = new ReadingFlagsDAO(BaseCatalogActivity.this, getString(R.string.reading_flags_db));
        // Each DAO is opened right after it is built, on a database whose name comes from a string
        // resource.
        mReadingFlagsDAO.open();
        mReadingProgressDAO = new ReadingProgressDAO(BaseCatalogActivity.this, getString(R.string.reading_progress_db));
        mReadingProgressDAO.open();
        mPdfProgressDAO = new PdfProgressDAO(BaseCatalogActivity.this, getString(R.string.pdf_progress_db));
        mPdfProgressDAO.open();
        mTeachingDAO = new TeachingProgressDAO(BaseCatalogActivity.this, getString(R.string.teaching_progress_db));
        mTeachingDAO.open();
    }

    @Override
    protected void onDestroy() {
        // The null checks let onDestroy run even if onCreate stopped before creating every DAO.
        super.onDestroy();

        // DAO close and destroy
        if (mReadingFlagsDAO != null) {
            mReadingFlagsDAO.close();
        }
        if (mReadingProgressDAO != null) {
            mReadingProgressDAO.close();
        }
        if (mPdfProgressDAO != null) {
            mPdfProgressDAO.close();
        }
        if (mTeachingDAO != null) {
            mTeachingDAO.close();
        }
    }

    // Common function for preparing magAccess data
    protected @Nullable String prepareMagAccessData() {
        // Returns null when reporting is disabled, a shared DAO is missing, or no record is
        // pending; uploadMagAccessData treats null as nothing to send.
        if (!GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
            return null;
        }

        PurchasedDAO purchasedDAO = PurchasedDAO.getSharedInstance();
        if (purchasedDAO == null) {
            return null;
        }

        MagAccessDAO magAccessDAO = MagAccessDAO.getSharedInstance();
        if (magAccessDAO == null) {
            return null;
        }

        // Only records marked as updated are read; uploadMagAccessData resets those marks after a
        // confirmed upload.
        ArrayList<MagAccessItem> magAccessItems = magAccessDAO.getArrayOfUpdateAccessItems();
        if (magAccessItems == null || magAccessItems.size() == 0) {
            return null;
        }

        // For example, version "1.2" with code 7 gives "1.2 (Build 7)".
        String appVersion = String.format(Locale.getDefault(), "%s (Build %d)", GlobalHelper.getAppVersion(BaseCatalogActivity.this),
                GlobalHelper.getAppVersionCode(BaseCatalogActivity.this));

        JSONArray jsonData = new JSONArray();
        for (MagAccessItem item : magAccessItems) {
            // These defaults apply when the book has no purchase record or none of the tested bits
            // is set.
            int userType = 2;
            int orderType = 3;
            String uid = null;
            PurchasedItem purchasedItem = purchasedDAO.getPurchasedItem(item.bookID);
            if (purchasedItem != null) {
                // The bit tests are exclusive and run in this order. sourceFlags 0x06 takes the
                // first branch: userType 4, orderType 2, uid from mEShopAccount. With only 0x10
                // set, orderType becomes 2 while userType stays 2.
                if ((purchasedItem.sourceFlags & 0x02) != 0) {
                    // 學生訂閱
                    userType = 4;
                    orderType = 2;
                    uid = mEShopAccount;
                } else if ((purchasedItem.sourceFlags & 0x04) != 0) {
                    // GooglePlay 自動續訂
                    userType = 6;
                    orderType = 2;
                } else if ((purchasedItem.sourceFlags & 0x10) != 0) {
                    // GoerpgePAD
                    orderType = 2;
                }
            }
            // The device ID is used as uid in every case except the 0x02 one, and also in that
            // case when mEShopAccount is null.
            if (uid == null) {
                uid = mDeviceID;
            }

            JSONObject jsonBookItem = new JSONObject();
            try {
                jsonBookItem.put("user_type", userType);
                // uid is left out of the record when both the account and the device ID are null.
                if (uid != null) {
                    jsonBookItem.put("uid", uid);
                }
                jsonBookItem.put("book_id", item.bookID);
                // 試讀訂單
                if (BookItem.isTrialBook(item.bookID)) {
                    // A trial ID ending in "_50" always reports order_type 1, ahead of the
                    // user-type rule.
                    jsonBookItem.put("order_type", 1);
                } else if (userType == 4 || userType == 6) {
                    jsonBookItem.put("order_type", 2);
                } else {
                    jsonBookItem.put("order_type", orderType);
                }
                jsonBookItem.put("bookid_type", getAppBookType());
                // Characters 2 to 5 of the ID are read as the year and 6 to 7 as the month, so
                // "XY123405" gives 1234 and 5. A shorter or non-numeric ID throws an exception
                // that is not a JSONException, so it escapes this method.
                jsonBookItem.put("bookid_year", Integer.valueOf(item.bookID.substring(2, 6)));
                jsonBookItem.put("bookid_month", Integer.valueOf(item.bookID.substring(6, 8)));
                jsonBookItem.put("device_platform", 3); // this is a fix value for android platform
                // Manufacturer and model are joined with no separator.
                jsonBookItem.put("device_platform_string", String.format("%s%s", Build.MANUFACTURER, Build.MODEL));
                jsonBookItem.put("device_version", Build.VERSION.RELEASE);
                jsonBookItem.put("debug", false ? 1 : 0);
                jsonBookItem.put("program_version", appVersion);
                jsonBookItem.put("device_id", mDeviceID);
                jsonBookItem.put("bookid_download", 1);
                // A 14-character yyyyMMddHHmmss value is rewritten as "yyyy-MM-dd HH:mm:ss"; a
                // null or shorter value leaves the key out, and extra characters are ignored.
                if (item.downloadedTime != null && item.downloadedTime.length() >= 14) {
                    jsonBookItem.put("app_download_time", String.format("%s-%s-%s %s:%s:%s",
                            item.downloadedTime.substring(0, 4), item.downloadedTime.substring(4, 6),
                            item.downloadedTime.substring(6, 8), item.downloadedTime.substring(8, 10),
                            item.downloadedTime.substring(10, 12), item.downloadedTime.substring(12, 14)));
                }
                jsonBookItem.put("bookid_open", item.openCount);
                if (item.latestOpenTime != null && item.latestOpenTime.length() >= 14) {
                    jsonBookItem.put("app_open_time", String.format("%s-%s-%s %s:%s:%s",
                            item.latestOpenTime.substring(0, 4), item.latestOpenTime.substring(4, 6),
                            item.latestOpenTime.substring(6, 8), item.latestOpenTime.substring(8, 10),
                            item.latestOpenTime.substring(10, 12), item.latestOpenTime.substring(12, 14)));
                }

                // A JSONException drops only this record; the loop continues with the rest.
                jsonData.put(jsonBookItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject jsonObject = new JSONObject();
        String jsonPostDataText = null;
        try {
            // Null is returned only if wrapping the array or serializing it fails.
            jsonObject.put("data", jsonData);
            jsonPostDataText = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonPostDataText;
    }

    // Common function for uploading magAccess data
    protected void uploadMagAccessData(@Nullable final String updatedAccessData) {
        // The prepare methods return null when nothing is pending, so this call then does nothing.
        if (updatedAccessData == null || updatedAccessData.length() == 0) {
            return;
        }

        // The token request uses its own post data and URL from string resources; the report
        // itself goes only in the second request.
        final String paramPostData = getString(R.string.sc_get_token_post_data);
        String url = getString(R.string.url_sc_get_token);
        // Both requests run asynchronously: this method returns as soon as the token task is
        // queued, and the callbacks run later.
        ObtainTokenAsyncTask obtainTokenAsyncTask = new ObtainTokenAsyncTask(BaseCatalogActivity.this, new ObtainTokenAsyncTask.ObtainTokenResultListener() {
            @Override
            public void onObtainTokenSuccessfully(String token) {
                if (token != null && token.length() > 0) {
                    String encodedToken = "";
                    try {
                        // The token is URL-encoded because it goes into a form body. Java always
                        // supports UTF-8, so the empty fallback, which skips the upload, is not
                        // expected to be used.
                        encodedToken = URLEncoder.encode(token, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (encodedToken != null && encodedToken.length() > 0) {
                        // 上傳讀取與開啟紀錄
                        doUploadAccessData(encodedToken, updatedAccessData, new UploadDataResultListener() {
                            @Override
                            public void uploadDataResult(boolean isSuccess) {
                                // Only a confirmed success clears pending state; a rejection,
                                // connection failure or token failure leaves the records for the
                                // next cycle.
                                if (isSuccess) {
                                    MagAccessDAO magAccessDAO = MagAccessDAO.getSharedInstance();
                                    if (magAccessDAO != null) {
                                        // 清除所有暫存的未上傳訊息
                                        magAccessDAO.resetAllUpdateFlag();
                                    }
                                }
                            }
                        });
                    }
                }
            }

            // A token failure does nothing, so the report stays pending.
            @Override
            public void onObtainTokenFailed(String token) {
            }
        });
        obtainTokenAsyncTask.execute(url, paramPostData);
    }

    // Upload user data to server
    protected boolean doUploadAccessData(@Nullable final String token, @Nullable final String uploadData,
                                         @Nullable final UploadDataResultListener resultListener) {
        // Returns false without sending when the token or data is empty or there is no listener.
        // True means a request was queued, not that it succeeded.
        if (token == null || token.length() == 0 || uploadData == null || uploadData.length() == 0) {
            return false;
        }
        if (resultListener == null) {
            return false;
        }

        String url = getString(R.string.url_sc_upload_downloading_opening_data);
        // Form body with two fields; for example, token abc gives
        // post_data=<json>&oauth_token=abc.
        String postData = String.format("post_data=%s&oauth_token=%s", uploadData, token);
        GenericPostDataAsyncTask postDataAsyncTask = new GenericPostDataAsyncTask(BaseCatalogActivity.this, new GenericPostDataAsyncTask.GenericPostDataListener() {
            @Override
            public void onGenericPostDataSuccessfully(String resultText) {
                JSONObject jsonObject = null;
                try {
                    // A reply that is not JSON ends up as isSuccess false.
                    jsonObject = new JSONObject(resultText);
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsonObject = null;
                }

                boolean isSuccess = false;
                if (jsonObject != null) {
                    try {
                        // Success needs a reply like {"DATA":[{"SUCCESS":1}]}; a missing key, an
                        // empty array or any other value gives false.
                        JSONArray dataArray = jsonObject.getJSONArray("DATA");
                        JSONObject resultDataJson = dataArray.getJSONObject(0);
                        int successNo = resultDataJson.getInt("SUCCESS");
                        if (1 == successNo) {
                            isSuccess = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Each of the two callbacks reports to the listener once.
                resultListener.uploadDataResult(isSuccess);
            }

            @Override
            public void onGenericPostDataConnectionFailure() {
                // A connection failure is reported as false, the same as a rejection by the
                // server.
                resultListener.uploadDataResult(false);
            }
        });
        postDataAsyncTask.execute(url, postData);

        return true;
    }

    /**
     * Builds the same kind of {"data":[...]} text from stored feature-usage items. Here order_type
     * comes from each item, and only user_type and uid depend on purchase bits.
     */
    protected @Nullable String prepareFuncUsageData() {
        if (!GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
            return null;
        }

        PurchasedDAO purchasedDAO = PurchasedDAO.getSharedInstance();
        if (purchasedDAO == null) {
            return null;
        }

        MagFuncUsageDAO magFuncUsageDAO = MagFuncUsageDAO.getSharedInstance();
        if (magFuncUsageDAO == null) {
            return null;
        }

        // Reads every stored usage item; uploadFuncUsageData deletes them all after a confirmed
        // upload.
        ArrayList<MagFuncUsageItem> magFuncUsageItems = magFuncUsageDAO.getArrayOfUsageItems();
        if (magFuncUsageItems == null || magFuncUsageItems.size() == 0) {
            return null;
        }

        String appVersion = String.format(Locale.getDefault(), "%s (Build %d)", GlobalHelper.getAppVersion(BaseCatalogActivity.this),
                GlobalHelper.getAppVersionCode(BaseCatalogActivity.this));

        JSONArray jsonData = new JSONArray();
        for (MagFuncUsageItem item : magFuncUsageItems) {
            int userType = 2;
            String uid = null;
            PurchasedItem purchasedItem = purchasedDAO.getPurchasedItem(item.bookID);
            if (purchasedItem != null) {
                // Bit 0x02 wins over 0x04, and bit 0x10 has no effect here; for example, flags
                // 0x12 give userType 4.
                if ((purchasedItem.sourceFlags & 0x02) != 0) {
                    // 學生訂閱
                    userType = 4;
                    uid = mEShopAccount;
                } else if ((purchasedItem.sourceFlags & 0x04) != 0) {
                    // GooglePlay 自動續訂
                    userType = 6;
                }
            }
            if (uid == null) {
                uid = mDeviceID;
            }

            JSONObject jsonBookItem = new JSONObject();
            try {
                jsonBookItem.put("user_type", userType);
                if (uid != null) {
                    jsonBookItem.put("uid", uid);
                }
                jsonBookItem.put("book_id", item.bookID);
                jsonBookItem.put("mode", item.magMode);
                jsonBookItem.put("lesson", item.magLesson);
                jsonBookItem.put("order_type", item.magOrderType);
                jsonBookItem.put("bookid_type", getAppBookType());
                // Uses the same fixed ID positions, with the same uncaught exceptions on short or
                // non-numeric IDs, as the access report.
                jsonBookItem.put("bookid_year", Integer.valueOf(item.bookID.substring(2, 6)));
                jsonBookItem.put("bookid_month", Integer.valueOf(item.bookID.substring(6, 8)));
                jsonBookItem.put("device_platform", 3); // this is a fix value for android platform
                jsonBookItem.put("device_platform_string", String.format("%s%s", Build.MANUFACTURER, Build.MODEL));
                jsonBookItem.put("device_version", Build.VERSION.RELEASE);
                jsonBookItem.put("debug", false ? 1 : 0);
                jsonBookItem.put("program_version", appVersion);
                jsonBookItem.put("device_id", mDeviceID);
                // Times and second counts are sent as stored, without reformatting.
                jsonBookItem.put("begin_time", item.beginTimeText);
                jsonBookItem.put("entry_time", item.entryTimeText);
                jsonBookItem.put("total_read_time", item.readingSeconds);
                jsonBookItem.put("total_play_time", item.playingSeconds);

                jsonData.put(jsonBookItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject jsonObject = new JSONObject();
        String jsonPostDataText = null;
        try {
            jsonObject.put("data", jsonData);
            jsonPostDataText = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonPostDataText;
    }

    /**
     * Follows the same token-then-post flow as uploadMagAccessData; on success it removes the
     * usage items instead of resetting flags.
     */
    protected void uploadFuncUsageData(@Nullable final String funcUsageData) {
        if (funcUsageData == null || funcUsageData.length() == 0) {
            return;
        }

        final String paramPostData = getString(R.string.sc_get_token_post_data);
        String url = getString(R.string.url_sc_get_token);
        ObtainTokenAsyncTask obtainTokenAsyncTask = new ObtainTokenAsyncTask(BaseCatalogActivity.this, new ObtainTokenAsyncTask.ObtainTokenResultListener() {
            @Override
            public void onObtainTokenSuccessfully(String token) {
                if (token != null && token.length() > 0) {
                    String encodedToken = "";
                    try {
                        encodedToken = URLEncoder.encode(token, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (encodedToken != null && encodedToken.length() > 0) {
                        // 上傳功能使用紀錄
                        doUploadFuncUsageData(encodedToken, funcUsageData, new UploadDataResultListener() {
                            @Override
                            public void uploadDataResult(boolean isSuccess) {
                                if (isSuccess) {
                                    MagFuncUsageDAO magFuncUsageDAO = MagFuncUsageDAO.getSharedInstance();
                                    if (magFuncUsageDAO != null) {
                                        // 清除所有暫存的未上傳訊息
                                        magFuncUsageDAO.removeAllUsageItems();
                                    }
                                }
                            }
                        });
                    }
                }
            }

            // A token failure is ignored, so the usage items stay stored.
            @Override
            public void onObtainTokenFailed(String token) {
            }
        });
        obtainTokenAsyncTask.execute(url, paramPostData);
    }

    // Upload user data to server
    protected boolean doUploadFuncUsageData(@Nullable final String token, @Nullable final String uploadData,
                                         @Nullable final UploadDataResultListener resultListener) {
        // Same preconditions and meaning of the return value as doUploadAccessData.
        if (token == null || token.length() == 0 || uploadData == null || uploadData.length() == 0) {
            return false;
        }
        if (resultListener == null) {
            return false;
        }

        // Posts to a different endpoint resource but parses the reply the same way.
        String url = getString(R.string.usr_sc_upload_func_usage_data);
        String postData = String.format("post_data=%s&oauth_token=%s", uploadData, token);
        GenericPostDataAsyncTask postDataAsyncTask = new GenericPostDataAsyncTask(BaseCatalogActivity.this, new GenericPostDataAsyncTask.GenericPostDataListener() {
            @Override
            public void onGenericPostDataSuccessfully(String resultText) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(resultText);
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsonObject = null;
                }

                boolean isSuccess = false;
                if (jsonObject != null) {
                    try {
                        JSONArray dataArray = jsonObject.getJSONArray("DATA");
                        JSONObject resultDataJson = dataArray.getJSONObject(0);
                        int successNo = resultDataJson.getInt("SUCCESS");
                        if (1 == successNo) {
                            isSuccess = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Called once, after DATA[0].SUCCESS has been checked as for access uploads.
                resultListener.uploadDataResult(isSuccess);
            }

            @Override
            public void onGenericPostDataConnectionFailure() {
                // A connection failure is reported as false.
                resultListener.uploadDataResult(false);
            }
        });
        postDataAsyncTask.execute(url, postData);

        return true;
    }

    /**
     * Maps the store_id resource to a number: "LT" gives 1, "SC" 2, "AD" 3, and any other value 0.
     */
    protected int getAppBookType() {
        String storeID = getString(R.string.store_id);
        if (storeID.compareTo("LT") == 0) {
            return 1;
        } else if (storeID.compareTo("SC") == 0) {
            return 2;
        } else if (storeID.compareTo("AD") == 0) {
            return 3;
        } else {
            return 0;
        }
    }

    // Upload callback listener
    protected interface UploadDataResultListener {
        /**
         * Receives true only when the server confirmed the upload.
         */
        void uploadDataResult(boolean isSuccess);
    }
}
