package tw.com.renberio.scmagazine;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyEditText;

public class ReadingContentActivity extends AppCompatActivity implements SyEditText.ClickTextSegment, ReadingBookmarkDialog.ReadingBookmarkDelegate, ReadingWordBankDialog.ReadingWordBankDelegate, ReadingSearchDialog.ReadingSearchDelegate, ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener, ReadingSleepSettingDialog.ReadingSleepSettingDelegate, ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate, ReadingNoteDialog.ReadingNoteDelegate {

    private LinearLayout mLayoutPdfTopBar;

    private String mBookContentID;
    private int mTrackIndex = 1;
    private String mSkuID;

    private WebView mContentView;

    // AudioBook
    private MediaPlayer mMediaPlayer = null;
    private boolean mIsPlayingAudio = false;

    private int mAudioBeginTime = 0;
    private int mAudioBaseTime = 0;
    private String mCrrTeachingID;

    // Audio focus
    AudioManager mAudioManager = null;
    AudioAttributes mAudioAttributes = null;
    AudioFocusRequest mAudioFocusRequest = null;
    boolean mIsAudioFocusGained = false;

    // Pdf
    private ImageButton mBtnPdfAudioPlayPause;
    private ImageButton mBtnPdfReading;
    private ImageButton mBtnPdfTeaching;
    private SeekBar mPdfAudioSeekBar;
    private boolean mIsAutoPdfAudioPaused;
    private MediaPlayer mPdfAudioPlayer = null;
    private boolean mIsPlayingPdfAudio = false;
    private boolean mIsPdfAudioForTeaching = false;
    private String mCrrPdfAudioFile = null;
    private PdfScrollHandle mPdfScrollHandle = null;

    // TTS stuff
    TextToSpeech mTTS = null;
    private static String UTTERANCE_ID = "tts_id";

    private void loadPdfContent() {
        PDFView pdfView = (PDFView) findViewById(R.id.pdfView);
        if (pdfView != null) {
            GlobalBookHelper helper = GlobalBookHelper.getSharedInstance();
            if (helper != null) {
                String pdfFileName = helper.getPdfFilename(mTrackIndex - 1);
                if (pdfFileName == null) {
                    return;
                }
                // The PDF file lives at <app storage>/<sku>/<name>.pdf. The track index is
                // 1-based, while the helper's index is 0-based.
                String filePath = String.format("%s/%s/%s.pdf", StorageHelper.getAppStoragePath(this), mSkuID, pdfFileName);
                if (FileUtility.isFileExist(filePath)) {
                    mPdfScrollHandle = new PdfScrollHandle(this);
                    pdfView.fromFile(new File(filePath)).defaultPage(0).enableSwipe(true).enableDoubletap(true).swipeHorizontal(true).pageSnap(true).spacing(2).onLoad(new OnLoadCompleteListener() {
                        @Override
                        public void loadComplete(int nbPages) {
                            // The page count is only known after loading, so the scroll handle
                            // gets it here.
                            mPdfScrollHandle.setPageCount(nbPages);
                            // Track N uses audio number N*2+2, padded to two digits. For example,
                            // track 1 gives "<sku>-01-04.mp3". This name is also built in the
                            // missing-PDF branch below, so the audio still loads without a PDF.
                            String audioFile = String.format(Locale.getDefault(), "%s/%s/%s-01-%02d.mp3", StorageHelper.getAppStoragePath(ReadingContentActivity.this), mSkuID, mSkuID, mTrackIndex * 2 + 2);
                            if (FileUtility.isFileExist(audioFile)) {
                                initPdfAudioPlayer(audioFile, false, false);
                            }
                        }
                    }).onTap(new OnTapListener() {
                        @Override
                        public boolean onTap(MotionEvent e) {
                            if (mLayoutPdfTopBar == null)
                                return true;

                            // Each tap toggles the top bar between VISIBLE and GONE. Returning
                            // true consumes the tap.
                            boolean showTopBar = mLayoutPdfTopBar.getVisibility() != View.VISIBLE;
                            mLayoutPdfTopBar.setVisibility(showTopBar ? View.VISIBLE : View.GONE);
                            return true;
                        }
                    }).onPageChange(new OnPageChangeListener() {
                        @Override
                        public void onPageChanged(int page, int pageCount) {
                            // ignore
                        }
                    }).scrollHandle(mPdfScrollHandle).enableAnnotationRendering(true).password(null).pageFitPolicy(FitPolicy.WIDTH).load();
                }
                else {
                    String audioFile = String.format(Locale.getDefault(), "%s/%s/%s-01-%02d.mp3", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID, mTrackIndex * 2 + 2);
                    if (FileUtility.isFileExist(audioFile)) {
                        initPdfAudioPlayer(audioFile, false, false);
                    }
                }
            }
        }
    }

