package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import java.util.ArrayList;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyEditText;

public class ReadingContentActivity extends AppCompatActivity implements SyEditText.ClickTextSegment, ReadingBookmarkDialog.ReadingBookmarkDelegate,
        ReadingWordBankDialog.ReadingWordBankDelegate, ReadingSearchDialog.ReadingSearchDelegate,
        ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener, ReadingSleepSettingDialog.ReadingSleepSettingDelegate,
        ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate, ReadingNoteDialog.ReadingNoteDelegate {

    private String mBookRetailID;
    private String mSkuID;
    private boolean mBookIsTrial;
    private boolean mIsExplainingPurchased;
    private int[] mArrayOfDayNumber = null;
    private Button mBtnTeachingDate;

    private int mCrrTeachingDayNumber;
    private int mTeachingParagraphIndex = 0;         // paragraph index during teaching
    private int mLastTeachingProgress;
    private boolean mIsPlayingTeachingAudio = false;
    private String mCrrTeachingAudioFile = null;
    private String mCrrPdfAudioFile = null;
    private boolean mIsPdfAudioForTeaching = false;
    private String mCrrTeachingID;
    LinearLayout mLayoutTeachingPanel;

    private BillingClient mBillingClient = null;
    private ProductDetails mExplainingProductDetails = null;

    private void onPressTeachButton() {
        // Trial books ignore the teach button without showing anything.
        if (mBookIsTrial) {
            return;
        }

        if (mIsExplainingPurchased) {          // explaining course is purchased
            final SharedPreferences settings = this.getSharedPreferences("ReadingContentActivity", 0);
            // Once the user picks "no more tip", the download reminder is skipped and the list
            // opens directly.
            boolean bNoMoreTip = settings.getBoolean("NoMoreDownloadTip", false);
            if (!bNoMoreTip) {
                // The reminder appears only while some day files are missing. All three buttons
                // except cancel go on to the list.
                if (!areAllExplainingFilesDownloaded()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Set up the dialog box
                    builder.setMessage(R.string.msg_explaining_files_need_download);

                    // Set up the buttons
                    builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showExplainingListPanel();
                        }
                    });

                    builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setNeutralButton(this.getString(R.string.ok_no_more_tip), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("NoMoreDownloadTip", true);
                            // apply() writes the preference in the background. The value already
                            // read for this call is not affected.
                            editor.apply();

                            showExplainingListPanel();
                        }
                    });

                    builder.create().show();
                    // This return keeps the list from opening before the user answers the tip
                    // dialog.
                    return;
                }
            }

            showExplainingListPanel();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Set up the dialog box
            builder.setMessage(R.string.msg_purchase_explaining_course);

            String strButtonTitle;
            // Without product or one-time offer details, the button shows a plain OK label.
            // Pressing it then does nothing, because the purchase call ignores null details.
            if (mExplainingProductDetails != null) {
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = mExplainingProductDetails.getOneTimePurchaseOfferDetails();
                if (oneTimePurchaseOfferDetails != null) {
                    String priceValue = oneTimePurchaseOfferDetails.getFormattedPrice();
                    String foundValueToRemove = ".00";
                    // This drops a trailing ".00" so whole prices read cleanly: "$120.00" becomes
                    // "$120", while "$120.50" stays as it is. The check ignores case.
                    if (priceValue.substring(priceValue.length()-foundValueToRemove.length()).equalsIgnoreCase(foundValueToRemove)) {
                        priceValue = priceValue.substring(0, priceValue.length()-foundValueToRemove.length());
                    }
                    strButtonTitle = String.format(Locale.getDefault(), getString(R.string.msg_explaining_course_price), priceValue);
                } else {
                    strButtonTitle = this.getString(R.string.ok);
                }
            } else {
                strButtonTitle = this.getString(R.string.ok);
            }

            // Set up the buttons
            builder.setPositiveButton(strButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onPressPurchaseButton(mExplainingProductDetails);
                }
            });

            builder.setNegativeButton(this.getString(R.string.not_now), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }
    }

    private void onPressPurchaseButton(ProductDetails productdetails) {
        // Null product details start no billing flow.
        if (productdetails != null) {
            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productdetails)
                            .build()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Only "already owned" and "unavailable" get a message here. Other response codes,
            // including success, are not reported by this method.
            BillingResult billingResult = mBillingClient.launchBillingFlow(this, billingFlowParams);
            int responseCode = billingResult.getResponseCode();
            if (BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED == responseCode) {
                GlobalHelper.showMessage(this, R.string.msg_purchase_already_owned_item);
            } else if (BillingClient.BillingResponseCode.ITEM_UNAVAILABLE == responseCode) {
                GlobalHelper.showMessage(this, R.string.msg_purchase_unavailable_item);
            }
        }
    }

    private boolean areAllExplainingFilesDownloaded() {
        // With no day list or no retail ID, nothing counts as downloaded. The caller then shows
        // the download tip.
        if (mArrayOfDayNumber == null || mArrayOfDayNumber.length == 0) {
            return false;
        }

        if (mBookRetailID == null) {
            return false;
        }

        for (int currentDayNumber : mArrayOfDayNumber) {
            // The audio file name is chars 0–1 and 4–7 of the retail ID plus the day number padded
            // to two digits. For example, "AB12CDEF" with day 7 gives "ABCDEF07", so the file is
            // <storage>/<sku>/ABCDEF07.mp3. The retail ID must be at least 8 characters long.
            String fileName = String.format(Locale.getDefault(), "%s%s%02d", mBookRetailID.substring(0, 2), mBookRetailID.substring(4, 8), currentDayNumber);
            String audioFilePath = String.format(Locale.getDefault(), "%s/%s/%s.mp3", StorageHelper.getAppStoragePath(this), mSkuID, fileName);
            if (!FileUtility.isFileExist(audioFilePath)) {
                return false;
            }
        }

        return true;
    }

    private boolean areNoExplainingFilesDownloaded() {
        // With no day list or no retail ID, this reports that nothing is downloaded. A delete then
        // switches the panel out of delete mode.
        if (mArrayOfDayNumber == null || mArrayOfDayNumber.length == 0) {
            return true;
        }

        if (mBookRetailID == null) {
            return true;
        }

        for (int currentDayNumber : mArrayOfDayNumber) {
            // This must build the same path as areAllExplainingFilesDownloaded, or the two checks
            // would disagree about which files exist.
            String fileName = String.format(Locale.getDefault(), "%s%s%02d", mBookRetailID.substring(0, 2), mBookRetailID.substring(4, 8), currentDayNumber);
            String audioFilePath = String.format(Locale.getDefault(), "%s/%s/%s.mp3", StorageHelper.getAppStoragePath(this), mSkuID, fileName);
            if (FileUtility.isFileExist(audioFilePath)) {
                return false;
            }
        }

        return true;
    }

    private void showExplainingListPanel() {
        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout layoutExplainingList = (RelativeLayout) inflater.inflate(R.layout.layout_explaining_list, null);

        if (layoutExplainingList != null) {
            // Set up dialog box
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layoutExplainingList);
            // The panel cannot be cancelled by back or an outside tap. The close button is the
            // only exit that also calls onExit on the adapter.
            builder.setCancelable(false);

            final AlertDialog dialogBoxListPanel = builder.create();
            dialogBoxListPanel.show();
            Window window = dialogBoxListPanel.getWindow();
            if (window != null) {
                // A transparent window background lets the inflated layout supply its own frame.
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }

            ListView listView1 = layoutExplainingList.findViewById(R.id.listview1);
            final ImageButton btnDeleteMode = layoutExplainingList.findViewById(R.id.btn_delete_mode);
            ImageButton btnClose = layoutExplainingList.findViewById(R.id.btn_close);
            final ReadingExplainListAdapter listAdapter = new ReadingExplainListAdapter(this, mBookRetailID, mSkuID, mArrayOfDayNumber, new ReadingExplainListAdapter.ExplainListListener() {
                @Override
                public void onStartExplainingItem(String strDateLabel, int dayNumber, String explainingFileName) {
                    if (isInPdfMode()) {
                        if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
                            // The running study session is saved and reset before switching audio,
                            // so its data is not mixed with the new item.
                            saveDataOfStudySession();
                            resetStudySession();
                        }

                        // Day and teaching ID are updated only if the PDF player starts. A failed
                        // start leaves the previous values.
                        if (initPdfAudioPlayer(explainingFileName, true, true)) {
                            mCrrTeachingDayNumber = dayNumber;
                            mCrrTeachingID = String.format(Locale.getDefault(), "%s%02d", mBookRetailID, dayNumber);
                        }
                    } else {
                        if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
                            saveDataOfStudySession();
                            resetStudySession();
                        }

                        openTeachingAudioPanel(strDateLabel, dayNumber, explainingFileName);
                    }

                    // The list panel closes after any start request, whether or not playback
                    // began.
                    dialogBoxListPanel.dismiss();
                }

                @Override
                public void onDeleteExplainingItem(final ReadingExplainListAdapter explainingListAdapter, final String explainingFileName) {
                    if (isInPdfMode()) {
                        if (mIsPdfAudioForTeaching) {
                            // The file now playing in PDF teaching mode needs confirmation. The
                            // player is stopped before the file is removed.
                            if (mCrrPdfAudioFile != null && mCrrPdfAudioFile.compareTo(explainingFileName) == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);

                                builder.setMessage(R.string.msg_delete_current_explaining_file);
                                builder.setCancelable(false);

                                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        dialogBoxListPanel.dismiss();

                                        // PDF reading is stopped first so the file is not deleted
                                        // while it is still open for playback.
                                        onPressPdfReadingButton(false);
                                        FileUtility.deleteFile(explainingFileName);
                                    }
                                });

                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                builder.create().show();
                            } else {
                                FileUtility.deleteFile(explainingFileName);
                                // Once the last file is gone, the button goes back to normal mode
                                // (tag 0) and the adapter leaves delete mode. Otherwise only the
                                // list is refreshed. A missing button always takes the refresh
                                // path.
                                if (btnDeleteMode == null || !areNoExplainingFilesDownloaded()) {
                                    if (explainingListAdapter != null) {
                                        explainingListAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    btnDeleteMode.setTag(0);
                                    btnDeleteMode.setBackgroundResource(R.drawable.bt_delete);
                                    if (explainingListAdapter != null) {
                                        explainingListAdapter.setDeleteMode(false);
                                    }
                                }
                            }
                        } else {
                            FileUtility.deleteFile(explainingFileName);
                            if (btnDeleteMode == null || !areNoExplainingFilesDownloaded()) {
                                if (explainingListAdapter != null) {
                                    explainingListAdapter.notifyDataSetChanged();
                                }
                            } else {
                                btnDeleteMode.setTag(0);
                                btnDeleteMode.setBackgroundResource(R.drawable.bt_delete);
                                if (explainingListAdapter != null) {
                                    explainingListAdapter.setDeleteMode(false);
                                }
                            }
                        }
                    } else {
                        // The teaching audio now loaded needs confirmation before it is deleted.
                        if (mCrrTeachingAudioFile != null && mCrrTeachingAudioFile.compareTo(explainingFileName) == 0) {
                            confirmToDeleteTeachingAudioFile(explainingListAdapter, mCrrTeachingAudioFile, btnDeleteMode);
                        } else {
                            FileUtility.deleteFile(explainingFileName);
                            if (btnDeleteMode == null || !areNoExplainingFilesDownloaded()) {
                                if (explainingListAdapter != null) {
                                    explainingListAdapter.notifyDataSetChanged();
                                }
                            } else {
                                btnDeleteMode.setTag(0);
                                btnDeleteMode.setBackgroundResource(R.drawable.bt_delete);
                                if (explainingListAdapter != null) {
                                    explainingListAdapter.setDeleteMode(false);
                                }
                            }
                        }
                    }
                }
            });

            if (listView1 != null) {
                listView1.setAdapter(listAdapter);
                listView1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
            if (btnClose != null) {
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listAdapter.onExit();
                        dialogBoxListPanel.dismiss();
                    }
                });
            }
            if (btnDeleteMode != null) {
                // The built-in book hides the delete button, but its click handler is still set.
                if (mBookRetailID.compareTo(getString(R.string.buildin_book_bid)) == 0) {
                    btnDeleteMode.setVisibility(View.INVISIBLE);
                }
                btnDeleteMode.setTag(0);
                btnDeleteMode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the mode: 0 for normal, 1 for delete mode. Each click
                        // flips the tag, the icon and the adapter mode together.
                        if ((int) btnDeleteMode.getTag() == 0) {
                            btnDeleteMode.setTag(1);
                            btnDeleteMode.setBackgroundResource(R.drawable.bt_deleteoff);

                            listAdapter.setDeleteMode(true);
                        }
                        else {
                            btnDeleteMode.setTag(0);
                            btnDeleteMode.setBackgroundResource(R.drawable.bt_delete);

                            listAdapter.setDeleteMode(false);
                        }
                    }
                });
            }
        }
    }

    private void confirmToDeleteTeachingAudioFile(final ReadingExplainListAdapter explainingListAdapter, final String explainingFileName, final ImageButton btnDeleteMode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);
        // Set up the dialog box
        builder.setMessage(R.string.msg_delete_current_explaining_file);
        builder.setCancelable(false);

        // Set up the buttons
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The teaching panel is closed before deletion so its player no longer uses the
                // file.
                onPressTeachingCloseButton();
                FileUtility.deleteFile(explainingFileName);
                if (btnDeleteMode == null || !areNoExplainingFilesDownloaded()) {
                    if (explainingListAdapter != null) {
                        explainingListAdapter.notifyDataSetChanged();
                    }
                } else {
                    btnDeleteMode.setTag(0);
                    btnDeleteMode.setBackgroundResource(R.drawable.bt_delete);
                    if (explainingListAdapter != null) {
                        explainingListAdapter.setDeleteMode(false);
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * The PDF teach button shares the regular teach button's logic.
     */
    private void onPressPdfTeachButton() {
        onPressTeachButton();
    }

    private void openTeachingAudioPanel(String strDateLabel, int dayNumber, String explainingFileName) {
        if (FileUtility.isFileExist(explainingFileName)) {
            if (mLayoutTeachingPanel != null) {
                if (mLayoutTeachingPanel.getVisibility() == View.VISIBLE) {
                    // Picking the file already open in the visible panel only resumes it, and only
                    // if it is paused. The return skips the reset of day, ID and progress, so the
                    // position is kept.
                    if (mCrrTeachingAudioFile != null && explainingFileName.compareTo(mCrrTeachingAudioFile) == 0) {
                        if (!mIsPlayingTeachingAudio) {
                            onTeachingAudioPlayPause();
                        }
                        return;
                    } else {
                        if (mBtnTeachingDate != null) {
                            mBtnTeachingDate.setText(strDateLabel);
                        }

                        initTeachingAudioPlayer(explainingFileName);
                    }
                } else {
                    mLayoutTeachingPanel.setVisibility(View.VISIBLE);

                    // update day label and initialise audio player
                    if (mBtnTeachingDate != null) {
                        mBtnTeachingDate.setText(strDateLabel);
                    }

                    initTeachingAudioPlayer(explainingFileName);
                }

                // This state changes only when the file exists and the panel layout is present.
                // Otherwise the call does nothing.
                this.mCrrTeachingDayNumber = dayNumber;
                // The teaching ID is the retail ID followed by the day padded to two digits, e.g.
                // "XYZ" with day 5 gives "XYZ05". It is the key used to look up saved progress.
                this.mCrrTeachingID = String.format(Locale.getDefault(), "%s%02d", mBookRetailID, dayNumber);
                this.mLastTeachingProgress = 0;

                TeachingProgressDAO teachingProgressDAO = TeachingProgressDAO.getSharedInstance();
                if (teachingProgressDAO != null) {
                    // Progress stays 0 when the DAO instance is unavailable.
                    this.mLastTeachingProgress = teachingProgressDAO.getTeachingProgress(this.mCrrTeachingID);
                }

                this.mTeachingParagraphIndex = 0;
            }
        }
    }

}
