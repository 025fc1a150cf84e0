package tw.com.renberio.scmagazine;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageButton;
import android.widget.SeekBar;
import androidx.appcompat.app.AppCompatActivity;
import java.lang.ref.WeakReference;
import java.util.BitSet;
import tw.com.ralvotra.utility.SyEditText;

public class ReadingContentActivity extends AppCompatActivity implements SyEditText.ClickTextSegment, ReadingBookmarkDialog.ReadingBookmarkDelegate, ReadingWordBankDialog.ReadingWordBankDelegate, ReadingSearchDialog.ReadingSearchDelegate, ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener, ReadingSleepSettingDialog.ReadingSleepSettingDelegate, ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate, ReadingNoteDialog.ReadingNoteDelegate{

    private enum AB_TYPE {
        AB_TYPE_NONE, AB_TYPE_A, AB_TYPE_B
    }

    private final MyHandler mHandler = new MyHandler(this);
    private int mSentenceOfMarkerA;
    private int mSentenceOfMarkerB;
    private boolean mIsSentenceABMarked = false;

    // MediaPlayer Var and Const
    private MediaPlayer mMediaPlayer = null;
    private boolean mIsPlayingAudio = false;
    private boolean mIsRepeatOn = false;
    private boolean mShouldAutoMoveToNextSentence;
    private boolean mShouldAutoMoveToNextArticle;
    private boolean mShouldAutoLooping;
    private int mTrackIndex = 1;
    private int mTrackCount;
    private int mAudioBeginTime = 0;
    private int mAudioEndTime = 0;
    private int mAudioBaseTime = 0;
    private int mPlayTimesCounter;
    private int mPlayIntervalSeconds;
    private int mPlayIntervalCounter;
    private boolean mPlayCurrentSentenceOnceOnly = false;
    private boolean mIsPlayingAudioInterval = false;
    private boolean mIsPlayerIdling;
    private int mPlayRange = 0;
    private BitSet mBookmarkSet = new BitSet();
    private MediaPlayer mTeachingAudioPlayer = null;
    private MediaPlayer mPdfAudioPlayer = null;

    private boolean mIsSleepLearning = false;

    // Buttons
    private ImageButton mBtnPlayStop;
    private ImageButton mBtnPlayRange;

    // SeekBar
    private SeekBar mSeekBar;

