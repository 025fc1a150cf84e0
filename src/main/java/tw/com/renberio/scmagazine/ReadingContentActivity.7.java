package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyEditText;

public class ReadingContentActivity extends AppCompatActivity implements
        SyEditText.ClickTextSegment,
        ReadingBookmarkDialog.ReadingBookmarkDelegate,
        ReadingWordBankDialog.ReadingWordBankDelegate,
        ReadingSearchDialog.ReadingSearchDelegate,
        ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener,
        ReadingSleepSettingDialog.ReadingSleepSettingDelegate,
        ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate,
        ReadingNoteDialog.ReadingNoteDelegate {
    private String mSkuID;
    private String mBookContentID;

    private int mTrackIndex = 1;
    private int mTrackCount;
    private int[] mArrayOfDayNumber = null;

    private ArrayList<SentenceInfo> mArrayOfSentenceInfos = new ArrayList<SentenceInfo>();

    private int mCrrTagIndex = 0;
    private boolean mIsAlreadySetFullText = false;

    private ImageButton mBtnRecordPlay, mBtnRecordRec, mBtnRecordStop;

    private LinearLayout mLayoutRecordingPanel;

    private TextView mTextViewRecordingMsg;

    private enum AB_TYPE {
        AB_TYPE_NONE,
        AB_TYPE_A,
        AB_TYPE_B
    }

    private int mSentenceOfMarkerA;

    private int mSentenceOfMarkerB;

    private boolean mIsSentenceABMarked = false;

    private MediaPlayer mMediaPlayer = null;

    private boolean mIsPlayingAudio = false;
    private boolean mShouldResumeAudio = false;

    private int mAudioBeginTime = 0;
    private int mAudioBaseTime = 0;

    private boolean mPlayCurrentSentenceOnceOnly = false;

    private boolean mIsPlayingAudioInterval = false;

    private ImageButton mBtnPreviousArticle, mBtnNextArticle;
    private ImageButton mBtnMore;
    private RelativeLayout mLayoutPanelMore;
    private ImageButton mBtnOutsideMorePanel;
    private ImageButton mBtnMarkAB;
    private ImageButton mBtnPlayRange;
    private ImageButton mBtnNote;

    private AB_TYPE mABType = AB_TYPE.AB_TYPE_NONE;

    private int mPlayRange = 0;

    private SeekBar mSeekBar;

    private BitSet mBookmarkSet = new BitSet();

    private ReadingNoteDAO mNoteDAO = null;

    private String mInitialNoteText = null;

    private AudioRecorder mAudioRecorder = null;

    private boolean mIsAnyReadFlagChanged = false;

    private boolean mIsPlayingTeachingAudio = false;

    private void onPressPreviousArticleButton() {
        if (mIsPlayingAudio) {
            onPlayStop();
        }

        // The current sentence is stored against the old track before gotoTrack changes
        // mTrackIndex.
        ReadingProgressDAO progress_dao = ReadingProgressDAO.getSharedInstance();
        if (null != progress_dao) {
            progress_dao.updateLatestReadingSentenceIndex(mBookContentID, mTrackIndex, getCrrSentenceIndex());
        }

        // Track 0 is rejected by gotoTrack, so pressing back on the first track shows the
        // not-found alert.
        boolean ret = gotoTrack(mTrackIndex - 1, false);
        if (ret) {
            mBtnPreviousArticle.setEnabled(mTrackIndex > 1);
            if (null != mBtnNextArticle) {
                mBtnNextArticle.setEnabled(true);
            }

            // Play range 1 (A-B) is reset to play-all, because the markers refer to sentences of
            // the previous track.
            if (1 == mPlayRange) {
                mABType = AB_TYPE.AB_TYPE_NONE;
                mBtnMarkAB.setBackgroundResource(R.drawable.bt_seta);
                mSentenceOfMarkerA = 0;
                mSentenceOfMarkerB = 0;
                refreshTimeOfMarkerAB();
                mPlayRange = 0;
                mBtnPlayRange.setBackgroundResource(R.drawable.bt_playall);
                mIsSentenceABMarked = false;
            } else if (2 == mPlayRange) {
                int first_bookmark_set = mBookmarkSet.nextSetBit(0);
                if (first_bookmark_set >= 0) {
                    gotoSentence(first_bookmark_set);
                }
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_previous_article_not_found_please_redownload);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void onPressNextArticleButton() {
        if (mIsPlayingAudio) {
            // Only moving forward sets playback to resume; moving back just stops it.
            onPlayStop();
            mShouldResumeAudio = true;
        }

        ReadingProgressDAO progress_dao = ReadingProgressDAO.getSharedInstance();
        if (null != progress_dao) {
            progress_dao.updateLatestReadingSentenceIndex(mBookContentID, mTrackIndex, getCrrSentenceIndex());
        }

        // Moving past the last track wraps to track 1.
        boolean ret = gotoTrack((mTrackIndex + 1 <= mTrackCount) ? mTrackIndex + 1 : 1, false);
        if (ret) {
            if (null != mBtnNextArticle) {
                mBtnNextArticle.setEnabled(mTrackIndex < mTrackCount);
            }
            if (null != mBtnPreviousArticle) {
                mBtnPreviousArticle.setEnabled(mTrackIndex > 1);
            }

            if (1 == mPlayRange) {
                mABType = AB_TYPE.AB_TYPE_NONE;
                mBtnMarkAB.setBackgroundResource(R.drawable.bt_seta);
                mSentenceOfMarkerA = 0;
                mSentenceOfMarkerB = 0;
                refreshTimeOfMarkerAB();
                mPlayRange = 0;
                mBtnPlayRange.setBackgroundResource(R.drawable.bt_playall);
                mIsSentenceABMarked = false;
            } else if (2 == mPlayRange) {
                int first_bookmark_set = mBookmarkSet.nextSetBit(0);
                if (first_bookmark_set >= 0) {
                    gotoSentence(first_bookmark_set);
                }
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_next_article_not_found_please_redownload);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void onClickRecordPanelCloseButton() {
        // Recording and playback are stopped before the file is cleared and the recorder dropped.
        // Later panel actions return early while mAudioRecorder is null.
        if (null != mAudioRecorder) {
            if (mAudioRecorder.isRecording()) {
                mAudioRecorder.stopRecording();
            }
            if (mAudioRecorder.isPlayingRecordedAudio()) {
                mAudioRecorder.stopPlaying();
            }
            mAudioRecorder.clearRecordedFile();
            mAudioRecorder = null;
        }

        if (null != mLayoutRecordingPanel) {
            mLayoutRecordingPanel.setVisibility(View.GONE);
        }
    }

    private void onClickRecordPanelRecButton() {
        // Does nothing with no recorder or while a recording is already running.
        if (null == mAudioRecorder || mAudioRecorder.isRecording()) {
            return;
        }

        // App audio or recorded playback is stopped first, so the recording doesn't overlap it.
        if (mIsPlayingAudio || mAudioRecorder.isPlayingRecordedAudio()) {
            if (mIsPlayingAudio) {
                onPlayStop();
            } else {
                mAudioRecorder.stopPlaying();
            }
            if (null != mBtnRecordPlay) {
                mBtnRecordPlay.setEnabled(true);
            }
            if (null != mTextViewRecordingMsg) {
                mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
            }
        }

        // Recording is capped at 30000. When the cap is hit, the stop-button path runs and the
        // buttons are reset.
        mAudioRecorder.startRecording(30000, new AudioRecorder.AudioRecorderRecordingListener() {
            @Override
            public void onRecordingStarted() {
                if (null != mBtnRecordRec) {
                    mBtnRecordRec.setEnabled(false);
                }
                if (null != mBtnRecordStop) {
                    mBtnRecordStop.setEnabled(true);
                }
                if (null != mTextViewRecordingMsg) {
                    mTextViewRecordingMsg.setText(getString(R.string.msg_recording));
                }
            }

            @Override
            public void onRecordingReachMaxDuration() {
                onClickRecordPanelStopButton();
            }

            @Override
            public void onRecordingFailed() {
            }
        });
    }

    private void onClickRecordPanelStopButton() {
        if (null != mAudioRecorder) {
            mAudioRecorder.stopRecording();
            if (null != mBtnRecordStop) {
                mBtnRecordStop.setEnabled(false);
            }
            if (null != mBtnRecordRec) {
                mBtnRecordRec.setEnabled(true);
            }
            if (null != mTextViewRecordingMsg) {
                mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
            }
        }
    }

    private void onClickRecordPanelPlayButton() {
        if (null != mAudioRecorder) {
            // A running recording is ended first, so the sentence plays back after it.
            if (mAudioRecorder.isRecording()) {
                onClickRecordPanelStopButton();
            }
            if (null != mBtnRecordPlay) {
                mBtnRecordPlay.setEnabled(false);
            }

            playCurrentSentenceOnce();

            if (null != mTextViewRecordingMsg) {
                mTextViewRecordingMsg.setText(getString(R.string.msg_play_audio));
            }
        }
    }

    /**
     * Seeks to the current sentence start and marks single-sentence mode before handing playback
     * to onPlayStop.
     */
    private void playCurrentSentenceOnce() {
        if (mIsPlayingAudio) {
            onPlayStop();
        }

        mMediaPlayer.seekTo(mAudioBeginTime);
        showCurrentTime((mAudioBeginTime - mAudioBaseTime) / 1000.0f);
        refreshSeekBar();

        mPlayCurrentSentenceOnceOnly = true;
        onPlayStop();
    }

    /**
     * Runs once the sentence plays through, then plays the user's recording for comparison. The
     * Play button is re-enabled on completion or failure.
     */
    private void onFinishWithPlaySentenceOnce() {
        if (null == mAudioRecorder) {
            return;
        }

        if (null != mTextViewRecordingMsg) {
            mTextViewRecordingMsg.setText(getString(R.string.msg_play_your_recording));
        }

        mAudioRecorder.startPlaying(new AudioRecorder.AudioRecorderPlaybackListener() {
            @Override
            public void onPlayRecordedAudioStarted() {
                // Do nothing.
            }

            @Override
            public void onPlayRecordedAudioCompleted() {
                if (null != mBtnRecordPlay) {
                    mBtnRecordPlay.setEnabled(true);
                }

                if (null != mTextViewRecordingMsg) {
                    mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
                }
            }

            @Override
            public void onPlayRecordedAudioFailed() {
                if (null != mBtnRecordPlay) {
                    mBtnRecordPlay.setEnabled(true);
                }

                if (null != mTextViewRecordingMsg) {
                    mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
                }
            }
        });
    }

    private void showSpeechRecognitionDialog(String sentence_text) {
        ReadingSpeechRecognitionDialog fragment = new ReadingSpeechRecognitionDialog();
        fragment.setSentenceText(sentence_text);
        fragment.setActionButtonListener(this);
        fragment.show(getSupportFragmentManager(), "Speech Recognition");
    }

    private void hideMorePanel() {
        if (null == mLayoutPanelMore) {
            return;
        }

        mBtnMore.setEnabled(true);
        if (null != mBtnOutsideMorePanel) {
            mBtnOutsideMorePanel.setVisibility(View.INVISIBLE);
        }
        mLayoutPanelMore.setVisibility(View.INVISIBLE);
    }

    private void refreshSeekBar() {
        if (null == mSeekBar) {
            return;
        }

        int duration = getAudioDuration();
        int crr_pos = mMediaPlayer.getCurrentPosition();
        // The position is shown as a percentage of the track's audio span, measured from
        // mAudioBaseTime. Example: position 15000, base 5000, duration 20000 gives 50.
        int progress = (int) ((crr_pos - mAudioBaseTime) * 100.0 / duration);
        mSeekBar.setProgress(progress);
    }

    private void refreshNoteState() {
        if (null != mNoteDAO) {
            // A null note text means the track has no note, and the plain memo icon is shown.
            mInitialNoteText = mNoteDAO.getNoteText(mBookContentID, mTrackIndex);
        }
        if (null != mBtnNote) {
            mBtnNote.setBackgroundResource(null != mInitialNoteText ? R.drawable.bt_memo2 : R.drawable.bt_memo1);
        }
    }

    /**
     * Switches to a 1-based track and rebuilds all per-track state. Returns false, changing
     * nothing, when the index equals the current track, falls outside 1..mTrackCount, or the track
     * text can't be read.
     */
    private boolean gotoTrack(int next_track_index, boolean recover) {
        if (next_track_index == mTrackIndex) {
            return false;
        }

        boolean go_next = false;
        String next_content_text = null;
        if (next_track_index >= 1 && next_track_index <= mTrackCount) {
            if (null != mSkuID) {
                next_content_text = getSydBasicUnicodeText(mSkuID, next_track_index);
            }

            if (null != next_content_text) {
                go_next = true;
            }
        }

        if (go_next) {
            // Read flags belong to the track being left, so they must be saved before mTrackIndex
            // is overwritten.
            if (mIsAnyReadFlagChanged) {
                saveReadFlags(mBookContentID, mTrackIndex);
                mIsAnyReadFlagChanged = false;
            }

            mTrackIndex = next_track_index;

            ReadingProgressDAO progress_dao = ReadingProgressDAO.getSharedInstance();
            if (null != progress_dao) {
                progress_dao.updateLatestTrack(mBookContentID, mTrackIndex);
            }

            loadPdfContent();

            GlobalBookHelper book_helper = GlobalBookHelper.getSharedInstance();
            if (null != book_helper) {
                // The helper's day-number table is 0-based, while tracks are 1-based; track 3
                // reads entry 2.
                mArrayOfDayNumber = book_helper.getArrayOfDayNumber(mTrackIndex - 1);
            } else {
                mArrayOfDayNumber = null;
            }

            refreshNoteState();

            // The text is parsed before loadReadFlags and the saved sentence index are used, so
            // those see the new track's sentence list.
            parseContent(next_content_text);

            loadReadFlags(mBookContentID, mTrackIndex);

            mCrrTagIndex = 0;
            if (recover) {
                ReadingProgressDAO dao = ReadingProgressDAO.getSharedInstance();
                if (null != dao) {
                    mCrrTagIndex = dao.getLatestReadingSentenceIndex(mBookContentID, mTrackIndex);
                    // A saved index can point past the end if the track now has fewer sentences;
                    // it then falls back to the first sentence.
                    if (mCrrTagIndex >= mArrayOfSentenceInfos.size()) {
                        mCrrTagIndex = 0;
                    }
                }
            }

            // This is cleared first so createSpannableFullText rebuilds the text for the new
            // track.
            mIsAlreadySetFullText = false;
            createSpannableFullText();
            reloadBookmarkSet(mBookContentID, mTrackIndex);
            initAudioPlayer();
            return true;
        } else {
            return false;
        }
    }

    private void showAlertMessage(int res_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(res_id);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert_dialog = builder.create();
        alert_dialog.show();
    }

    private void showWordBankDialog() {
        ReadingWordBankDialog fragment = ReadingWordBankDialog.newInstance(mBookContentID, mTrackIndex);
        fragment.setDelegate(this);
        fragment.show(getSupportFragmentManager(), "WordBankFragment");
    }

    @Override
    public ArrayList<VocTextInfo> getArrayOfWordBankVocs() {
        ArrayList<VocTextInfo> voc_infos = new ArrayList<VocTextInfo>();
        // Collects the vocabulary of every sentence in track order, skipping sentences that have
        // none.
        for (int i = 0; i < mArrayOfSentenceInfos.size(); ++i) {
            SentenceInfo sentence_info = mArrayOfSentenceInfos.get(i);
            if (null != sentence_info && null != sentence_info.arrayOfVocs && sentence_info.arrayOfVocs.size() > 0) {
                voc_infos.addAll(sentence_info.arrayOfVocs);
            }
        }
        return voc_infos;
    }

    @Override
    public ArrayList<VocTextInfo> getArrayOfMoreInfoVocs() {
        ArrayList<VocTextInfo> voc_infos = new ArrayList<VocTextInfo>();
        for (int i = 0; i < mArrayOfSentenceInfos.size(); ++i) {
            SentenceInfo sentence_info = mArrayOfSentenceInfos.get(i);
            if (null != sentence_info && null != sentence_info.arrayOfVo2s && sentence_info.arrayOfVo2s.size() > 0) {
                voc_infos.addAll(sentence_info.arrayOfVo2s);
            }
        }
        return voc_infos;
    }

    @Override
    public void playWordBankAudioInterval(int begin_time, int end_time) {
        // Teaching audio is paused so the word-bank interval doesn't play over it.
        if (mIsPlayingTeachingAudio) {
            onTeachingAudioPlayPause();
        }
        playAudioInterval(begin_time, end_time);
    }

    @Override
    public void stopPlayingWordBankAudioInterval() {
        if (mIsPlayingAudioInterval) {
            stopPlayingAudioInterval();
        }
    }

    @Override
    public void onDismissWordBankDialog() {
        if (mIsPlayingAudioInterval) {
            stopPlayingAudioInterval();
        }
    }

    private void showOtherContentDialog() {
        // The extra-content file number follows all text and audio tracks: with 10 tracks, track 3
        // reads "<sku>-01-25.txt" (3 + 2 + 10 * 2 = 25).
        String file_path = String.format(Locale.getDefault(), "%s/%s/%s-01-%02d.txt", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID, mTrackIndex + 2 + mTrackCount * 2);
        if (!FileUtility.isFileExist(file_path)) {
            return;
        }

        StringBuilder text_builder = new StringBuilder();
        try {
            // The file is read as Big5 text. Blank lines are dropped and every other line is kept
            // with a trailing newline.
            BufferedReader buffered_reader = new BufferedReader(new InputStreamReader(new FileInputStream(file_path),"big5"));
            String line = null;
            while ((line = buffered_reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    text_builder.append(line);
                    text_builder.append("\n");
                }
            }
            buffered_reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String content = text_builder.toString();
        String tag_grammar = "[GRM]";
        String tag_related = "[REM]";
        // Each position is moved past its tag, so a tag found at index 0 gives a position above 0.
        // Any position of 0 or less means the tag is absent.
        int pos_grammar = content.indexOf(tag_grammar);
        if (pos_grammar >= 0) {
            pos_grammar += tag_grammar.length();
        }
        int pos_related = content.indexOf(tag_related);
        if (pos_related >= 0) {
            pos_related += tag_related.length();
        }

        String contentGrammar = null;
        if (pos_grammar > 0) {
            // Either section may come first. A section runs to the start of the other tag when
            // that tag follows it, otherwise to the end. Example: "[GRM]\nabc\n[REM]\nxyz" gives
            // "abc\n" and "xyz".
            if (pos_grammar < pos_related) {
                contentGrammar = content.substring(pos_grammar, pos_related - tag_related.length());
            } else {
                contentGrammar = content.substring(pos_grammar);
            }
            // Drops the newline that ends the tag line.
            if ('\n' == contentGrammar.charAt(0)) {
                contentGrammar = contentGrammar.substring(1);
            }
        }
        String contentRelated = null;
        if (pos_related > 0) {
            if (pos_related < pos_grammar) {
                contentRelated = content.substring(pos_related, pos_grammar - tag_grammar.length());
            } else {
                contentRelated = content.substring(pos_related);
            }
            if ('\n' == contentRelated.charAt(0)) {
                contentRelated = contentRelated.substring(1);
            }
        }
        // Either section may be null when its tag is missing.
        OtherContentDialog.newInstance(contentGrammar, contentRelated).show(getSupportFragmentManager(), "OtherContentFragment");
    }

}
