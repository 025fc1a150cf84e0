package tw.com.renberio.scmagazine;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import java.util.BitSet;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyEditText;

 public class ReadingContentActivity  extends AppCompatActivity
                                    implements SyEditText.ClickTextSegment,
                                               ReadingBookmarkDialog.ReadingBookmarkDelegate,
                                               ReadingWordBankDialog.ReadingWordBankDelegate,
                                               ReadingSearchDialog.ReadingSearchDelegate,
                                               ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener,
                                               ReadingSleepSettingDialog.ReadingSleepSettingDelegate,
                                               ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate,
                                               ReadingNoteDialog.ReadingNoteDelegate
{
    private static final String _defaultPreferenceKey = "ReadingContentActivity";

    private String      mBookContentID;
    private String      mSkuID;
    private boolean     mBookIsTrial;
    private int         mTrackIndex = 1;
    private int         mTrackCount;

    private RelativeLayout  mLayoutPdfContent;
    private RelativeLayout  mLayoutPanelMore;
    ActivityResultLauncher<Intent> mContentsListActivityResultLauncher;

    private boolean     mIsLaunchedAsPdfMode;
    private boolean     mIsOtherContentFileSupported;
    private int         mSwitchToTrialPdfCount = 0;
    private boolean     mIsPdfLayoutInitialized = false;
    private MediaPlayer mPdfAudioPlayer = null;
    private boolean     mIsPdfAudioForTeaching = false;

    private int         mPlaySpeedIndex = 3;
    private int         mRestoreSpeedIndex;
    private static final float[] _speedFactor = { 0.66f, 0.78f, 0.9f, 1f, 1.2f, 1.4f, 1.6f };

    private ImageButton mBtnFullText;
    private ImageButton mBtnClozeToggle;

    LinearLayout mLayoutTeachingPanel;
    private ImageButton mBtnImageBookmark;
    private ImageButton mBtnNote;
    private String      mInitialNoteText = null;

    private ReadingBookmarkDAO mBookmarkDAO = null;
    private BitSet      mBookmarkSet = new BitSet();
    private boolean     mIsBookmarked = false;

    private ImageButton mBtnPreviousArticle;
    private ImageButton mBtnNextArticle;

    private ImageButton mBtnPlayRange;
    private int         mPlayRange = 0;
    private int         mTempPlayRange;

    private ImageButton mBtnMore;
    private ImageButton mBtnOutsideMorePanel;
    private ImageButton mBtnMarkAB;
    private ImageButton mBtnPlayStop;

    private LinearLayout mLayoutRecordingPanel;
    private TextView    mTextViewRecordingMsg;
    private ImageButton mBtnRecordRec;
    private ImageButton mBtnRecordStop;
    private ImageButton mBtnRecordPlay;
    private AudioRecorder mAudioRecorder = null;

    private boolean     mShowOrg = true;
    private boolean     mShowTrl = true;

    private boolean     mIsFullText = false;
    private boolean     mIsAlreadySetFullText = false;

    private boolean     mIsSentenceABMarked = false;
    private boolean     mIsClozeOff = false;
    private String      mCrrTeachingID;
    private TeachingRecentDAO mTeachingRecentDAO = null;

    private boolean     mIsPlayingAudio = false;
    private boolean     mShouldResumeAudio = false;

    private boolean     mIsRepeatOn = false;
    private int         mClozeRatioIndex;

    private enum AB_TYPE { AB_TYPE_NONE, AB_TYPE_A, AB_TYPE_B };
    private AB_TYPE     mABType = AB_TYPE.AB_TYPE_NONE;
    private int         mSentenceOfMarkerA;
    private int         mSentenceOfMarkerB;

    private boolean     mIsPadDevice = false;

    /**
     * Wires every toolbar, panel and dialog button, and sets each one's starting look from the
     * state fields. Every lookup except the play button is null-checked, because a layout may
     * leave a button out. Run it after mTrackIndex, mTrackCount, mSkuID, mClozeRatioIndex,
     * mIsFullText, mShowOrg, mShowTrl and mInitialNoteText are set, since their values are read
     * here once.
     */
    private void initButtonHandlers() {
        ImageButton imgBtnToBookshelf = (ImageButton)findViewById(R.id.btn_to_bookshelf);
        if (imgBtnToBookshelf != null) {
            imgBtnToBookshelf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exit(2);
                }
            });
        }

        ImageButton imgBtnToContentList = (ImageButton)findViewById(R.id.btn_to_contents);
        if (imgBtnToContentList != null) {
            imgBtnToContentList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isPdfMetaXmlAvailable()) {
                        // Any open study session is saved and reset, and the teaching panel is
                        // closed, before the contents list is opened.
                        if (mLayoutTeachingPanel != null && mLayoutTeachingPanel.getVisibility() == View.VISIBLE) {
                            if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
                                saveDataOfStudySession();
                                resetStudySession();
                            }
                            onPressTeachingCloseButton();
                        }

                        // Audio stops before the view changes so playback does not go on behind
                        // another screen.
                        if (mIsPlayingAudio) {
                            onPlayStop();
                        }

                        Intent intent = new Intent(ReadingContentActivity.this, ContentsListActivity.class);
                        // CLEAR_TOP reuses an existing ContentsListActivity instead of stacking a
                        // new one. The list is opened in non-PDF mode and starts at the current
                        // track.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IsListForPdfMode", false);
                        bundle.putInt("InitialTrackIndex", mTrackIndex);

                        intent.putExtras(bundle);

                        if (mContentsListActivityResultLauncher != null) {
                            mContentsListActivityResultLauncher.launch(intent);
                        }
                    } else {
                        // Without PDF meta XML there is no contents list to show, so the reader
                        // exits instead.
                        exit(1);
                    }
                }
            });
        }

        ImageButton imgBtnPdf = (ImageButton)findViewById(R.id.btn_pdf);
        if (imgBtnPdf != null) {
            boolean isPdfFileAvailable = false;
            final GlobalBookHelper globalBookHelper = GlobalBookHelper.getSharedInstance();
            if (globalBookHelper != null) {
                // PDF filenames are zero-based while mTrackIndex starts at 1, so track 1 reads
                // entry 0. The PDF is expected at <app storage>/<mSkuID>/<name>.pdf.
                String pdfFilename = globalBookHelper.getPdfFilename(mTrackIndex - 1);
                if (pdfFilename != null && pdfFilename.length() > 0) {
                    String path = String.format(Locale.getDefault(), "%s/%s/%s.pdf", StorageHelper.getAppStoragePath(this), mSkuID, pdfFilename);
                    isPdfFileAvailable = FileUtility.isFileExist(path);
                }
            }
            // Opening straight into the PDF layout also requires the file to exist, so a missing
            // PDF keeps the text view.
            if (isPdfFileAvailable && mIsLaunchedAsPdfMode) {
                mLayoutPdfContent.setVisibility(View.VISIBLE);
                initPdfContentLayout();
            }
            // INVISIBLE rather than GONE keeps the button's slot, so the toolbar layout does not
            // shift.
            imgBtnPdf.setVisibility(isPdfFileAvailable ? View.VISIBLE : View.INVISIBLE);
            imgBtnPdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The study session is saved and reset before the PDF shows, even when the
                    // teaching panel is not open.
                    if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
                        saveDataOfStudySession();
                        resetStudySession();
                    }

                    if (mLayoutTeachingPanel != null && mLayoutTeachingPanel.getVisibility() == View.VISIBLE) {
                        onPressTeachingCloseButton();
                    }

                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }

                    if (mLayoutPdfContent != null) {
                        mLayoutPdfContent.setVisibility(View.VISIBLE);
                        if (!mIsPdfLayoutInitialized) {
                            initPdfContentLayout();
                        } else if (mIsPdfAudioForTeaching && mPdfAudioPlayer != null && mTeachingRecentDAO != null) {
                            int recentTime = mTeachingRecentDAO.getTeachingRecentTime(mCrrTeachingID);
                            mPdfAudioPlayer.seekTo(recentTime);
                            refreshPdfAudioSeekBar();
                            showPdfCurrentTime(recentTime / 1000.0f);
                        }
                    }

                    // Each switch to the PDF view counts for trial books.
                    if (mBookIsTrial) {
                        ++mSwitchToTrialPdfCount;
                    }
                }
            });
        }

        mBtnPlayStop = (ImageButton)findViewById(R.id.btn_play);
        mBtnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bookmark range (2) with no bookmarks set cannot play anything. Confirming the
                // dialog falls back to the whole range (0) and then starts playback. The check
                // applies only when starting, so stopping is never blocked.
                if ( !mIsPlayingAudio && 2 == mPlayRange && mBookmarkSet.cardinality() == 0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(ReadingContentActivity.this);
                    alert.setMessage(R.string.msg_no_bookmark_to_play);
                    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPlayRange = 0;
                            if (mBtnPlayRange != null) {
                                mBtnPlayRange.setBackgroundResource(R.drawable.bt_playall);
                            }
                            dialog.dismiss();
                            onPlayStop();
                        }
                    });
                    alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                } else {
                    onPlayStop();
                }
            }
        });

        mBtnFullText = (ImageButton)findViewById(R.id.btn_fulltext);
        if (mBtnFullText != null) {
            mBtnFullText.setBackgroundResource(mIsFullText ? R.drawable.bt_alltext : R.drawable.bt_single);
            mBtnFullText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsFullText = !mIsFullText;
                    mBtnFullText.setBackgroundResource(mIsFullText ? R.drawable.bt_alltext : R.drawable.bt_single);
                    // The full-text mode is saved so it is kept on the next launch.
                    SharedPreferences.Editor editor = getSharedPreferences(_defaultPreferenceKey, MODE_PRIVATE).edit();
                    editor.putBoolean("IsFullText", mIsFullText);
                    editor.apply();
                    showContent();
                    if (mIsFullText) {
                        // 等到全文翻譯模式的版面都更新完成之後才捲動當前句
                        mBtnFullText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                    scrollCrrSentenceIntoView();
                            }
                        }, 100);
                    }
                }
            });
        }

        ImageButton imgBtnOrg = (ImageButton)findViewById(R.id.btn_org);
        if (imgBtnOrg != null) {
            imgBtnOrg.setBackgroundResource(mShowOrg ? R.drawable.bt_enb : R.drawable.bt_ena);
            imgBtnOrg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mShowOrg = !mShowOrg;
                    imgBtnOrg.setBackgroundResource(mShowOrg ? R.drawable.bt_enb : R.drawable.bt_ena);
                    showContent();
                }
            });
        }

        final ImageButton imgBtnTrl = (ImageButton)findViewById(R.id.btn_trl);
        if (imgBtnTrl != null) {
            imgBtnTrl.setBackgroundResource(mShowTrl ? R.drawable.bt_chb : R.drawable.bt_cha);
            imgBtnTrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mShowTrl = !mShowTrl;
                    imgBtnTrl.setBackgroundResource(mShowTrl ? R.drawable.bt_chb : R.drawable.bt_cha);
                    // This toggle stores mShowTrl under the key "ShowOrg". The org toggle above
                    // stores nothing, so anything that reads this key back gets the translation
                    // setting.
                    SharedPreferences.Editor editor = getSharedPreferences(_defaultPreferenceKey, MODE_PRIVATE).edit();
                    editor.putBoolean("ShowOrg", mShowTrl);
                    editor.apply();
                    showContent();
                }
            });
        }

        ImageButton imgBtnWords = (ImageButton)findViewById(R.id.btn_words);
        if (imgBtnWords != null) {
            imgBtnWords.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    showWordBankDialog();
                }
            });
        }

        mBtnNote = (ImageButton)findViewById(R.id.btn_note);
        if (mBtnNote != null) {
            // The note icon shows the filled state when a note already exists for this content.
            mBtnNote.setBackgroundResource(mInitialNoteText != null ? R.drawable.bt_memo2 : R.drawable.bt_memo1);
            mBtnNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SentenceInfo sentenceInfo = getCrrSentenceInfo();
                    String strContext = null;
                    if (sentenceInfo != null && sentenceInfo.orgText != null) {
                        // The note's context is the current sentence with carriage returns removed
                        // and bracketed content stripped. It stays null when there is no sentence.
                        strContext = sentenceInfo.orgText.trim().replaceAll("\r", "");
                        strContext = GlobalHelper.stripBracketContent(strContext);
                    }
                    ReadingNoteDialog readingNoteDialog = ReadingNoteDialog.newInstance(mInitialNoteText, strContext);
                    readingNoteDialog.setDelegate(ReadingContentActivity.this);
                    readingNoteDialog.show(getSupportFragmentManager(), "ReadingNote");
                }
            });
        }

        ImageButton imgBtnOther = (ImageButton)findViewById(R.id.btn_other);
        if (imgBtnOther != null) {
            imgBtnOther.setVisibility(mIsOtherContentFileSupported ? View.VISIBLE : View.GONE);
            imgBtnOther.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    showOtherContentDialog();
                }
            });
        }

        mBtnImageBookmark = (ImageButton)findViewById(R.id.btn_bookmark);
        if (mBtnImageBookmark != null) {
            mBtnImageBookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int sentenceIndex = getCrrSentenceIndex();
                    SentenceInfo sentenceInfo = getCrrSentenceInfo();
                    // The bookmark flag flips first. The sentence's bit in mBookmarkSet is then
                    // set or cleared, and the whole set is saved as its toString() text after
                    // every change. Text is recorded only when a bookmark is added.
                    mIsBookmarked = !mIsBookmarked;
                    if (mIsBookmarked) {
                        mBtnImageBookmark.setBackgroundResource(R.drawable.bt_bookmarkb);
                        mBookmarkSet.set(sentenceIndex);

                        if (mBookmarkDAO != null && sentenceInfo != null) {
                            mBookmarkDAO.createBookmarkText(mBookContentID, mTrackIndex, sentenceIndex, sentenceInfo.orgText);
                        }
                    } else {
                        mBtnImageBookmark.setBackgroundResource(R.drawable.bt_bookmarka);
                        mBookmarkSet.clear(sentenceIndex);
                    }
                    if (mBookmarkDAO != null) {
                        mBookmarkDAO.updateBookmarks(mBookContentID, mTrackIndex, mBookmarkSet.toString());
                    }
                }
            });
        }

        mBtnClozeToggle = (ImageButton)findViewById(R.id.btn_cloze_toggle);
        if (mBtnClozeToggle != null) {
            // The cloze toggle shows only when a cloze ratio is set, and then starts in the
            // cloze-on state. The toggle forces the full-text layout to rebuild.
            if (mClozeRatioIndex > 0) {
                mIsClozeOff = false;
                mBtnClozeToggle.setVisibility(View.VISIBLE);
                mBtnClozeToggle.setBackgroundResource(R.drawable.bt_clozetexton);
            } else {
                mBtnClozeToggle.setVisibility(View.INVISIBLE);
            }
            mBtnClozeToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsClozeOff = !mIsClozeOff;
                    mBtnClozeToggle.setBackgroundResource(mIsClozeOff ? R.drawable.bt_clozetextoff : R.drawable.bt_clozetexton);
                    mIsAlreadySetFullText = false;
                    showContent();
                }
            });
        }

        mBtnPreviousArticle = (ImageButton)findViewById(R.id.btn_previous);
        if (mBtnPreviousArticle != null) {
            // Track indices run from 1 to mTrackCount, so the previous and next buttons are
            // disabled at the two ends.
            mBtnPreviousArticle.setEnabled(mTrackIndex > 1);
            mBtnPreviousArticle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPressPreviousArticleButton();
                }
            });
        }
        mBtnNextArticle = (ImageButton)findViewById(R.id.btn_next);
        if (mBtnNextArticle != null) {
            mBtnNextArticle.setEnabled(mTrackIndex < mTrackCount);
            mBtnNextArticle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPressNextArticleButton();
                }
            });
        }

        final ImageButton imgBtnRepeat = (ImageButton)findViewById(R.id.btn_play_repeat);
        if (imgBtnRepeat != null) {
            imgBtnRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsRepeatOn = !mIsRepeatOn;
                    imgBtnRepeat.setBackgroundResource(mIsRepeatOn ? R.drawable.bt_repeaton : R.drawable.bt_repeatoff);
                }
            });
        }

        mBtnPlayRange = (ImageButton)findViewById(R.id.btn_play_range);
        if (mBtnPlayRange != null) {
            mBtnPlayRange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideMorePanel();
                    AlertDialog.Builder alert = new AlertDialog.Builder(ReadingContentActivity.this);
                    alert.setTitle(R.string.msg_choose_play_range);
                    // The choice is held in mTempPlayRange and applied only on OK. Ranges 1 (A-B)
                    // and 2 (bookmarks) are refused unless A-B markers or at least one bookmark
                    // exist. mTempPlayRange keeps the value from the last dialog and is not reset
                    // here, so pressing OK without touching a choice reuses that older pick.
                    alert.setSingleChoiceItems(R.array.play_range_options, mPlayRange, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mTempPlayRange = which;
                        }
                    });
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mTempPlayRange != mPlayRange) {
                                if (mTempPlayRange == 0) {
                                    mPlayRange = 0;
                                    mBtnPlayRange.setBackgroundResource(R.drawable.bt_playall);
                                } else if (1 == mTempPlayRange) {
                                    if (mIsSentenceABMarked) {
                                        mPlayRange = 1;
                                        mBtnPlayRange.setBackgroundResource(R.drawable.bt_playab);
                                    } else {
                                        // show an alert that this option can not be chosen
                                        showAlertMessage(R.string.msg_cannot_play_by_ab);
                                    }
                                } else if (2 == mTempPlayRange) {
                                    if (mBookmarkSet.cardinality() == 0) {
                                        // show an alert that this option can not be chosen
                                        showAlertMessage(R.string.msg_cannot_play_by_bookmark);
                                    } else {
                                        mPlayRange = 2;
                                        mBtnPlayRange.setBackgroundResource(R.drawable.bt_playmark);
                                    }
                                }
                            }
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                }
            });
        }

        ImageButton imgBtnTeach = (ImageButton)findViewById(R.id.btn_teach);
        if (imgBtnTeach != null) {
            // Key-point teaching is not offered in the trial edition.
            imgBtnTeach.setEnabled(!mBookIsTrial); // 試閱版不提供重點教學功能
            imgBtnTeach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    onPressTeachButton();
                }
            });
        }

        ImageButton imgBtnSettings = (ImageButton)findViewById(R.id.btn_settings);
        if (imgBtnSettings != null) {
            imgBtnSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Audio stopped for the settings screen is marked to resume afterward. Other
                    // screens leave it stopped.
                    if (mIsPlayingAudio) {
                        onPlayStop();
                        mShouldResumeAudio = true;
                    }
                    onPressSettingsButton();
                }
            });
        }

        mLayoutRecordingPanel = (LinearLayout)findViewById(R.id.layout_recording_panel);
        if (mLayoutRecordingPanel != null) {
            mLayoutRecordingPanel.setVisibility(View.GONE);
            mTextViewRecordingMsg = (TextView)mLayoutRecordingPanel.findViewById(R.id.textview_recording_msg);
        }

        ImageButton imgBtnRecord = (ImageButton)findViewById(R.id.btn_record);
        if (imgBtnRecord != null && mLayoutRecordingPanel != null) {
            imgBtnRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    // Without the microphone permission the panel does not open. Permission is
                    // requested with request code 101 and the user has to tap again. A fresh
                    // AudioRecorder is created each time the panel opens.
                    if (ActivityCompat.checkSelfPermission(ReadingContentActivity.this, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        mLayoutRecordingPanel.setVisibility(View.VISIBLE);
                        if (mTextViewRecordingMsg != null) {
                            mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
                        }
                        if (mBtnRecordRec != null) mBtnRecordRec.setEnabled(true);
                        if (mBtnRecordStop != null) mBtnRecordStop.setEnabled(false);
                        if (mBtnRecordPlay != null) mBtnRecordPlay.setEnabled(true);
                        mAudioRecorder = new AudioRecorder(ReadingContentActivity.this);
                    } else {
                        ActivityCompat.requestPermissions(ReadingContentActivity.this, new String[] { Manifest.permission.RECORD_AUDIO },
                                101);
                    }
                }
            });
        }

        ImageButton imgBtnRecordClose = (ImageButton)findViewById(R.id.btn_record_close);
        if (imgBtnRecordClose != null) {
            imgBtnRecordClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickRecordPanelCloseButton();
                }
            });
        }

        mBtnRecordRec = (ImageButton)findViewById(R.id.btn_record_rec);
        if (mBtnRecordRec != null) {
            mBtnRecordRec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickRecordPanelRecButton();
                }
            });
        }

        mBtnRecordStop = (ImageButton)findViewById(R.id.btn_record_stop);
        if (mBtnRecordStop != null) {
            mBtnRecordStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickRecordPanelStopButton();
                }
            });
        }

        mBtnRecordPlay = (ImageButton)findViewById(R.id.btn_record_play);
        if (mBtnRecordPlay != null) {
            mBtnRecordPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickRecordPanelPlayButton();
                }
            });
        }

        ImageButton imgBtnSR = (ImageButton) findViewById(R.id.btn_speech_recognition);
        if (imgBtnSR != null) {
            imgBtnSR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    String strTextForSpeechRecognition = getCurrentSentenceSpeechRecognitionText();
                    if (strTextForSpeechRecognition == null || strTextForSpeechRecognition.length() == 0) {
                        GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_cannot_speech_recognition_for_this_sentence);
                    } else {
                        // When the permission is missing, nothing is shown and no request is made.
                        // The record panel is closed first so it does not compete with the speech
                        // dialog.
                        if (ActivityCompat.checkSelfPermission(ReadingContentActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            onClickRecordPanelCloseButton();
                            showSpeechRecognitionDialog(strTextForSpeechRecognition);
                        }
                    }
                }
            });
        }

        mLayoutPanelMore = (RelativeLayout)findViewById(R.id.panel_more);
        mBtnOutsideMorePanel = (ImageButton)findViewById(R.id.btnOutsideMorePanel);
        if (mBtnOutsideMorePanel != null) {
            mBtnOutsideMorePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideMorePanel();
                }
            });
        }
        mBtnMore = (ImageButton)findViewById(R.id.btn_more);
        if (mBtnMore != null) {
            if (mLayoutPanelMore != null) {
                mLayoutPanelMore.setVisibility(View.INVISIBLE);
            }
            mBtnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mLayoutPanelMore == null) return;
                    // The More button is disabled while the panel is open. A full-screen button
                    // outside the panel catches taps that close it, and hideMorePanel is expected
                    // to re-enable it.
                    mBtnMore.setEnabled(false);
                    if (mBtnOutsideMorePanel != null) {
                        mBtnOutsideMorePanel.setVisibility(View.VISIBLE);
                    }
                    mLayoutPanelMore.setVisibility(View.VISIBLE);
                }
            });
        }

        mBtnMarkAB = (ImageButton)findViewById(R.id.btn_mark_ab);
        if (mBtnMarkAB != null) {
            mBtnMarkAB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideMorePanel();
                    int sentenceIndex = getCrrSentenceIndex();
                    // Three-state cycle on one button: NONE sets A, A sets B and switches playback
                    // to the A-B range, and B clears both markers and goes back to the whole
                    // range.
                    if (AB_TYPE.AB_TYPE_NONE == mABType) {
                        mABType = AB_TYPE.AB_TYPE_A;
                        mBtnMarkAB.setBackgroundResource(R.drawable.bt_setb);

                        mSentenceOfMarkerA = sentenceIndex;
                        refreshTimeOfMarkerAB();
                    } else if (AB_TYPE.AB_TYPE_A == mABType) {
                        mABType = AB_TYPE.AB_TYPE_B;
                        mBtnMarkAB.setBackgroundResource(R.drawable.bt_deleteab);

                        mSentenceOfMarkerB = sentenceIndex;
                        // Markers may be set in either order. Swapping them keeps
                        // mSentenceOfMarkerA <= mSentenceOfMarkerB, so marking sentence 7 and then
                        // 3 stores A=3 and B=7.
                        if (mSentenceOfMarkerB < mSentenceOfMarkerA) {
                            int temp = mSentenceOfMarkerA;
                            mSentenceOfMarkerA = mSentenceOfMarkerB;
                            mSentenceOfMarkerB = temp;
                        }

                        refreshTimeOfMarkerAB();

                        mPlayRange = 1;
                        if (mBtnPlayRange != null) {
                            mBtnPlayRange.setBackgroundResource(R.drawable.bt_playab);
                        }
                        mIsSentenceABMarked = true;
                    } else if (AB_TYPE.AB_TYPE_B == mABType) {
                        mABType = AB_TYPE.AB_TYPE_NONE;
                        mBtnMarkAB.setBackgroundResource(R.drawable.bt_seta);

                        // Both markers return to 0 so refreshTimeOfMarkerAB sees no marked range.
                        mSentenceOfMarkerA = 0;
                        mSentenceOfMarkerB = 0;
                        refreshTimeOfMarkerAB();

                        mPlayRange = 0;
                        if (mBtnPlayRange != null) {
                            mBtnPlayRange.setBackgroundResource(R.drawable.bt_playall);
                        }

                        mIsSentenceABMarked = false;
                    }
                }
            });
        }

        ImageButton imgBtnBookmarkIndex = (ImageButton) findViewById(R.id.btn_bookmark_index);
        if (imgBtnBookmarkIndex != null) {
            imgBtnBookmarkIndex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMorePanel();
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    ReadingBookmarkDialog bookmarkDialog = ReadingBookmarkDialog.newInstance(mBookContentID, mTrackIndex, getSentenceCount(), mIsPadDevice);
                    bookmarkDialog.setBookmarkDelegate(ReadingContentActivity.this);
                    bookmarkDialog.show(getSupportFragmentManager(), "BookmarkFragment");
                }
            });
        }

        ImageButton imgBtnSearch = (ImageButton)findViewById(R.id.btn_search);
        if (imgBtnSearch != null) {
            imgBtnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMorePanel();
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    ReadingSearchDialog readingSearchDialog = ReadingSearchDialog.newInstance(mIsPadDevice);
                    readingSearchDialog.setDelegate(ReadingContentActivity.this);
                    readingSearchDialog.show(getSupportFragmentManager(), "SearchFragment");
                }
            });
        }

        ImageButton imgBtnSleepLearning = (ImageButton)findViewById(R.id.btn_sleep_learning);
        if (imgBtnSleepLearning != null) {
            imgBtnSleepLearning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMorePanel();
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    SharedPreferences preferences = getSharedPreferences(_defaultPreferenceKey, MODE_PRIVATE);
                    // The sleep-learning time index defaults to 2 when nothing has been saved.
                    int timeIndex = preferences.getInt("SleepLearningTimeIndex", 2);
                    ReadingSleepSettingDialog sleepSettingDialog = ReadingSleepSettingDialog.newInstance(timeIndex);
                    sleepSettingDialog.setDelegate(ReadingContentActivity.this);
                    sleepSettingDialog.show(getSupportFragmentManager(), "SleepLearningSetting");
                }
            });
        }

        ImageButton imgBtnPlaySpeed = (ImageButton)findViewById(R.id.btn_play_speed);
        if (imgBtnPlaySpeed != null) {
            imgBtnPlaySpeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMorePanel();

                    // The speed is applied live as each choice is picked, so the starting index is
                    // saved first. Cancel restores it, and OK stores it only if it changed. The
                    // dialog is not cancelable, so it can only close through OK or Cancel and one
                    // of these always runs.
                    mRestoreSpeedIndex = mPlaySpeedIndex;
                    AlertDialog.Builder alert = new AlertDialog.Builder(ReadingContentActivity.this);
                    alert.setTitle(R.string.msg_choose_play_speed);
                    alert.setCancelable(false);
                    alert.setSingleChoiceItems(R.array.play_speed_options, mPlaySpeedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The index is bounds-checked against _speedFactor before use. Index 3
                            // is normal speed (1f), which is also the default of mPlaySpeedIndex.
                            if (which >= 0 && which < _speedFactor.length) {
                                if (which != mPlaySpeedIndex) {
                                    mPlaySpeedIndex = which;
                                    setPlayerSpeed(_speedFactor[mPlaySpeedIndex]);
                                }
                            }
                        }
                    });
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mPlaySpeedIndex != mRestoreSpeedIndex) {
                                SharedPreferences.Editor editor = getSharedPreferences(_defaultPreferenceKey, MODE_PRIVATE).edit();
                                editor.putInt("SpeedIndex", mPlaySpeedIndex);
                                editor.apply();
                            }
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mPlaySpeedIndex = mRestoreSpeedIndex;
                            setPlayerSpeed(_speedFactor[mPlaySpeedIndex]);
                        }
                    });
                    alert.create().show();
                }
            });
        }

        ImageButton imgBtnInstruction = (ImageButton)findViewById(R.id.btn_instruction);
        if (imgBtnInstruction != null) {
            imgBtnInstruction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMorePanel();
                    Intent intent = new Intent(ReadingContentActivity.this, HelpActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ShowReadingOnly", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }
    }

}