    /**
     * Returns {entry, explanation} or null. The order is: an exact entry match, then the Form
     * table's base form of a derived word, then GlobalUtility.getOriginalFormOfWord with
     * separators 1..12 until one hits. Any exception is logged and whatever was found so far is
     * returned.
     */
    private String[] lookupRenberioWord(String wordForLookup) {
        String[] wordAndExplainFound = null;
        String foundedWord = null;

        if (wordForLookup == null || wordForLookup.length() == 0)
            return null;

        RenberioWordDatabaseHelper databaseHelper = RenberioWordDatabaseHelper.getSharedInstance();
        if (databaseHelper == null)
            return null;

        SQLiteDatabase database = databaseHelper.getDataBase();
        if (database == null || !database.isOpen())
            return null;

        Cursor cursor = null;

        // The match uses LOWER(Entry) = ?, so the argument is expected to already be lowercase.
        String wordlistSqlQuery = "SELECT Entry, [Explain] FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry";
        String[] parameterArray = {wordForLookup};

        // Query for word list
        try {
            cursor = database.rawQuery(wordlistSqlQuery, parameterArray);
            if (cursor.moveToFirst()) {
                foundedWord = cursor.getString(0);
                // The word is kept even if its explanation cannot be read
                wordAndExplainFound = new String[]{foundedWord, null};
                wordAndExplainFound[1] = cursor.getString(1);

            } else {

                // Search in form table
                String formSqlQuery = "SELECT Derivative, Original FROM Form WHERE LOWER(Derivative) = ? ORDER BY Derivative";
                cursor = database.rawQuery(formSqlQuery, parameterArray);
                if (cursor.moveToFirst()) {
                    foundedWord = cursor.getString(1);
                    if (foundedWord != null && foundedWord.length() > 0) {

                        // Search in word list
                        wordlistSqlQuery = "SELECT Entry, [Explain] FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry";
                        String[] parameterArray2 = {foundedWord};
                        cursor = database.rawQuery(wordlistSqlQuery, parameterArray2);
                        if (cursor.moveToFirst()) {
                            foundedWord = cursor.getString(0);
                            // The word is kept even if its explanation cannot be read
                            wordAndExplainFound = new String[]{foundedWord, null};
                            wordAndExplainFound[1] = cursor.getString(1);
                        } else {
                            foundedWord = null;
                        }
                    } else {
                        foundedWord = null;
                    }
                }
            }
            // Only the last cursor is closed here; every earlier one is replaced by reassignment.
            cursor.close();
            // Try the original forms of the word
            if (foundedWord == null) {
                // -1 ends the list; the loop stops at the first separator whose original form is
                // found in Wordlist.
                int[] separatorArray = {
                        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
                        -1
                };

                // The same Wordlist query is reused for every candidate original form.
                String helperForSqlQuery = wordlistSqlQuery;

                for (int index = 0; index < separatorArray.length; ++index) {
                    int separator = separatorArray[index];
                    if (separator < 0)
                        break; // End of separator list.

                    String originalWord = GlobalUtility.getOriginalFormOfWord(wordForLookup,
                            separator);

                    if (originalWord == null)
                        continue;

                    String[] parameterArray3 = {originalWord};
                    Cursor cursor2 = database.rawQuery(helperForSqlQuery, parameterArray3);
                    if (cursor2.moveToFirst()) {
                        foundedWord = cursor2.getString(0);
                        // The word is kept even if its explanation cannot be read
                        wordAndExplainFound = new String[]{foundedWord, null};
                        wordAndExplainFound[1] = cursor2.getString(1);
                    }
                    cursor2.close();
                    if (foundedWord != null)
                        break;
                } // for
            } // if
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wordAndExplainFound;
    }

    private boolean isLowercaseAlphabet(char c) {

        boolean isAlphabet = false;
        // Check if lowercase English alphabet
        if ((c >= 'a' && c <= 'z')) {
            isAlphabet = true;
        }
        return isAlphabet;
    }

    private boolean isMyAlphabet(char c) {
        boolean isAlphabet = false;
        // Check if English alphabet, digit, '-', '\'' or Latin-1 character
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || '-' == c || '\'' == c || (c >= '0' && c <= '9') || (c >= (char) 0x80 && c < (char) 0x100) ) {
            isAlphabet = true;
        }
        return isAlphabet;
    }