    /**
     * Creates the PDF audio player once and reuses it on later calls, since reset() returns it to
     * the idle state so a new data source can be set. It returns false only on an empty path or a
     * failure while setting up the source. Playback state, button images, the seek position and
     * auto-play are all applied later, in onPrepared, because prepareAsync does not block.
     */
    private boolean initPdfAudioPlayer(final String pdfAudioFile, boolean isForTeaching, final boolean shouldPlay) {
        if (pdfAudioFile == null || pdfAudioFile.length() == 0) {
            return false;
        }
        // Stored in a field rather than read from the parameter, so the listeners read it when
        // they run. A second call made before the first prepare finishes changes which saved
        // position and button images the pending callback uses.
        mIsPdfAudioForTeaching = isForTeaching;

        if (mPdfAudioPlayer != null) {
            mPdfAudioPlayer.reset();
        }
        else {
            mPdfAudioPlayer = new MediaPlayer();
        }
        // Attributes must be set before setDataSource, because MediaPlayer accepts them only in
        // the idle state.
        mPdfAudioPlayer.setAudioAttributes(mAudioAttributes);
        try {
            mPdfAudioPlayer.setDataSource(pdfAudioFile);
            mPdfAudioPlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        // The listeners are attached after prepareAsync has been called. This relies on
        // preparation finishing on a later turn of the looper, after these setters have run.
        mPdfAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The current file is recorded only once preparation succeeds, so it always names
                // a source that is ready to play.
                mCrrPdfAudioFile = pdfAudioFile;

                if (mIsPdfAudioForTeaching) {
                    if (mBtnPdfReading != null) {
                        mBtnPdfReading.setBackgroundResource(R.drawable.bt_pdfreada);
                    }
                    if (mBtnPdfTeaching != null) {
                        mBtnPdfTeaching.setBackgroundResource(R.drawable.bt_pdfteachb);
                    }
                }
                else {
                    if (mBtnPdfReading != null) {
                        mBtnPdfReading.setBackgroundResource(R.drawable.bt_pdfreadb);
                    }
                    if (mBtnPdfTeaching != null) {
                        mBtnPdfTeaching.setBackgroundResource(R.drawable.bt_pdfteacha);
                    }
                }

                int nLatestPlayTime = 0;
                if (mIsPdfAudioForTeaching) {
                    TeachingRecentDAO dao = TeachingRecentDAO.getSharedInstance();
                    if (dao != null) {
                        // Teaching audio resumes from the position saved for mCrrTeachingID, while
                        // reading audio resumes from the position saved for this content ID and
                        // track. Both values are in milliseconds, like seekTo.
                        nLatestPlayTime = dao.getTeachingRecentTime(mCrrTeachingID);
                    }
                }
                else {
                    PdfProgressDAO pdfDao = PdfProgressDAO.getSharedInstance();
                    if (pdfDao != null) {
                        nLatestPlayTime = pdfDao.getLatestPdfPlaybackTime(mBookContentID, mTrackIndex);
                    }
                }
                mPdfAudioPlayer.seekTo(nLatestPlayTime);

                // Checked against mIsPlayingPdfAudio because onPdfAudioPlayPause toggles. Calling
                // it while playback is already running would pause it instead of starting it.
                if (shouldPlay && !mIsPlayingPdfAudio) {
                    onPdfAudioPlayPause();
                }
                refreshPdfAudioSeekBar();
                // The saved position is in milliseconds. For example, 83500 ms shows as 83.5
                // seconds.
                showPdfCurrentTime((float)nLatestPlayTime / 1000);
                showPdfDurationTime((float)getPdfAudioDuration() / 1000);
            }
        });
        mPdfAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Calling start and then pause on a completed player moves it back into the paused
                // state. Afterwards a later start() plays again from the beginning, which matches
                // the seek bar being set to 0 below.
                mPdfAudioPlayer.start();
                mPdfAudioPlayer.pause();
                mIsPlayingPdfAudio = false;

                mBtnPdfAudioPlayPause.setBackgroundResource(R.drawable.bt_pdfplay);
                // Message 201 is the progress tick. Removing it stops the seek bar and time label
                // from updating after playback ends.
                mPdfAudioHandler.removeMessages(201);

                if (mPdfAudioSeekBar != null) {
                    mPdfAudioSeekBar.setProgress(0);
                }
                showPdfCurrentTime(0);
            }
        });

        return true;
    }

    private int getPdfAudioDuration() {
        if (mPdfAudioPlayer == null) {
            return 0;
        }
        return mPdfAudioPlayer.getDuration();
    }

    private void showPdfCurrentTime(float timeSeconds) {
        if (mLayoutPdfTopBar == null) {
            return;
        }

        String text = convertTimeToText(timeSeconds);
        TextView textView = (TextView) mLayoutPdfTopBar.findViewById(R.id.textview_pdf_current_time);
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void showPdfDurationTime(float timeSeconds) {
        if (mLayoutPdfTopBar == null) {
            return;
        }

        String text = convertTimeToText(timeSeconds);
        TextView textView = (TextView) mLayoutPdfTopBar.findViewById(R.id.textview_pdf_duration_time);
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void refreshPdfAudioSeekBar() {
        if (mPdfAudioPlayer == null || mPdfAudioSeekBar == null) {
            return;
        }

        int duration = getPdfAudioDuration();
        if (duration > 0) {
            int curPosition = mPdfAudioPlayer.getCurrentPosition();
            // This maps the position onto a 0-100 range. For example, 45000 ms of a 180000 ms
            // track gives 25. The duration > 0 check above avoids dividing by zero while the
            // duration is still unknown, which is reported as -1 or 0.
            int percent = (int) (curPosition * 100.0 / duration);
            mPdfAudioSeekBar.setProgress(percent);
        }
    }

    /**
     * Toggles between play and pause based on mIsPlayingPdfAudio, not on the player's own state.
     * The flag and the button image always change together.
     */
    private void onPdfAudioPlayPause() {
        if (mPdfAudioPlayer == null) {
            return;
        }

        if (!mIsPlayingPdfAudio) {
            // Audio focus is requested only once and is then remembered in mIsAudioFocusGained. If
            // the request is refused, nothing changes, so the flag stays false and the button
            // keeps showing play.
            if (!mIsAudioFocusGained) {
                // request audio focus to play
                int result = mAudioManager.requestAudioFocus(mAudioFocusRequest);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    return;
                }
                mIsAudioFocusGained = true;
            }

            mIsPlayingPdfAudio = true;
            mBtnPdfAudioPlayPause.setBackgroundResource(R.drawable.bt_pdfpause);

            // If the player is already running, it is paused and its tick is cleared before
            // start(). That way, only one 201 tick chain is ever queued.
            if (mPdfAudioPlayer.isPlaying()) {
                mPdfAudioPlayer.pause();

                mPdfAudioHandler.removeMessages(201);
            }
            mPdfAudioPlayer.start();

            mPdfAudioHandler.sendEmptyMessage(201);
        }
        else {
            mIsPlayingPdfAudio = false;
            mBtnPdfAudioPlayPause.setBackgroundResource(R.drawable.bt_pdfplay);

            if (mPdfAudioPlayer.isPlaying()) {
                mPdfAudioPlayer.pause();

                mPdfAudioHandler.removeMessages(201);
            }
        }
    }

    /**
     * Marks this pause as automatic, so autoPdfAudioResume restarts only audio that was playing
     * before, and never audio the user paused.
     */
    private void autoPdfAudioPause() {
        if (mIsPlayingPdfAudio) {
            mIsAutoPdfAudioPaused = true;
            onPdfAudioPlayPause();
        }
    }

    private void autoPdfAudioResume() {
        if (mIsAutoPdfAudioPaused) {
            mIsAutoPdfAudioPaused = false;
            onPdfAudioPlayPause();
        }
    }

    /**
     * Returns true when there is no next sentence, which tells the caller to turn the page
     * instead. Otherwise it seeks the main audio to the start of the new sentence.
     */
    private boolean onTouchContentRight() {
        boolean gotoNextPage = false;
        if (gotoNextSentence()) {
            mMediaPlayer.seekTo(mAudioBeginTime);

            // The displayed time is relative to mAudioBaseTime. For example, a begin time of 12500
            // with a base of 10000 shows 2.5 seconds.
            showCurrentTime((float)(mAudioBeginTime - mAudioBaseTime) / 1000);
            refreshSeekBar();
        }
        else {
            gotoNextPage = true;
        }

        return gotoNextPage;
    }

    private void onAddToMyWords() {
        if (mContentView == null || mContentView.getVisibility() != View.VISIBLE) {
            return;
        }

        // Playback is stopped first, presumably so the selection is not changed by the playback
        // highlighting.
        if (mIsPlayingAudio) {
            onPlayStop();
        }
        // The selection comes back as a JSON-encoded string, so the quote characters are stripped.
        // An empty selection arrives as "" and becomes empty after trimming.
        mContentView.evaluateJavascript("(function(){return window.getSelection().toString()})()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                String wordToLookUp = s.replace("\"", "");
                wordToLookUp = wordToLookUp.trim();
                if (wordToLookUp.length() == 0) {
                    GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_cannot_get_selected_text);
                    return;
                }
                wordToLookUp = wordToLookUp.toLowerCase();

                onAddToMyWords(wordToLookUp);
            }
        });
    }

    private void onAddToMyWords(String word) {
        if (word == null || word.length() == 0) {
            return;
        }

        WordBankDAO wordBankDAO = WordBankDAO.getSharedInstance();
        if (wordBankDAO != null) {
            // A lookup counts as successful only when it returns exactly two entries: the headword
            // and its definition. The headword, not the typed text, is what gets stored, and only
            // if it isn't already in the word bank.
            String wordLookedup[] = lookupRenberioWord(word);
            if (wordLookedup != null && 2 == wordLookedup.length) {
                if (!wordBankDAO.isVocabularyExisting("mebookword", 1, wordLookedup[0])) {
                    wordBankDAO.updateVocabulary("mebookword", 1, wordLookedup[0], wordLookedup[1]);
                }
            }
            else {
                String str = String.format(Locale.getDefault(), getString(R.string.msg_word_not_in_dictionary), word);
                GlobalHelper.showMessageString(this, str);
            }
        }
    }

    private void onWebViewWordLookup() {
        if (mContentView == null || mContentView.getVisibility() != View.VISIBLE) {
            return;
        }

        if (mIsPlayingAudio) {
            onPlayStop();
        }
        mContentView.evaluateJavascript("(function(){return window.getSelection().toString()})()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // The original casing is kept for display, while the lowercase form is used for
                // the dictionary lookup.
                String originWord = s.replace("\"", "");
                originWord = originWord.trim();

                String wordToLookUp = originWord.toLowerCase();
                if (wordToLookUp.length() == 0) {
                    GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_cannot_get_selected_text_to_lookup);
                    return;
                }

                showWebSelectedWord(originWord, wordToLookUp);
            }
        });
    }

    private void showWebSelectedWord(String originWord, String lowerCaseWord) {
        if (lowerCaseWord == null || lowerCaseWord.length() == 0) {
            return;
        }

        final String wordLookuped[] = lookupRenberioWord(lowerCaseWord);
        if (wordLookuped != null && 2 == wordLookuped.length) {
            final StringBuilder builder = new StringBuilder();

            final String wordEntry = wordLookuped[0];
            String formattedContent = GlobalVocHelper.replaceWordTypeWithFormatText(this, wordLookuped[1]);
            if (formattedContent != null && formattedContent.length() > 0) {
                // Windows line breaks are turned into <br> tags, because the text is rendered with
                // Html.fromHtml, which ignores plain newlines.
                formattedContent = formattedContent.replace("\r\n", "<br>");
                builder.append(String.format(Locale.getDefault(), "<br>%s<br>", formattedContent));
            }
            final String wordContent = formattedContent;

            final RelativeLayout layoutDicLookup = (RelativeLayout) findViewById(R.id.layout_dic_lookup);
            if (layoutDicLookup != null) {
                layoutDicLookup.setVisibility(View.VISIBLE);

                // A new TextToSpeech is created each time a word is shown. It is shut down and
                // cleared only by the close button, and the speak handler skips it once it has
                // been cleared.
                mTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // The US locale and rate are set only when init did not fail. If init
                        // fails, the engine keeps its default settings.
                        if (status != TextToSpeech.ERROR) {
                            if (mTTS != null) {
                                mTTS.setLanguage(Locale.US);
                                mTTS.setSpeechRate(1.0f);
                            }
                        }
                    }
                });

                ImageButton button = (ImageButton) layoutDicLookup.findViewById(R.id.btn_close_dic);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mTTS != null) {
                                mTTS.stop();
                                mTTS.shutdown();
                                mTTS = null;
                            }

                            layoutDicLookup.setVisibility(View.GONE);
                        }
                    });
                }
                ImageButton buttonAddToWordBank = (ImageButton) layoutDicLookup.findViewById(R.id.btn_add_word);
                if (buttonAddToWordBank != null) {
                    buttonAddToWordBank.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WordBankDAO wordBankDAO = WordBankDAO.getSharedInstance();
                            if (wordBankDAO == null) {
                                return;
                            }
                            if (!wordBankDAO.isVocabularyExisting("mebookword", 1, wordEntry)) {
                                wordBankDAO.updateVocabulary("mebookword", 1, wordEntry, wordContent);

                                GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_add_myword_successfully);
                            }
                            else {
                                GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_myword_already_exist);
                            }
                        }
                    });
                }

                TextView textView = (TextView) layoutDicLookup.findViewById(R.id.textview_vocabulary);
                if (textView != null) {
                    textView.setText(wordEntry);
                }

                ImageButton btnPronounce = (ImageButton) layoutDicLookup.findViewById(R.id.btn_pronounce);
                if (btnPronounce != null) {
                    // The button is hidden when there is no headword to speak, but its listener is
                    // still attached.
                    if (wordEntry == null || wordEntry.length() == 0) {
                        btnPronounce.setVisibility(View.GONE);
                    }
                    btnPronounce.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mTTS != null) {
                                mTTS.speak(wordEntry, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
                            }
                        }
                    });
                }

                textView = (TextView) layoutDicLookup.findViewById(R.id.textview_content);
                if (textView != null) {
                    textView.setMovementMethod(new ScrollingMovementMethod());

                    SpannableString spannableString = new SpannableString(Html.fromHtml(builder.toString()));
                    textView.setText(spannableString);
                }
            }
        }
        else {
            String str = String.format(Locale.getDefault(), getString(R.string.msg_word_not_in_dictionary), lowerCaseWord);
            GlobalHelper.showMessageString(this, str);
        }
    }

    // PDF audio player handler, sends tick messages to update the audio timing on the main thread
    private final PdfAudioHandler mPdfAudioHandler = new PdfAudioHandler(this);

}
