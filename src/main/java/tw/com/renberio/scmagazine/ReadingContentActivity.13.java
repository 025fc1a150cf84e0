package tw.com.renberio.scmagazine;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Locale;
import tw.com.ralvotra.utility.SyEditText;

public class  ReadingContentActivity extends AppCompatActivity
        implements SyEditText.ClickTextSegment,
        ReadingBookmarkDialog.ReadingBookmarkDelegate,
        ReadingWordBankDialog.ReadingWordBankDelegate,
        ReadingSearchDialog.ReadingSearchDelegate,
        ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener,
        ReadingSleepSettingDialog.ReadingSleepSettingDelegate,
        ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate,
        ReadingNoteDialog.ReadingNoteDelegate {
    /**
     * Playback speed multipliers indexed by mPlaySpeedIndex. Index 3 is normal speed.
     */
    private static final float[] _speedFactor = new float[] {.66f, .78f, .90f, 1.0f, 1.2f, 1.4f, 1.6f};

    private ArrayList<SentenceInfo> mArrayOfSentenceInfos = new ArrayList<>();

    private int mCrrTagIndex = 0;
    private int mPlaySpeedIndex = 3; // default play speed is 1

    private MediaPlayer mMediaPlayer = null;
    private boolean mAudioInitialized = false;

    private boolean mIsPlayingAudio = false;
    private int mAudioBeginTime = 0; // ms
    private int mAudioBaseTime = 0;

    private boolean mIsPlayingAudioInterval = false;
    private int mAudioIntervalBeginTime = 0;
    private int mAudioIntervalEndTime = 0;
    private int mSavedCurrentTime;

    private int mPlayTimesCounter;
    private int mPlayTimesValue;
    private int mPlayIntervalCounter;
    private int mPlayIntervalSeconds;

    private MediaSessionCompat mMediaSession = null;
    private ViewGroup mLayoutBottomPanel;
    private TextView mTextOfAudioTime;

    LinearLayout mLayoutTeachingPanel;

    private enum AB_TYPE {
        AB_TYPE_NONE,
        AB_TYPE_A,
        AB_TYPE_B
    };
    private AB_TYPE mABType = AB_TYPE.AB_TYPE_NONE;
    private int mSentenceOfMarkerA;
    private int mSentenceOfMarkerB;

    private final MyHandler mHandler = new MyHandler(this);
    private boolean mIsPlayerIdling;

    /**
     * Splits a sentence into alternating text runs and "<...>" tags, keeping tags whole. Example:
     * "a<b>c" gives ["a", "<b>", "c"]. Text before a tag is added even when empty, so "<b>x" gives
     * ["", "<b>", "x"]. Null or empty input gives an empty list.
     */
    private ArrayList<String> spiltSentenceToParts(String sentence) {
        ArrayList<String> arrayOfParts = new ArrayList<>();
        if (sentence == null || sentence.length() == 0) return arrayOfParts;

        int nTextBegin = 0;
        int nTagBegin;
        while ((nTagBegin = sentence.indexOf("<", nTextBegin)) >= 0) {
            arrayOfParts.add(sentence.substring(nTextBegin, nTagBegin));
            int nTagEnd = sentence.indexOf(">", nTagBegin);
            // A "<" with no closing ">" after it is emitted as a lone "<" and scanning resumes one
            // character later, so the loop always advances and ends.
            if (nTagEnd > 0) {
                arrayOfParts.add(sentence.substring(nTagBegin, ++nTagEnd));
                nTextBegin = nTagEnd;
            }
            else {
                arrayOfParts.add("<");
                nTextBegin = ++nTagBegin;
            }
        }

        // Trailing text after the last tag; skipped when the sentence ends exactly on a tag.
        if (nTextBegin < sentence.length()) arrayOfParts.add(sentence.substring(nTextBegin));

        return arrayOfParts;
    }

    /**
     * The color is printed as bare hex without zero padding, so it only yields a six-digit CSS
     * color when the value already has one.
     */
    private String getSpannedVocWord(int color, String vocWord) {
        return String.format("<span style=\"color:#%x;\"><i><b>%s</b></i></span>", color, vocWord);
    }

    private String getUnderlinedVocWord(int color, String word) {
        return String.format("<span style=\"color:#%x;\"><u>%s</u></span>", color, word);
    }

    private void showCurrentTime(float currentTime) {
        String timeText = convertTimeToText(currentTime);
        if (mTextOfAudioTime != null) mTextOfAudioTime.setText(timeText);
    }

    private void showDurationTime(float durationTime) {
        String durationText = convertTimeToText(durationTime);
        TextView textDuration = findViewById(R.id.textview_duration_time);
        if (textDuration != null) textDuration.setText(durationText);
    }

    /**
     * Formats seconds as mm:ss, dropping the fraction. Example: 125.7 gives "02:05". Minutes are
     * not wrapped into hours, so 3700 s gives "61:40".
     */
    private String convertTimeToText(float timeValue) {
        int min = 0;
        int sec = (int) timeValue;
        if (sec >= 60) {
            min = sec / 60;
            sec %= 60;
        }

        return String.format(Locale.getDefault(), "%02d:%02d", min, sec);
    }

    private void refreshTimeOfMarkerAB() {
        if (mLayoutBottomPanel == null) return;

        int totalSentenceCount = getSentenceCount();

        ImageView imageMarkerA = mLayoutBottomPanel.findViewById(R.id.image_marker_a);
        ImageView imageMarkerB = mLayoutBottomPanel.findViewById(R.id.image_marker_b);
        View viewMarkALeft = mLayoutBottomPanel.findViewById(R.id.view_marka_left);
        View viewMarkARight = mLayoutBottomPanel.findViewById(R.id.view_marka_right);
        View viewMarkBLeft = mLayoutBottomPanel.findViewById(R.id.view_markb_left);
        View viewMarkBRight = mLayoutBottomPanel.findViewById(R.id.view_markb_right);

        if (AB_TYPE.AB_TYPE_NONE == mABType) {
            if (imageMarkerA != null) imageMarkerA.setVisibility(View.INVISIBLE);
            if (imageMarkerB != null) imageMarkerB.setVisibility(View.INVISIBLE);
        }
        else if (AB_TYPE.AB_TYPE_A == mABType) {
            // Nothing is drawn while marker A has no sentence.
            if (mSentenceOfMarkerA < 0) return;
            if (imageMarkerA != null) imageMarkerA.setVisibility(View.VISIBLE);
            if (imageMarkerB != null) imageMarkerB.setVisibility(View.INVISIBLE);

            SentenceInfo info = getSentenceInfo(mSentenceOfMarkerA);
            if  (info != null) {

                int audioBeginTime = (int) (info.sentenceBeginTime * 1000.f);
                // Marker position as a percentage of the audio duration, used as a layout weight
                // with the right-hand filler taking 100 minus it. Example: a sentence at 30 s with
                // base 0 and duration 120000 ms gives weight 25 on the left and 75 on the right.
                // Times are converted from seconds to ms and made relative to mAudioBaseTime.
                int posMarkA = (int) ((audioBeginTime - mAudioBaseTime)*100.0/getAudioDuration());
                if (viewMarkALeft != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, posMarkA);
                    viewMarkALeft.setLayoutParams(params);
                }
                if (viewMarkARight != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 100 - posMarkA);
                    viewMarkARight.setLayoutParams(params);
                }
            }
        }
        else if (AB_TYPE.AB_TYPE_B == mABType) {
            // A B marker before A is not drawn; the previous layout stays.
            if (mSentenceOfMarkerB < mSentenceOfMarkerA) return;
            if (imageMarkerA != null) imageMarkerA.setVisibility(View.VISIBLE);
            if (imageMarkerB != null) imageMarkerB.setVisibility(View.VISIBLE);

            SentenceInfo info = getSentenceInfo(mSentenceOfMarkerA);
            if  (info != null) {
                int audioTimeMarkA = (int) (info.sentenceBeginTime * 1000.f);
                int posMarkA = (int) ((audioTimeMarkA - mAudioBaseTime)*100.0/getAudioDuration());
                if (viewMarkALeft != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, posMarkA);
                    viewMarkALeft.setLayoutParams(params);
                }
                if (viewMarkARight != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 100 - posMarkA);
                    viewMarkARight.setLayoutParams(params);
                }
            }

            // The B marker sits at the end of sentence B, taken as the begin of the following
            // sentence. For the last sentence it uses that sentence's own end time. It stays -1
            // and is not drawn when no time is found or the time is not past the base.
            int audioTimeMarkBPlus1 = -1;
            if (mSentenceOfMarkerB + 1 < mArrayOfSentenceInfos.size()) {
                info = getSentenceInfo(mSentenceOfMarkerB + 1);
                if (info != null)
                    audioTimeMarkBPlus1 = (int) (info.sentenceBeginTime * 1000.f) - mAudioBaseTime;
            }
            else {
                info = getLastSentenceInfo();
                if (info != null)
                    audioTimeMarkBPlus1 = (int) (info.sentenceEndTime * 1000.f) - mAudioBaseTime;
            }

            if (audioTimeMarkBPlus1 > 0) {
                int posMarkB = (int) (audioTimeMarkBPlus1*100.0/getAudioDuration());
                if (viewMarkBLeft != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, posMarkB);
                    viewMarkBLeft.setLayoutParams(params);
                }
                if (viewMarkBRight != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 100 - posMarkB);
                    viewMarkBRight.setLayoutParams(params);
                }
            }
        }
    }

    public int getCrrSentenceIndex() {
        return mCrrTagIndex;
    }

    public int getSentenceCount() {
        return mArrayOfSentenceInfos.size();
    }

    public boolean isLastSentence(int nIndex) {
        return (nIndex == mArrayOfSentenceInfos.size() - 1);
    }
    public boolean isAnyTrlAvailable() {
        for (int i = 0; i < mArrayOfSentenceInfos.size(); ++i) {
            SentenceInfo info = mArrayOfSentenceInfos.get(i);

            if (info != null) {
                if (info.trlText != null && info.trlText.length() > 0) return true;
            }
        }

        return false;
    }

    public SentenceInfo getCrrSentenceInfo() {
        if (mCrrTagIndex < 0 || mCrrTagIndex >= mArrayOfSentenceInfos.size()) return null;
        return mArrayOfSentenceInfos.get(mCrrTagIndex);
    }

    public SentenceInfo getNextSentenceInfo() {
        // Bounds check on the next index; it returns null at the last sentence.
        if ((mCrrTagIndex + 1) < 0 || (mCrrTagIndex + 1) >= mArrayOfSentenceInfos.size()) return null;
        return mArrayOfSentenceInfos.get(mCrrTagIndex + 1);
    }

    public SentenceInfo getFirstSentenceInfo() {
        // Throws when the list is empty, unlike the other getters, which return null.
        return mArrayOfSentenceInfos.get(0);
    }

    public SentenceInfo getLastSentenceInfo() {
        if (mArrayOfSentenceInfos.size() > 0) return mArrayOfSentenceInfos.get(mArrayOfSentenceInfos.size() - 1);
        return null;
    }

    public SentenceInfo getSentenceInfo(int nPos) {
        if (nPos < 0 || nPos >= mArrayOfSentenceInfos.size()) return null;
        return mArrayOfSentenceInfos.get(nPos);
    }

    /**
     * Binary search over sentences kept in ascending order of sentenceBeginTime. Returns the index
     * whose begin time is <= timeValue and whose next sentence begins later; the last sentence
     * matches any time at or after its begin. A time before the first sentence, or an empty list,
     * yields 0, so callers cannot tell "first sentence" from "not found".
     */
    public int findSentence(float timeValue) {
        if (mArrayOfSentenceInfos.size() == 0) return 0;

        int index_begin = 0;
        int index_end = mArrayOfSentenceInfos.size() - 1;
        while (index_begin <= index_end) {
            SentenceInfo info1, info2;

            int index_middle = (index_begin + index_end)/2;
            info1 = mArrayOfSentenceInfos.get(index_middle);
            if (index_middle == mArrayOfSentenceInfos.size() - 1) info2 = null;
            else info2 = mArrayOfSentenceInfos.get(index_middle+1);

            // A match needs both bounds: at or after this sentence's begin and before the next
            // one's. Failing the upper bound means the time lies further right, so the search
            // narrows to the upper half.
            if (timeValue >= info1.sentenceBeginTime) {
                if (info2 != null) {
                    if (info2 != null && (timeValue < info2.sentenceBeginTime)) return index_middle;
                }
                else return index_middle;

                index_begin = index_middle + 1;
            }
            else {
                index_end = index_middle - 1;
            }
        }

        return 0;
    }
    /**
     * Builds the text handed to speech recognition for the current sentence. Bracket, brace and
     * square-bracket content is stripped first. Null is returned when nothing but line breaks is
     * left, or when any character is at or above U+0100 other than the full-width colon, comma and
     * question mark. The symbols ~, & and = are spelled out as words so they can be spoken.
     */
    private String getCurrentSentenceSpeechRecognitionText() {
        SentenceInfo info1 = getCrrSentenceInfo();
        if (info1 == null) return null;

        String orgText = info1.orgText;
        if (orgText == null || orgText.length() == 0) return null;

        String text = GlobalHelper.stripBracketContent(orgText);
        text = GlobalHelper.stripBraceContent(text);
        text = GlobalHelper.stripSquareBracketContent(text);
        if (text.length() == 0) return null;

        // text made only of line breaks has nothing to recognize
        char ch;
        boolean hasText = false;
        for (int i = 0; i < text.length(); ++i) {
            ch = text.charAt(i);
            if (ch != '\r' && ch != '\n') {
                hasText = true;
                break;
            }
        }
        if (!hasText) return null;

        for (int i = 0; i < text.length(); ++i) {
            ch = text.charAt(i);
            if ((int) ch >= 0x100 && ch != '\uff1a' && ch != '\uff0c' && ch != '\uff1f') return null;
        }

        return text.replaceAll("~", " to ").replaceAll("&", " and ").replaceAll("=", " equal ");
    }

    /**
     * Walks backward from the sentence before the current one. It returns the first index whose
     * text, after bracket and square-bracket content is stripped, is non-empty and stays entirely
     * below U+0100, or -1 when none exists.
     */
    private int getPrevAvailableSentenceIndex() {
        String text = null;

        int nResult = getCrrSentenceIndex() - 1;

        while (nResult >= 0) {
            SentenceInfo info1 = getSentenceInfo(nResult);
            if (info1 == null) break;
            // text is reset to null on every skip, so a sentence with null or empty orgText is
            // never judged by the text of an earlier candidate.
            if (info1.orgText != null && info1.orgText.length() != 0)
                text = GlobalHelper.stripSquareBracketContent(GlobalHelper.stripBracketContent(info1.orgText));

            if (text == null || text.length() == 0) {
                --nResult;
                text = null;

                continue;
            }

            // only sentences without characters beyond Latin-1 are accepted
            int nIndex = 0;
            while (nIndex < text.length() && text.charAt(nIndex) < 256) ++nIndex;
            if (nIndex < text.length()) {
                text = null;
                --nResult;
            }
            else break;
        }

        if (text != null) {
            return nResult;
        }
        else return -1;
    }

    /**
     * Forward counterpart of getPrevAvailableSentenceIndex, applying the same acceptance rule and
     * returning -1 when none exists.
     */
    private int getNextAvailableSentenceIndex() {
        String text = null;

        int nCount = getSentenceCount();
        int nResult = getCrrSentenceIndex() + 1;
        while (nResult < nCount) {
            SentenceInfo info1 = getSentenceInfo(nResult);
            if (info1 == null) break;
            if (info1.orgText != null && info1.orgText.length() != 0)
                text = GlobalHelper.stripSquareBracketContent(GlobalHelper.stripBracketContent(info1.orgText));

            if (text == null || text.length() == 0) {
                ++nResult;
                text = null;

                continue;
            }

            // only sentences without characters beyond Latin-1 are accepted
            int nIndex = 0;
            while (nIndex < text.length() && text.charAt(nIndex) < 256) ++nIndex;
            if (nIndex < text.length()){
                text = null;
                ++nResult;
            }
            else break;
        }

        if (text != null) return nResult;
        else return -1;
    }

    /**
     * Playback idled by the handler is resumed before the index check, so tapping the current
     * sentence still restarts audio. On a real move, the repeat and interval counters are reloaded
     * from their settings, or zero when a setting is not positive.
     */
    public boolean gotoSentence(int nNewIndex) {
        if (!mMediaPlayer.isPlaying()) {
            if (mIsPlayerIdling) {
                mIsPlayerIdling = false;
                mHandler.removeMessages(202);
                mIsPlayingAudio = true;
                mMediaPlayer.start();
                mHandler.sendEmptyMessage(201);
            }
        }

        // Returns false without redrawing when the index is unchanged or out of range.
        if (nNewIndex == mCrrTagIndex) return false;
        if (nNewIndex < 0 || nNewIndex >= mArrayOfSentenceInfos.size()) return false;

        mCrrTagIndex = nNewIndex;

        showContent();

        mPlayTimesCounter = 0;
        if (mPlayTimesValue > 0) mPlayTimesCounter = mPlayTimesValue;
        mPlayIntervalCounter = 0;
        if (mPlayIntervalSeconds > 0) mPlayIntervalCounter = mPlayIntervalSeconds;

        return true;
    }

    /**
     * Same resume-then-move rule as gotoSentence; returns false at the first sentence.
     */
    public boolean gotoPrevSentence() {
        if (!mMediaPlayer.isPlaying()) {
            if (mIsPlayerIdling) {
                mIsPlayerIdling = false;
                mHandler.removeMessages(202);
                mIsPlayingAudio = true;
                mMediaPlayer.start();
                mHandler.sendEmptyMessage(201);
            }
        }

        if (mCrrTagIndex > 0) {
            mCrrTagIndex -= 1;
        }
        else return false;

        showContent();

        mPlayTimesCounter = 0;
        if (mPlayTimesValue > 0) mPlayTimesCounter = mPlayTimesValue;
        mPlayIntervalCounter = 0;
        if (mPlayIntervalSeconds > 0) mPlayIntervalCounter = mPlayIntervalSeconds;

        return true;
    }

    /**
     * Same resume-then-move rule as gotoSentence; returns false at the last sentence.
     */
    public boolean gotoNextSentence() {
        if (!mMediaPlayer.isPlaying()) {
            if (mIsPlayerIdling) {
                mIsPlayerIdling = false;
                mHandler.removeMessages(202);
                mIsPlayingAudio = true;
                mMediaPlayer.start();
                mHandler.sendEmptyMessage(201);
            }
        }

        if ((mCrrTagIndex + 1) < mArrayOfSentenceInfos.size()) {
            mCrrTagIndex += 1;
        }
        else return false;

        showContent();

        mPlayTimesCounter = 0;
        if (mPlayTimesValue > 0) mPlayTimesCounter = mPlayTimesValue;
        mPlayIntervalCounter = 0;
        if (mPlayIntervalSeconds > 0) mPlayIntervalCounter = mPlayIntervalSeconds;

        return true;
    }

    @Override
    public void onClickTextSegment(int nSegment, boolean hasUnderLine) {
        // Underlined segments are left to other handling; only plain text jumps the audio. The
        // seek uses mAudioBeginTime, which this method expects showContent to have set for the new
        // sentence.
        if (!hasUnderLine) {
            if (gotoSentence(nSegment)) {
                mMediaPlayer.seekTo(mAudioBeginTime);
                showCurrentTime((mAudioBeginTime - mAudioBaseTime) / 1000.f);
                refreshSeekBar();
            }
        }
    }

    /**
     * Plays the range from nBegin to nEnd in ms. The position from before the first interval is
     * saved only once, so chained intervals still return to the original spot in
     * stopPlayingAudioInterval. Speed is reapplied after start, using the current speed factor.
     */
    protected void playAudioInterval(int nBegin, int nEnd) {
        if (mIsPlayingAudio) onPlayStop();

        if (mMediaPlayer != null && mAudioInitialized) {
            if (!mIsPlayingAudioInterval) {
                mIsPlayingAudioInterval = true;
                mSavedCurrentTime = mMediaPlayer.getCurrentPosition();
            }

            mAudioIntervalBeginTime = nBegin;
            mAudioIntervalEndTime = nEnd;

            mMediaPlayer.seekTo(nBegin);
            mMediaPlayer.start();
            mHandler.sendEmptyMessage(201);

            setPlayerSpeed(_speedFactor[mPlaySpeedIndex]);
        }
    }

    protected boolean isPlayingAudioInterval() {
        return mIsPlayingAudioInterval;
    }

    /**
     * Restores the saved position and leaves the player paused; it does nothing unless an interval
     * is playing.
     */
    protected void stopPlayingAudioInterval() {
        if (mIsPlayingAudioInterval) {
            mIsPlayingAudioInterval = false;

            mMediaPlayer.seekTo(mSavedCurrentTime);
            mMediaPlayer.pause();
        }
    }

    /**
     * Media buttons are taken on key-down only. Play and pause both route to a single toggle,
     * chosen by the active mode: PDF mode, then the visible teaching panel, then the main player.
     * Handled keys return true so the default handling does not also run.
     */
    private void createMediaSession() {
        mMediaSession = new MediaSessionCompat(this, "RenbeRioMediaSession");
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mMediaSession.setActive(true);
        mMediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent keyEvent = (KeyEvent) mediaButtonEvent
                        .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    int keyCode = keyEvent.getKeyCode();
                    if (KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY == keyCode) {
                        if (isInPdfMode()) onPdfAudioPlayPause();
                        else {
                            if (mLayoutTeachingPanel.getVisibility() == View.VISIBLE)
                                onTeachingAudioPlayPause();
                            else if (mMediaPlayer != null)
                                onPlayStop();
                        }

                        return true;
                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPause() {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) onPlayStop();
                super.onPause();
            }

            @Override
            public void onPlay() {
                // onPlayStop serves as a toggle here: onPlay calls it only while stopped, and
                // onPause only while playing.
                if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) onPlayStop();
                super.onPlay();
            }
        });

        // The session starts out reported as paused at position 0 with speed 1.0.
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED, 0L, 1.0f);
        mMediaSession.setPlaybackState(stateBuilder.build());

        Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
        mediaStyle.setMediaSession(((MediaSession) mMediaSession.getMediaSession()).getSessionToken());
    }
}