    /**
     * Holds the activity weakly so queued delayed messages do not keep a finished activity alive;
     * messages for a collected activity are dropped. Message 201 is the 50 ms playback poll and
     * 202 resumes after an interval pause.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ReadingContentActivity> mActivity;

        public MyHandler(ReadingContentActivity activity) {
            mActivity = new WeakReference<ReadingContentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ReadingContentActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 201:
                        if (activity.mMediaPlayer != null
                                && activity.mMediaPlayer.isPlaying()) {
                            int currentPosition = activity.mMediaPlayer.getCurrentPosition();
                            if (!activity.mIsPlayingAudioInterval) {
                                int duration = activity.getAudioDuration();
                                if (duration > 0) {
                                    // Progress is a percentage of the clip, offset by
                                    // mAudioBaseTime; e.g. position 15000 ms, base 10000 ms,
                                    // duration 20000 ms gives 25.
                                    int progress = (int) (100.0 * (currentPosition - activity.mAudioBaseTime) / duration);
                                    activity.mSeekBar.setProgress(progress);
                                }
                                activity.showCurrentTime((float) (currentPosition - activity.mAudioBaseTime) / 1000.0f);
                            }

                            // onAudioTime returning true means the current sentence range is still
                            // playing, so polling continues every 50 ms; false means the range end
                            // was reached and one of the branches below decides what happens next.
                            if (activity.onAudioTime(currentPosition)) {
                                sendMessageDelayed(obtainMessage(201), 50);
                            }
                            else if (activity.mPlayCurrentSentenceOnceOnly) {
                                activity.mPlayCurrentSentenceOnceOnly = false;
                                activity.mMediaPlayer.pause();
                                if (activity.mIsPlayingAudio) {
                                    activity.mIsPlayingAudio = false;
                                    activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
                                }

                                activity.onFinishWithPlaySentenceOnce();
                            }
                            else {
                                // If the range just ended while the silent interval was playing,
                                // that interval is closed first; the next poll then decides what
                                // follows.
                                if (activity.mIsPlayingAudioInterval) {
                                    activity.stopPlayingAudioInterval();
                                }
                                else if (activity.mPlayIntervalCounter > 0) {
                                    // Interval is set. Pause playing within time specified by mPlayIntervalCounter ...
                                    if (activity.mIsPlayingAudio) {
                                        activity.mIsPlayingAudio = false;
                                        activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
                                    }
                                    activity.mMediaPlayer.pause();
                                    activity.mIsPlayerIdling = true;
                                    // The delay is in milliseconds, so an interval of 3 seconds
                                    // posts 202 after 3000 ms.
                                    sendMessageDelayed(obtainMessage(202), activity.mPlayIntervalCounter * 1000);
                                    activity.mPlayIntervalCounter = 0;
                                }
                                else {
                                    // Play loop ...
                                    if (activity.mPlayIntervalSeconds > 0) {
                                        activity.mPlayIntervalCounter = activity.mPlayIntervalSeconds;
                                    }

                                    // The count-down runs before the plain repeat check, so a
                                    // finite count wins over endless repeat until it reaches 0.
                                    if (activity.mPlayTimesCounter > 0) {
                                        // Play repeatedly mPlayTimesCounter more times ...
                                        --activity.mPlayTimesCounter;
                                        activity.mMediaPlayer.pause();
                                        activity.mMediaPlayer.seekTo(activity.mAudioBeginTime);
                                        activity.mMediaPlayer.start();
                                        activity.mHandler.sendEmptyMessage(201);
                                    }
                                    else if (activity.mIsRepeatOn && !activity.mIsSleepLearning) {
                                        // Play repeat ...
                                        activity.mMediaPlayer.pause();
                                        activity.mMediaPlayer.seekTo(activity.mAudioBeginTime);
                                        activity.mMediaPlayer.start(); // Play repeat
                                        activity.mHandler.sendEmptyMessage(201);
                                    }
                                    else if (!activity.mShouldAutoMoveToNextSentence && !activity.mIsSleepLearning) {
                                        // Not auto move to the next sentence.
                                        activity.mMediaPlayer.pause();
                                        activity.mMediaPlayer.seekTo(activity.mAudioBeginTime);

                                        if (activity.mIsPlayingAudio) {
                                            activity.mIsPlayingAudio = false;
                                            activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
                                        }

                                        activity.showCurrentTime((float) (activity.mAudioBeginTime - activity.mAudioBaseTime) / 1000.0f);

                                        activity.refreshSeekBar();
                                    }
                                    else {
                                        // Auto move to the next sentence.
                                        if (1 == activity.mPlayRange && activity.mIsSentenceABMarked) {
                                            // AB range
                                            if (activity.mSentenceOfMarkerB >= activity.mSentenceOfMarkerA) {
                                                SentenceInfo sentenceBegin = activity.getSentenceInfo(activity.mSentenceOfMarkerA);
                                                int msBegin = 0;
                                                if (sentenceBegin != null) {
                                                    msBegin = (int) (1000.0f * sentenceBegin.sentenceBeginTime);
                                                }

                                                // End of the AB range: B's own end time when
                                                // positive, otherwise the start of the sentence
                                                // after B, otherwise 200 ms before the end of the
                                                // clip.
                                                int msEnd;
                                                SentenceInfo sentenceEnd = activity.getSentenceInfo(activity.mSentenceOfMarkerB);
                                                if (sentenceEnd != null) {
                                                    if (sentenceEnd.sentenceEndTime > 0) {
                                                        msEnd = (int) (1000.0f * sentenceEnd.sentenceEndTime);
                                                    }
                                                    else {
                                                        SentenceInfo sentenceNext = activity.getSentenceInfo(activity.mSentenceOfMarkerB + 1);
                                                        if (sentenceNext == null) {
                                                            // The 200 ms margin keeps the end mark before the
                                                            // actual clip end, so the position check below can
                                                            // be reached while playing.
                                                            msEnd = activity.mAudioBaseTime 
                                                                         + activity.getAudioDuration() - 200;
                                                        }
                                                        else {
                                                            msEnd = (int) (1000.0f * sentenceNext.sentenceBeginTime);
                                                        }
                                                    }
                                                }
                                                else {
                                                    msEnd = activity.mAudioBaseTime 
                                                                 + activity.getAudioDuration() - 200;
                                                }

                                                // Only a position outside A..B causes a jump back to
                                                // A; inside the range the normal next-sentence step
                                                // below is used.
                                                if (currentPosition < msBegin || currentPosition >= msEnd) {
                                                    activity.gotoSentence(activity.mSentenceOfMarkerA);
                                                    sentenceBegin = activity.getCrrSentenceInfo();
                                                    activity.mMediaPlayer.seekTo((int) (1000.0f * sentenceBegin.sentenceBeginTime));
                                                    // Here the times are in seconds: the base is divided
                                                    // by 1000 before subtracting, e.g. begin 12.5 s with
                                                    // base 10000 ms shows 2.5 s.
                                                    activity.showCurrentTime(sentenceBegin.sentenceBeginTime - activity.mAudioBaseTime / 1000.0f);
                                                    activity.refreshSeekBar();
                                                    sendMessageDelayed(obtainMessage(201), 50);
                                                    return;
                                                }
                                            }
                                        }
                                        else if (2 == activity.mPlayRange) {
                                            // Play marked sentence
                                            boolean shouldStopOnLastMarkedSentence = false;
                                            // A negative index means no bookmark after the current
                                            // sentence; the true argument then asks for a
                                            // wrap-around search.
                                            int nextTagIndex = activity.getNextBookmarkIndex(false);
                                            if (nextTagIndex < 0) {
                                                nextTagIndex = activity.getNextBookmarkIndex(true);
                                                shouldStopOnLastMarkedSentence = !activity.mShouldAutoLooping;
                                            }

                                            if (nextTagIndex >= 0) {
                                                activity.gotoSentence(nextTagIndex);
                                                SentenceInfo sentence = activity.getCrrSentenceInfo();
                                                activity.mMediaPlayer.seekTo((int) (1000.0f * sentence.sentenceBeginTime));
                                                activity.showCurrentTime(sentence.sentenceBeginTime - activity.mAudioBaseTime / 1000.0f);
                                                activity.refreshSeekBar();

                                                if (shouldStopOnLastMarkedSentence) {
                                                    activity.mMediaPlayer.pause();
                                                    if (activity.mIsPlayingAudio) {
                                                        activity.mIsPlayingAudio = false;
                                                        activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
                                                    }
                                                    return;
                                                }
                                                sendMessageDelayed(obtainMessage(201), 50);
                                                return; // Go playing next marked sentence.
                                            }

                                            // With no bookmarks at all the range falls back to
                                            // "play all" (0) and the button icon is reset to
                                            // match; otherwise the player rewinds to the sentence
                                            // start before pausing.
                                            if (activity.mBookmarkSet.isEmpty()) {
                                                activity.mPlayRange = 0;
                                                if (activity.mBtnPlayRange != null)
                                                    activity.mBtnPlayRange.setBackgroundResource(R.drawable.bt_playall);
                                            }
                                            else {
                                                activity.mMediaPlayer.seekTo(activity.mAudioBeginTime);
                                                activity.showCurrentTime((float) (activity.mAudioBeginTime - activity.mAudioBaseTime) / 1000.0f);
                                                activity.refreshSeekBar();
                                            }
                                            activity.mMediaPlayer.pause();
                                            if (activity.mIsPlayingAudio) {
                                                activity.mIsPlayingAudio = false;
                                                activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
                                            }
                                            return;
                                        }

                                        // Seeking to the next sentence is done only when an end
                                        // time is set; with mAudioEndTime 0 the player keeps
                                        // running into the next sentence.
                                        boolean shouldShowTime = activity.mAudioEndTime > 0;
                                        if (activity.gotoNextSentence()) {
                                            if (shouldShowTime) {
                                                SentenceInfo sentence = activity.getCrrSentenceInfo();
                                                activity.mMediaPlayer.seekTo((int) (1000.0f * sentence.sentenceBeginTime));
                                                activity.showCurrentTime(sentence.sentenceBeginTime - activity.mAudioBaseTime / 1000.0f);
                                                activity.refreshSeekBar();
                                            }

                                            sendMessageDelayed(obtainMessage(201), 50);
                                        }
                                        else if (activity.isLastSentence(activity.getCrrSentenceIndex())) {
                                            // Track indices are 1-based: the next track exists
                                            // while mTrackIndex + 1 <= mTrackCount; at the last
                                            // track, auto-loop with more than one track also calls
                                            // onPressNextArticleButton to return to the first.
                                            if (activity.mShouldAutoMoveToNextArticle) {
                                                if (activity.mTrackIndex + 1 <= activity.mTrackCount) {
                                                    // Go to next track ...
                                                    activity.onPressNextArticleButton();
                                                    return;
                                                }
                                                else if (activity.mShouldAutoLooping && activity.mTrackIndex > 1) {
                                                    // Loop back to first track ...
                                                    activity.onPressNextArticleButton();
                                                    return;
                                                }
                                            }

                                            // At the end of the last article the position goes
                                            // back to sentence 0; playback carries on only when
                                            // auto-looping, otherwise it falls through to the
                                            // pause below.
                                            activity.gotoSentence(0);
                                            SentenceInfo sentence = activity.getCrrSentenceInfo();
                                            activity.mMediaPlayer.seekTo((int) (1000.0f * sentence.sentenceBeginTime));
                                            activity.showCurrentTime(sentence.sentenceBeginTime - activity.mAudioBaseTime / 1000.0f);
                                            activity.refreshSeekBar();

                                            if (activity.mShouldAutoLooping) {
                                                sendMessageDelayed(obtainMessage(201), 50);
                                                return;
                                            }
                                        }

                                        activity.mMediaPlayer.pause();
                                        if (activity.mIsPlayingAudio) {
                                            activity.mIsPlayingAudio = false;
                                            activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // Resumes after an interval pause, but only when nothing has restarted
                    // playback meanwhile, so a user's own play is not doubled.
                    case 202: // Recover from idle ...
                        if (!activity.mIsPlayingAudio) {
                            activity.mIsPlayingAudio = true;
                            activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_pause);
                            if (activity.mMediaPlayer != null)
                                activity.mMediaPlayer.start();
                            sendMessageDelayed(obtainMessage(201), 50L);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Polls the teaching audio every 50 ms while it is playing; polling stops itself once the
     * player is paused or released.
     */
    private static class TeachingHandler extends Handler {
        private final WeakReference<ReadingContentActivity> mActivity;

