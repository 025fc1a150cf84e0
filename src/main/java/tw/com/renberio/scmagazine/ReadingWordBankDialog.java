/*
 * Shows a non-cancelable dialog whose WebView lists the vocabulary of one book track in a word
 * bank section and a more-information section, each item with play and bookmark links. The host
 * supplies both lists and all audio playback through ReadingWordBankDelegate, which must be set
 * before onCreateDialog runs, while the book ID and track index come from the newInstance
 * arguments. Taps in the page arrive as voctime URLs: playvoc plays one audio interval, and addvoc
 * toggles one word in the WordBankDAO store and rebuilds the HTML. The add-all button toggles
 * every word at once, and the play-all button chains two timed intervals, with progress kept in
 * mIsPlayingAllVocAudio and mCountdownTimer.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Locale;

public class ReadingWordBankDialog extends DialogFragment {

    /**
     * Its tag always holds the scroll Y to restore in onPageFinished, so every code path sets the
     * tag before calling loadDataWithBaseURL.
     */
    private WebView mContentWebView = null;
    private static final String BOOK_ID_KEY = "BookID";
    private static final String TRACK_INDEX_KEY = "TrackIndex";

    /**
     * Book ID and track index, together with a vocabulary string, form the key of every
     * WordBankDAO call made here.
     */
    private String mBookID;
    private int mTrackIndex;

    private ReadingWordBankDelegate mDelegate = null;
    /**
     * The word bank and more-info lists come from the delegate, and the combined list holds the
     * word bank items followed by the more-info items; only the all-at-once database helpers read
     * the combined list.
     */
    private ArrayList<VocTextInfo> mArrayOfWordBankVocs = new ArrayList<VocTextInfo>();
    private ArrayList<VocTextInfo> mArrayOfMoreInfoVocs = new ArrayList<VocTextInfo>();
    private ArrayList<VocTextInfo> mArrayOfVocTextInfos = new ArrayList<VocTextInfo>();

    private ImageButton mBtnAddAllWords;
    private ImageButton mBtnPlayAllWords;
    /**
     * Cached result of areAllVocWordsInDatabase; it picks both the add-all button image and
     * whether a tap on that button adds or removes.
     */
    private boolean mAreVocWordsInWordBankDB = false;
    /**
     * True from the start of play-all until its last interval's timer finishes or a stop path
     * clears it; mCountdownTimer is the timer of the interval now playing, or null.
     */
    private boolean mIsPlayingAllVocAudio = false;
    private CountDownTimer mCountdownTimer = null;

    /**
     * Callbacks the host implements: it closes the dialog, supplies the two vocabulary lists and
     * plays or stops a millisecond range of the track audio.
     */
    public interface ReadingWordBankDelegate {
        void onDismissWordBankDialog();
        ArrayList<VocTextInfo> getArrayOfWordBankVocs();
        ArrayList<VocTextInfo> getArrayOfMoreInfoVocs();
        void playWordBankAudioInterval(int beginMSec, int endMSec);
        void stopPlayingWordBankAudioInterval();
    }

    public ReadingWordBankDialog() {
    }

    /**
     * Stores the book ID and track index in the fragment arguments so onCreateDialog can read them
     * back.
     */
    public static ReadingWordBankDialog newInstance(String bookID, int trackIndex) {
        ReadingWordBankDialog dialog = new ReadingWordBankDialog();
        Bundle args = new Bundle();
        args.putString(BOOK_ID_KEY, bookID);
        args.putInt(TRACK_INDEX_KEY, trackIndex);

        dialog.setArguments(args);
        return dialog;
    }

    public void setDelegate(ReadingWordBankDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mBookID = bundle.getString(BOOK_ID_KEY, null);
            // If the track index key is missing, track 1 is used.
            mTrackIndex = bundle.getInt(TRACK_INDEX_KEY, 1);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.layout_word_bank, null);

        // The dialog is not cancelable, so the close button is the only way out, and that path
        // stops play-all audio and notifies the delegate.
        setCancelable(false);
        builder.setView(rootView);

        final AlertDialog alertDialog = builder.create();
        final Window window = alertDialog.getWindow();
        if (window != null) {
            // A transparent window background lets the inflated layout's own background show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageButton btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDelegate != null) {
                        // A running play-all chain is stopped first, so its timer cannot start the
                        // more-info interval after the dialog is gone.
                        if (mIsPlayingAllVocAudio) {
                            if (mCountdownTimer != null) {
                                mCountdownTimer.cancel();
                                mCountdownTimer = null;
                            }
                            mIsPlayingAllVocAudio = false;
                            mBtnPlayAllWords.setBackgroundResource(R.drawable.bt_playwordall);
                            mDelegate.stopPlayingWordBankAudioInterval();
                        }
                        mDelegate.onDismissWordBankDialog();
                    }
                    dismiss();
                }
            });
        }

        // The lists must be loaded before areAllVocWordsInDatabase and formulateWordBankText run;
        // with no delegate, all lists stay empty and the page shows only its heading.
        if (mDelegate != null) {
            mArrayOfWordBankVocs = mDelegate.getArrayOfWordBankVocs();
            mArrayOfMoreInfoVocs = mDelegate.getArrayOfMoreInfoVocs();
            mArrayOfVocTextInfos.addAll(mArrayOfWordBankVocs);
            mArrayOfVocTextInfos.addAll(mArrayOfMoreInfoVocs);
        }

        mAreVocWordsInWordBankDB = areAllVocWordsInDatabase();

        mBtnAddAllWords = (ImageButton) rootView.findViewById(R.id.btn_add_all_words);
        mBtnPlayAllWords = (ImageButton) rootView.findViewById(R.id.btn_play_all_words);

        mContentWebView = (WebView) rootView.findViewById(R.id.webview_wordbank);
        if (mContentWebView != null) {
            // Tag 0 means the first onPageFinished scrolls to the top; onPageFinished casts the
            // tag to int, so it must never be left unset.
            mContentWebView.setTag(0);

            String htmlString = formulateWordBankText();

            // With the asset base URL, relative image names such as bt_playworda.png load from the
            // app's assets folder.
            mContentWebView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", "");
            mContentWebView.setBackgroundColor(0); // transparent
            mContentWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String vocabulary;
                    String explanation;
                    String beginTime;
                    String endTime;
                    WordBankDAO wordBankDAO;

                    Uri uri = Uri.parse(url);
                    String host = uri.getHost();

                    // URLs without a host go to the WebView's default handling.
                    if (host == null) return false;

                    if (host.equals("playvoc")) {
                        String query = uri.getQuery();
                        if (query != null && query.length() > 0) {
                            // voctime://playvoc/?beginTime-endTime, ex. voctime://playvoc/?1234-5678
                            int pos = query.indexOf("-");
                            // A dash at position 0 would mean an empty begin part, so the case pos
                            // > 0 is required; for ?1234-5678 the interval becomes 1234 to 5678
                            // ms.
                            if (pos > 0) {
                                beginTime = query.substring(0, pos).trim();
                                endTime = query.substring(pos + 1).trim();
                                if (beginTime.length() > 0 && endTime.length() > 0) {
                                    int beginMSec = Integer.parseInt(beginTime);
                                    int endMSec = Integer.parseInt(endTime);
                                    if (mDelegate != null) {
                                        // A single-word tap cancels play-all first, so its pending
                                        // timer cannot start the more-info interval over this
                                        // word.
                                        if (mIsPlayingAllVocAudio) {
                                            if (mCountdownTimer != null) {
                                                mCountdownTimer.cancel();
                                                mCountdownTimer = null;
                                            }
                                            mIsPlayingAllVocAudio = false;
                                            mBtnPlayAllWords.setBackgroundResource(R.drawable.bt_playwordall);
                                            mDelegate.stopPlayingWordBankAudioInterval();
                                        }

                                        mDelegate.playWordBankAudioInterval(beginMSec, endMSec);
                                    }
                                }
                            }
                        }
                    } else if (host.equals("addvoc")) {
                        String query = uri.getQuery();
                        if (query != null && query.length() > 0) {
                            // voctime://addvoc/?Vocabulary=Explanation, ex. voctime://addvoc/?basis=話題、要點
                            int pos = query.indexOf("=");
                            // The query is split at the first '=', so the explanation may itself
                            // contain '='; getQuery returns it decoded, so the %0D%0A written by
                            // getWordBankBlock become line breaks again.
                            if (pos > 0) {
                                vocabulary = query.substring(0, pos).trim();
                                explanation = query.substring(pos+1).trim();

                                wordBankDAO = WordBankDAO.getSharedInstance();
                                if (wordBankDAO != null) {
                                    // Each tap on a bookmark icon toggles the word: it is removed
                                    // if stored, otherwise saved with its explanation.
                                    if (wordBankDAO.isVocabularyExisting(mBookID, mTrackIndex, vocabulary)) {
                                        wordBankDAO.removeVocabulary(mBookID, mTrackIndex, vocabulary);
                                    } else {
                                        wordBankDAO.updateVocabulary(mBookID, mTrackIndex, vocabulary, explanation);
                                    }

                                    // One word changing can complete or break the full set, so the
                                    // all-in flag and the add-all image are recomputed.
                                    mAreVocWordsInWordBankDB = areAllVocWordsInDatabase();
                                    mBtnAddAllWords.setBackgroundResource(mAreVocWordsInWordBankDB?R.drawable.bt_delwordall:R.drawable.bt_addwordall);

                                    String htmlString = formulateWordBankText();
                                    // The current scroll is saved in the tag before the reload,
                                    // and onPageFinished restores it so the list does not jump
                                    // back to the top.
                                    int scrollY = mContentWebView.getScrollY();
                                    mContentWebView.setTag(scrollY);
                                    mContentWebView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", "");
                                }
                            }
                        }
                    } else {
                        // Hosts other than playvoc and addvoc load normally; returning true for
                        // the two handled hosts keeps the WebView from navigating.
                        return false;
                    }

                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Reads the scroll offset stored before the load: 0 after the first load or an
                    // add-all, the saved value after a single-word toggle.
                    int scrollY = (int)(view.getTag());
                    view.scrollTo(0, scrollY);
                }
            });
        }

        if (mBtnAddAllWords != null) {
            mBtnAddAllWords.setBackgroundResource(mAreVocWordsInWordBankDB?R.drawable.bt_delwordall:R.drawable.bt_addwordall);
            mBtnAddAllWords.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag and the image change only when the helper reports that it changed
                    // at least one row; the page then reloads scrolled to the top.
                    if (mAreVocWordsInWordBankDB) {
                        // Remove all words from database
                        if (removeAllVocWordsFromDatabase()) {
                            mAreVocWordsInWordBankDB = false;
                            mBtnAddAllWords.setBackgroundResource(R.drawable.bt_addwordall);

                            if (mContentWebView != null) {
                                String htmlString = formulateWordBankText();

                                mContentWebView.setTag(0);
                                mContentWebView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", "");
                            }
                        }
                    } else {
                        // Add all words into database.
                        if (addAllVocWordsToDatabase()) {
                            mAreVocWordsInWordBankDB = true;
                            mBtnAddAllWords.setBackgroundResource(R.drawable.bt_delwordall);

                            if (mContentWebView != null) {
                                String htmlString = formulateWordBankText();

                                mContentWebView.setTag(0);
                                mContentWebView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", "");
                            }
                        }
                    }
                }
            });
        }

        // Play-all always starts in the stopped state when the dialog is built.
        mIsPlayingAllVocAudio = false;
        if (mBtnPlayAllWords != null) {
            mBtnPlayAllWords.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap while playing cancels the timer, restores the play image and
                    // stops audio, so nothing after the current interval starts.
                    if (mIsPlayingAllVocAudio) {
                        if (mCountdownTimer != null) {
                            mCountdownTimer.cancel();
                            mCountdownTimer = null;
                        }
                        mIsPlayingAllVocAudio = false;
                        mBtnPlayAllWords.setBackgroundResource(R.drawable.bt_playwordall);
                        if (mDelegate != null) {
                            mDelegate.stopPlayingWordBankAudioInterval();
                        }
                    } else {
                        // The span runs from the first word bank item with a positive begin time
                        // to the last item with a positive end time; with items 1200–3000 and
                        // 5000–9800 ms, one interval of 1200 to 9800 ms is played.
                        int beginMSec = -1;
                        for (VocTextInfo vocInfo : mArrayOfWordBankVocs) {
                            if (vocInfo.vocBeginTime > 0) {
                                beginMSec = vocInfo.vocBeginTime;
                                break;
                            }
                        }
                        int endMSec = -1;
                        for (int iVoc = mArrayOfWordBankVocs.size() - 1; iVoc >= 0; iVoc--) {
                            VocTextInfo vocInfo = mArrayOfWordBankVocs.get(iVoc);
                            if (vocInfo != null && vocInfo.vocEndTime > 0) {
                                endMSec = vocInfo.vocEndTime;
                                break;
                            }
                        }
                        // Both ends must be found and in order; otherwise nothing plays and the
                        // flag stays false.
                        if (beginMSec >= 0 && endMSec >= 0 && endMSec >= beginMSec) {
                            mIsPlayingAllVocAudio = true;
                            mBtnPlayAllWords.setBackgroundResource(R.drawable.bt_stopword);

                            if (mDelegate != null) {
                                final int timerMSec = 500;
                                int audioMSec = endMSec - beginMSec;
                                mDelegate.playWordBankAudioInterval(beginMSec, endMSec);

                                // The timer runs the interval length plus 500 ms, for example 8600
                                // + 500 = 9100 ms, then moves on to the more-info interval; its
                                // ticks do nothing.
                                mCountdownTimer = new CountDownTimer(audioMSec+timerMSec, 1000L) {
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    public void onFinish() {
                                        // The finished timer is cleared before playMoreInfoAudio
                                        // may store a new one.
                                        mCountdownTimer = null;

                                        // The more-info span is found the same way as the word
                                        // bank span, from the first positive begin time to the
                                        // last positive end time.
                                        int beginMSec = -1;
                                        for (VocTextInfo vocInfo : mArrayOfMoreInfoVocs) {
                                            if (vocInfo.vocBeginTime > 0) {
                                                beginMSec = vocInfo.vocBeginTime;
                                                break;
                                            }
                                        }
                                        int endMSec = -1;
                                        for (int iVoc = mArrayOfMoreInfoVocs.size() - 1; iVoc >= 0; iVoc--) {
                                            VocTextInfo vocInfo = mArrayOfMoreInfoVocs.get(iVoc);
                                            if (vocInfo != null && vocInfo.vocEndTime > 0) {
                                                endMSec = vocInfo.vocEndTime;
                                                break;
                                            }
                                        }
                                        if (beginMSec >= 0 && endMSec >= 0 && endMSec >= beginMSec) {
                                            // play more-info vocabulary files in sequence if exists
                                            playMoreInfoAudio(beginMSec, endMSec);
                                        } else {
                                            // With no valid more-info span, the chain ends here
                                            // and the button returns to its play image.
                                            if (mIsPlayingAllVocAudio) {
                                                mIsPlayingAllVocAudio = false;
                                                mBtnPlayAllWords.setBackgroundResource(R.drawable.bt_playwordall);
                                            }
                                        }
                                    }
                                }.start();
                            }
                        }
                    }
                }
            });
        }

        return alertDialog;
    }

    /**
     * Plays the more-info span as the second step of play-all and starts a timer of its length
     * plus 500 ms that resets the button when done; if the range is invalid or there is no
     * delegate, the play state resets at once.
     */
    private void playMoreInfoAudio(int beginMSec, int endMSec) {
        if (beginMSec >= 0 && endMSec >= 0 && endMSec >= beginMSec) {
            if (mDelegate != null) {
                final int timerMSec = 500;
                int audioMSec = endMSec - beginMSec;
                mDelegate.playWordBankAudioInterval(beginMSec, endMSec);

                mCountdownTimer = new CountDownTimer(audioMSec + timerMSec, 1000L) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        mCountdownTimer = null;
                        if (mIsPlayingAllVocAudio) {
                            mIsPlayingAllVocAudio = false;
                            mBtnPlayAllWords.setBackgroundResource(R.drawable.bt_playwordall);
                        }
                    }
                }.start();

                return;
            }
        }

        if (mIsPlayingAllVocAudio) {
            mIsPlayingAllVocAudio = false;
            mBtnPlayAllWords.setBackgroundResource(R.drawable.bt_playwordall);
        }
    }

    /**
     * Returns false if the DAO is missing or any combined word is not stored; an empty combined
     * list returns true, since the loop never finds a missing word.
     */
    private boolean areAllVocWordsInDatabase() {
        WordBankDAO wordBankDAO = WordBankDAO.getSharedInstance();
        if (wordBankDAO == null) return false;

        for (VocTextInfo vocInfo : mArrayOfVocTextInfos) {
            if (!wordBankDAO.isVocabularyExisting(mBookID, mTrackIndex, vocInfo.vocabulary)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves only the words not yet stored and returns true if at least one was saved, so when
     * every word is already stored the caller leaves the flag as it is.
     */
    private boolean addAllVocWordsToDatabase() {
        WordBankDAO wordBankDAO = WordBankDAO.getSharedInstance();
        if (wordBankDAO == null) return false;

        boolean result = false;
        for (VocTextInfo vocInfo : mArrayOfVocTextInfos) {
            if (!wordBankDAO.isVocabularyExisting(mBookID, mTrackIndex, vocInfo.vocabulary)) {
                wordBankDAO.updateVocabulary(mBookID, mTrackIndex, vocInfo.vocabulary, vocInfo.vocExplanation);
                result = true;
            }
        }
        return result;
    }

    /**
     * Deletes only the words that are stored and returns true if at least one was deleted.
     */
    private boolean removeAllVocWordsFromDatabase() {
        WordBankDAO wordBankDAO = WordBankDAO.getSharedInstance();
        if (wordBankDAO == null) return false;

        boolean result = false;
        for (VocTextInfo vocInfo : mArrayOfVocTextInfos) {
            if (wordBankDAO.isVocabularyExisting(mBookID, mTrackIndex, vocInfo.vocabulary)) {
                wordBankDAO.removeVocabulary(mBookID, mTrackIndex, vocInfo.vocabulary);
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds the whole page: inline CSS for the flex rows and icon sizes, a heading, one block per
     * word bank item and, when there are more-info items, a second heading with their blocks.
     */
    private String formulateWordBankText() {
        Activity activity = getActivity();
        StringBuilder sb = new StringBuilder();

        sb.append("<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><meta name=\"format-detection\" content=\"telephone=no,email=no,address=no\"><title>Word Bank</title><style type=\"text/css\">");
        sb.append("html,body{background:transparent;font:18px/160% Arial, sans-serif;margin:0;padding:0;color:#000000;box-sizing:border-box;text-align:left;}");
        sb.append("*, *::before, *::after {box-sizing: inherit;}");
        sb.append("h1{font-size:20px;font-weight:bold;color:#a654c4;margin:0;padding:0;}");
        sb.append("div{margin:0;padding:0;}");
        sb.append(".titlemoreinformation{color:#a66e02;margin-top:1em;}");
        sb.append(".wordbox{margin-bottom:1em;}");
        sb.append(".wordarea{display:flex;flex-direction:row;flex-wrap:nowrap;justify-content:flex-start;}");
        sb.append(".blocklistitem{width:30px;min-width:30px;flex:0;}");
        sb.append("img.btplayword, img.btbookmark{width:24px;height:24px;vertical-align:middle;}");
        sb.append("img.btbookmark{margin-left:0.5em;}");
        sb.append("</style></head><body>");

        // The heading text depends on the store_id string resource, compared case-insensitively
        // with SC and AD; any other value, or no activity, gives Key Words.
        if (activity != null && activity.getString(R.string.store_id).compareToIgnoreCase("SC") == 0) {
            sb.append("<h1 class=\"titlewordbank\">Word Bank</h1>");
        } else if (activity != null && activity.getString(R.string.store_id).compareToIgnoreCase("AD") == 0) {
            sb.append("<h1 class=\"titlewordbank\">Vocabulary Focus</h1>");
        } else {
            sb.append("<h1 class=\"titlewordbank\">Key Words</h1>");
        }
        for (VocTextInfo vocInfo : mArrayOfWordBankVocs) {
            sb.append(getWordBankBlock(vocInfo));
        }

        // The second section and its heading appear only when the more-info list is not empty.
        if (mArrayOfMoreInfoVocs.size() > 0) {
            if (activity != null && activity.getString(R.string.store_id).compareToIgnoreCase("AD") == 0) {
                sb.append("<h1 class=\"titlemoreinformation\">Specialized Terms</h1>");
            } else {
                sb.append("<h1 class=\"titlemoreinformation\">More Information</h1>");
            }
            for (VocTextInfo vocInfo : mArrayOfMoreInfoVocs) {
                sb.append(getMoreInfoBlock(vocInfo));
            }
        }

        sb.append("</body></html>");

        return sb.toString();
    }

    /**
     * Builds a two-row block: the first row has a play link, the word, its translation and a
     * bookmark link; the second row has a play link for the later part of the audio and the
     * example sentences. The bookmark icon shows delete when the word is already stored.
     */
    private String getWordBankBlock(VocTextInfo vocTextInfo) {
        // Add item block for wordbank page
        String imageUrl = "bt_addworda.png";

        WordBankDAO wordBankDAO = WordBankDAO.getSharedInstance();
        boolean isExisting = wordBankDAO != null ? wordBankDAO.isVocabularyExisting(mBookID, mTrackIndex, vocTextInfo.vocabulary) : false;
        if (isExisting) {
            imageUrl = "bt_delworda.png";
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<div class=\"wordbox\"><div class=\"wordarea\">");
        // The first link plays begin to middle, or begin to end when there is no middle; with
        // begin 1000, middle 2500 and end 4000 ms it plays 1000–2500, and the second row plays
        // 2500–4000.
        if (vocTextInfo.vocBeginTime > 0 && (vocTextInfo.vocEndTime > 0 || vocTextInfo.vocMiddleTime > 0)) {
            stringBuilder.append(String.format(Locale.getDefault(), "<div class=\"blocklistitem\"><a href=\"voctime://playvoc/?%d-%d\"><img src=\"bt_playworda.png\" alt=\"play\" class=\"btplayword\"></a></div>", vocTextInfo.vocBeginTime, (vocTextInfo.vocMiddleTime > 0) ? vocTextInfo.vocMiddleTime : vocTextInfo.vocEndTime));
        } else {
            stringBuilder.append("<div class=\"blocklistitem\"><img src=\"bt_noplay.png\" alt=\"．\" class=\"btplayword\"></div>");
        }

        String sentences = "";
        String translate = "";
        String keyWordEx = "";
        int pos = -1;
        if (vocTextInfo.vocExplanation != null) {
            // The explanation is split at its first CRLF: the text before it is the translation
            // and the rest is the sentences; a null explanation gives empty text.
            pos = vocTextInfo.vocExplanation.indexOf("\r\n");
        }
        if (pos >= 0) {
            translate = vocTextInfo.vocExplanation.substring(0, pos);
            sentences = vocTextInfo.vocExplanation.substring(pos + "\r\n".length());
            translate = " " + translate ;
            // For "T\r\nS1\r\nS2" the block shows " T" next to the word, and the addvoc link
            // carries " T%0D%0AS1%0D%0AS2"; the leading space is trimmed when the link is handled.
            keyWordEx = translate + "%0D%0A"+ sentences.replaceAll("\r\n", "%0D%0A");
        } else {
            sentences = vocTextInfo.vocExplanation != null ? vocTextInfo.vocExplanation : "";
            // Without a CRLF there is no translation, so the whole explanation goes to the
            // sentences row and the link carries "%0D%0A" followed by the text.
            keyWordEx = translate + "%0D%0A" + sentences.replaceAll("\r\n", "%0D%0A");
        }

        stringBuilder.append(String.format(Locale.getDefault(), "<div class=\"blockkeyword\">%s%s<a href=\"voctime://addvoc/?%s=%s\"><img src=\"%s\" alt=\"add bookmark\" class=\"btbookmark\"></a></div>", vocTextInfo.vocabulary, translate, vocTextInfo.vocabulary, keyWordEx, imageUrl));
        stringBuilder.append("</div>"); // wordarea

        stringBuilder.append("<div class=\"wordarea\">");
        // A second play button appears only when a middle time exists; otherwise an empty cell
        // keeps the sentences aligned with the word.
        if (vocTextInfo.vocMiddleTime > 0) {
            stringBuilder.append(String.format(Locale.getDefault(), "<div class=\"blocklistitem\"><a href=\"voctime://playvoc/?%d-%d\"><img src=\"bt_playworda.png\" alt=\"play\" class=\"btplayword\"></a></div>", vocTextInfo.vocMiddleTime, vocTextInfo.vocEndTime));
        } else {
            stringBuilder.append("<div class=\"blocklistitem\"></div>");
        }

        stringBuilder.append(String.format(Locale.getDefault(), "<div class=\"blocksentences\">%s</div>", sentences));
        stringBuilder.append("</div>"); // wordarea

        stringBuilder.append("</div>"); // wordbox

        return stringBuilder.toString();
    }

    /**
     * Builds a one-row block for a more-info item: a play link with the same begin/middle/end
     * choice as word bank items, then the word and its full explanation, with the explanation
     * passed into the addvoc link as it is.
     */
    private String getMoreInfoBlock(VocTextInfo vocTextInfo) {
        // Add item block for more-information section of wordbank page
        String imageUrl = "bt_addworda.png";

        WordBankDAO wordBankDAO = WordBankDAO.getSharedInstance();
        boolean isExisting = wordBankDAO != null ? wordBankDAO.isVocabularyExisting(mBookID, mTrackIndex, vocTextInfo.vocabulary) : false;
        if (isExisting) {
            imageUrl = "bt_delworda.png";
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<div class=\"wordbox\"><div class=\"wordarea\">");
        if (vocTextInfo.vocBeginTime > 0 && (vocTextInfo.vocEndTime > 0 || vocTextInfo.vocMiddleTime > 0)) {
            stringBuilder.append(String.format(Locale.getDefault(), "<div class=\"blocklistitem\"><a href=\"voctime://playvoc/?%d-%d\"><img src=\"bt_playworda.png\" alt=\"play\" class=\"btplayword\"></a></div>", vocTextInfo.vocBeginTime, (vocTextInfo.vocMiddleTime > 0) ? vocTextInfo.vocMiddleTime : vocTextInfo.vocEndTime));
        } else {
            stringBuilder.append("<div class=\"blocklistitem\"><img src=\"bt_noplay.png\" alt=\"．\" class=\"btplayword\"></div>");
        }

        stringBuilder.append(String.format(Locale.getDefault(), "<div class=\"blockkeyword\">%s %s<a href=\"voctime://addvoc/?%s=%s\"><img src=\"%s\" alt=\"add bookmark\" class=\"btbookmark\"></a></div>", vocTextInfo.vocabulary, vocTextInfo.vocExplanation, vocTextInfo.vocabulary, vocTextInfo.vocExplanation, imageUrl));
        stringBuilder.append("</div>"); // wordarea

        stringBuilder.append("</div>"); // wordbox

        return stringBuilder.toString();
    }
}