        public TeachingHandler(ReadingContentActivity activity) {
            mActivity = new WeakReference<ReadingContentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ReadingContentActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 201:
                        if (activity.mTeachingAudioPlayer != null
                                && activity.mTeachingAudioPlayer.isPlaying()) {
                            activity.refreshTeachingSeekBar();
                            float currentTime = (float) activity.mTeachingAudioPlayer.getCurrentPosition() / 1000.0f;
                            activity.showTeachingCurrentTime(currentTime);
                            sendMessageDelayed(obtainMessage(201), 50);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Same 50 ms polling as the teaching handler, for the PDF audio player.
     */
    private static class PdfAudioHandler extends Handler {
        private final WeakReference<ReadingContentActivity> mActivity;

        public PdfAudioHandler(ReadingContentActivity activity) {
            mActivity = new WeakReference<ReadingContentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ReadingContentActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 201:
                        if (activity.mPdfAudioPlayer != null
                                && activity.mPdfAudioPlayer.isPlaying()) {
                            activity.refreshPdfAudioSeekBar();
                            float currentTime = (float) activity.mPdfAudioPlayer.getCurrentPosition() / 1000.0f;
                            activity.showPdfCurrentTime(currentTime);
                            sendMessageDelayed(obtainMessage(201), 50);
                        }
                        break;
                }
            }
        }
    }

    private class VocStruct {
        String vocabulary;
        String vocVariation;
        int vocType;
    }



}
