/*
 * Shows the saved word bank as an expandable list of groups, speaks a tapped word through
 * text-to-speech and shows its explanation, and can read every word in turn. onCreateView builds
 * the groups and children with genExpandableWordList, restores the last spoken word from
 * SharedPreferences and simulates a click on it. speakVocabulary is the shared step for taps and
 * play-all: it speaks the word, checks its row, saves it to preferences and fills the explanation
 * view. Play-all walks mArrayOfSpeakVocs one word at a time, advancing from the utterance-done
 * callback through mHandler. The delete, clear and play buttons, and any tap on a row, first stop
 * a running play-all.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyWordsFragment extends Fragment {

    /**
     * Name of the private preferences file, plus the keys under which the last spoken word and its
     * book id are saved.
     */
    private static final String FRAGMENT_TAG = "MyWordFragment";
    private static final String VOC_KEY = "Vocabulary";
    private static final String BOOK_ID_KEY = "BookID";

    private Activity mActivity; // Reference to the activity whom inflate this fragment.
    private View mRootView;
    private ExpandableWordListAdapter mExpandableListAdapter = null;
    private ExpandableListView mExpandableListView;
    /**
     * Maps each group title to its entries, and is replaced whenever genExpandableWordList runs;
     * the adapter is handed this map, so both must be kept in step through changeWordList.
     */
    private HashMap<String, List<MyWordEntry>> mExpandableListDataMap = new HashMap<>();
    /**
     * Group titles in display order; a group's index here is the group position used by the list
     * view and by SpeakVoc.
     */
    private List<String> mExpandableListGroups = new ArrayList<>();
    private TextView mTextViewExplanation;
    private ImageButton mBtnDelete, mBtnPlayAll;

    /**
     * Last spoken word and its book id, mirrored in preferences so the next onCreateView can
     * reselect them.
     */
    private String mLastVocbulary = null;
    private String mLastBookID = null;

    TextToSpeech mTTS = null;
    /**
     * Every speak call uses this same id, so onDone cannot tell words apart and simply advances
     * the play-all index.
     */
    private static String UTTERANCE_ID = "tts_id";
    private boolean mIsPlayingAllVocs = false;
    /**
     * Index into mArrayOfSpeakVocs of the word play-all is currently speaking.
     */
    private int mCrrPlayingVocIndex = 0;

    /**
     * Snapshot of all words in display order, rebuilt by each startPlayingAllVocs call.
     */
    private ArrayList<SpeakVoc> mArrayOfSpeakVocs = new ArrayList<>();
    /**
     * Bound to the looper of the thread that creates the fragment; it runs the delayed play-all
     * steps and the posted onDone work.
     */
    private Handler mHandler = new Handler();
    private Runnable mPlayAllTimer = new Runnable() {
        public void run() {
            // Checked again because this runs a second after being posted: play-all may have been
            // stopped, the list emptied or mTTS released in the meantime.
            if (mIsPlayingAllVocs && mCrrPlayingVocIndex < mArrayOfSpeakVocs.size() && mTTS != null) {
                SpeakVoc svRecord = mArrayOfSpeakVocs.get(mCrrPlayingVocIndex);
                if (svRecord != null) {
                    speakVocabulary(svRecord.vocabulary, svRecord.vocBookID, svRecord.vocExplanation, svRecord.groupPos, svRecord.childPos);
                }
            }
        }
    };


    public static MyWordsFragment newInstance() {
        MyWordsFragment fragment = new MyWordsFragment();
        return fragment;
    }

    public MyWordsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_my_words, container, false);

        // Reads the last word before the list is built, so the search below can use it.
        mActivity = getActivity();
        if (mActivity !=  null) {
            SharedPreferences prefs = mActivity.getSharedPreferences(FRAGMENT_TAG, Context.MODE_PRIVATE);
            mLastVocbulary = prefs.getString(VOC_KEY, null);
            mLastBookID = prefs.getString(BOOK_ID_KEY, null);
        }

        mTextViewExplanation = (TextView) mRootView.findViewById(R.id.textview_explanation);
        if (mTextViewExplanation != null) {
            // Lets a long explanation scroll inside the text view; speakVocabulary resets it to
            // the top for each word.
            mTextViewExplanation.setMovementMethod(new ScrollingMovementMethod());
        }

        // Must run before the search and the adapter, since both read mExpandableListGroups and
        // mExpandableListDataMap.
        genExpandableWordList();

        // Try to locate last used vocabulary
        String targetedVoc = null;
        String targetedBookID = null;
        // Both stay 0 when nothing matches, so the first child of the first group is selected.
        int targetGroupIndex = 0;
        int targetChildIndex = 0;
        if (mLastVocbulary != null) {
            // Uses the first A to Z letter of the upper-cased word as the group hint, e.g.
            // "3-dimensional" becomes "3-DIMENSIONAL" and gives the hint "D", which is compared
            // with each title ignoring case.
            String vocInUpperCase = mLastVocbulary.toUpperCase();
            for (int i = 0; i < vocInUpperCase.length(); i++) {
                char ch = vocInUpperCase.charAt(i);
                if (ch >= 'A' && ch <= 'Z') {
                    String hint = String.format("%c", ch);
                    for (int groupIndex = 0; groupIndex < mExpandableListGroups.size(); groupIndex++) {
                        String title = mExpandableListGroups.get(groupIndex);
                        if (hint.compareToIgnoreCase(title) == 0) {
                            targetedVoc = title;
                            targetGroupIndex = groupIndex;
                            break;
                        }
                    }
                    // Only the first letter is tried; the outer loop stops whether or not a group
                    // matched.
                    break;
                }
            }
            // Inside the matched group, picks the child whose word and book id both equal the
            // saved ones, case-sensitively.
            if (targetedVoc != null && mLastBookID != null) {
                List<MyWordEntry> vocRecordList = mExpandableListDataMap.get(targetedVoc);
                if (vocRecordList != null && vocRecordList.size() > 0) {
                    for (int m = 0; m < vocRecordList.size(); m++) {
                        MyWordEntry rec = vocRecordList.get(m);
                        if (rec != null && rec.vocabulary.compareTo(mLastVocbulary) == 0 && rec.bookID.compareTo(mLastBookID) == 0) {
                            targetChildIndex = m;
                            break;
                        }
                    }
                }
            }
        }
        // Initialize ExpandableListAdapter.
        mExpandableListAdapter = new ExpandableWordListAdapter(mActivity, mExpandableListGroups, mExpandableListDataMap);
        // Set the adaptor
        mExpandableListView = (ExpandableListView) mRootView.findViewById(R.id.expandableListView);
        if (mExpandableListView != null) {
            mExpandableListView.setAdapter(mExpandableListAdapter);
            // Single choice mode lets setItemChecked in speakVocabulary highlight just one row at
            // a time.
            mExpandableListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
            mExpandableListView.setEmptyView(mRootView.findViewById(R.id.emptyElement));
            mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    MyWordEntry word = mExpandableListAdapter.getChild(groupPosition, childPosition);
                    if (word == null) {
                        return false;
                    }

                    // A tap during play-all cancels the run: speech stops, the button returns to
                    // play, and any pending next step is removed before the tapped word is spoken.
                    if (mIsPlayingAllVocs) {
                        if (mTTS != null && mTTS.isSpeaking()) {
                            mTTS.stop();
                        }
                        mIsPlayingAllVocs = false;
                        if (mBtnPlayAll != null) {
                            mBtnPlayAll.setBackgroundResource(R.drawable.note_bt_play);
                        }
                        mHandler.removeCallbacks(mPlayAllTimer);
                    }

                    speakVocabulary(word.vocabulary, word.bookID, word.explanation, groupPosition, childPosition);

                    return true;
                }
            });
            // Expand all groups
            for (int i = 0; i < mExpandableListGroups.size(); i++) {
                // Groups are expanded so flat positions exist for every child; speakVocabulary
                // checks a row only when its group is expanded.
                mExpandableListView.expandGroup(i);
            }
            // Set last used word if it exists.
            mExpandableListView.setSelectedChild(targetGroupIndex, targetChildIndex, true);
            // Converts the target to a flat position and performs a click, which goes through
            // onChildClick to speakVocabulary. mTTS is still null at this point, so the word is
            // selected and explained but not spoken.
            long packedPos = ExpandableListView.getPackedPositionForChild(targetGroupIndex, targetChildIndex);
            int flatPos = mExpandableListView.getFlatListPosition(packedPos);
            long flatId = mExpandableListAdapter.getChildId(targetGroupIndex, targetChildIndex);
            mExpandableListView.performItemClick(null, flatPos, flatId);
        }
        mExpandableListAdapter.setOnChildCheckedListener(new ExpandableWordListAdapter.OnChildCheckedListener() {
            @Override
            public void onChildChecked(ExpandableWordListAdapter self, int groupPosition, int childPosition, boolean isChecked) {
                // The delete button is enabled only while at least one row in the adapter is
                // checked.
                if (self == null || !self.isAnyChildChecked()) {
                    mBtnDelete.setEnabled(false);
                } else {
                    mBtnDelete.setEnabled(true);
                }
            }
        });

        // Setup buttons
        mBtnDelete = (ImageButton) mRootView.findViewById(R.id.btn_delete);
        if (mBtnDelete != null) {
            // Starts disabled because no row is checked yet.
            mBtnDelete.setEnabled(false);
            mBtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each button stops speech and cancels play-all first, so no pending step runs
                    // against a list that is about to change.
                    if (mTTS != null && mTTS.isSpeaking()) {
                        mTTS.stop();
                    }
                    if (mIsPlayingAllVocs) {
                        mIsPlayingAllVocs = false;
                        if (mBtnPlayAll != null) {
                            mBtnPlayAll.setBackgroundResource(R.drawable.note_bt_play);
                        }
                        mHandler.removeCallbacks(mPlayAllTimer);
                    }
                    onPressDeleteButton();
                }
            });
        }

        ImageButton clearButton = (ImageButton) mRootView.findViewById(R.id.btn_clear);
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mTTS != null && mTTS.isSpeaking()) {
                        mTTS.stop();
                    }
                    if (mIsPlayingAllVocs) {
                        mIsPlayingAllVocs = false;
                        if (mBtnPlayAll != null) {
                            mBtnPlayAll.setBackgroundResource(R.drawable.note_bt_play);
                        }
                        mHandler.removeCallbacks(mPlayAllTimer);
                    }

                    onPressClearButton();
                }
            });
        }

        mBtnPlayAll = (ImageButton) mRootView.findViewById(R.id.btn_playall);
        if (mBtnPlayAll != null) {
            mBtnPlayAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mTTS != null && mTTS.isSpeaking()) {
                        mTTS.stop();
                    }
                    // Acts as a toggle: a running play-all is stopped, otherwise a new run starts
                    // from the first word.
                    if (mIsPlayingAllVocs) {
                        mIsPlayingAllVocs = false;
                        if (mBtnPlayAll != null) {
                            mBtnPlayAll.setBackgroundResource(R.drawable.note_bt_play);
                        }
                        mHandler.removeCallbacks(mPlayAllTimer);
                    } else {
                        startPlayingAllVocs();
                    }
                }
            });
        }

        // Setup Text-To-Speech.
        mTTS = new TextToSpeech(mActivity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Language and rate are set only after a successful init; the null check covers
                // the engine having been released in onDestroyView before init returned.
                if (status != TextToSpeech.ERROR && mTTS != null) {
                    mTTS.setLanguage(Locale.US);
                    mTTS.setSpeechRate(1.0f);
                }
            }
        });
        mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // onDone arrives on a text-to-speech thread, not the UI thread. The step is handed
                // to mHandler, so the state and the button change on the main looper, and the next
                // word starts after a one-second pause. The last word resets the index to 0 and
                // flips the button back to play.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Returns when play-all was cancelled between the done event and this
                        // posted step.
                        if (!mIsPlayingAllVocs) {
                            return;
                        }
                        // With three words at indices 0 to 2, finishing index 2 gives 2 + 1 >= 3,
                        // which ends the run; finishing 0 or 1 moves on and schedules the next
                        // word.
                        if ((mCrrPlayingVocIndex + 1) >= mArrayOfSpeakVocs.size()) {
                            mIsPlayingAllVocs = false;
                            mCrrPlayingVocIndex = 0;
                            if (mBtnPlayAll != null) {
                                mBtnPlayAll.setBackgroundResource(R.drawable.note_bt_play);
                            }
                        } else {
                            mCrrPlayingVocIndex++;
                            mHandler.postDelayed(mPlayAllTimer, 1000);
                        }
                    }
                });
            }
        });

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the pending step first stops mPlayAllTimer from speaking after the engine is
        // shut down.
        mHandler.removeCallbacks(mPlayAllTimer);

        // Don't forget to shutdown mTTS!
        if (mTTS != null) {
            mTTS.stop();
            mTTS.shutdown();
            // Nulling the field makes every guarded mTTS use in the callbacks skip from now on.
            mTTS = null;
        }
    }

    // Lookup renberio dictionary for explanation.
    private String lookupRenberioWord(String word) {
        // Returns null for an empty word, a missing helper, a closed database, no matching row, or
        // a failed query.
        if (word == null || word.length() == 0) {
            return null;
        }
        RenberioWordDatabaseHelper renberioWordDatabaseHelper = RenberioWordDatabaseHelper.getSharedInstance();
        if (renberioWordDatabaseHelper == null) {
            return null;
        }
        SQLiteDatabase db = renberioWordDatabaseHelper.getDataBase();
        if (db == null || !db.isOpen()) {
            return null;
        }
        String result = null;
        // Both sides are lower-cased so the lookup ignores case, e.g. "Apple" matches an Entry of
        // "APPLE"; the word is bound as a parameter.
        String compareString = word.toLowerCase();
        String[] selectArgs = {compareString};
        Cursor cur = null;
        try {
            cur = db.rawQuery("SELECT [Explain] FROM Wordlist" + " WHERE LOWER(Entry) = ? ", selectArgs);
            // Only the first matching row's explanation is used.
            if (cur.moveToFirst()) {
                result = cur.getString(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The cursor is closed in finally so it is released even when the query throws.
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    // Generate all groups and their word lists.
    private void genExpandableWordList() {
        WordBankDAO wordBank = WordBankDAO.getSharedInstance();
        ArrayList<MyWordEntry> arrayOfMyWords = wordBank.getArrayOfVocabularies();
        // A null result from the word bank is treated as an empty list.
        if (arrayOfMyWords == null) {
            arrayOfMyWords = new ArrayList<>();
        }
        ExpandableWordListData listData = new ExpandableWordListData(arrayOfMyWords);
        mExpandableListDataMap = listData.getData();
        if (mExpandableListDataMap != null) {
            // Titles are copied into a new list and sorted ignoring case, e.g. "b", "A", "C"
            // become "A", "b", "C".
            mExpandableListGroups = new ArrayList<String>(mExpandableListDataMap.keySet());
            // Sort groups.
            Collections.sort(mExpandableListGroups, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareToIgnoreCase(rhs);
                }
            });
        } else {
            mExpandableListGroups.clear();
        }
    }

    // Press delete button.
    private void onPressDeleteButton() {
        WordBankDAO wordBank = WordBankDAO.getSharedInstance();
        if (wordBank != null) {
            // Each checked word is removed from the word bank by book id, track index and word.
            ArrayList<MyWordEntry> checkedWordList = mExpandableListAdapter.getArrayOfCheckedWords();
            if (checkedWordList != null) {
                boolean needToClearSelection = false;
                for (MyWordEntry word : checkedWordList) {
                    wordBank.removeVocabulary(word.bookID, word.trackIndex, word.vocabulary);
                    // Only the word is compared, so deleting an entry with the same word from
                    // another book also clears the saved selection.
                    if (mLastVocbulary != null && mLastVocbulary.compareTo(word.vocabulary) == 0) {
                        needToClearSelection = true;
                    }
                }
                if (needToClearSelection) {
                    mLastVocbulary = null;
                    mLastBookID = null;
                    SharedPreferences.Editor editor = mActivity.getSharedPreferences(FRAGMENT_TAG, Context.MODE_PRIVATE).edit();
                    // A null value removes the key, so the next onCreateView finds no last word.
                    editor.putString(VOC_KEY, null);
                    editor.putString(BOOK_ID_KEY, null);
                    editor.apply();
                    if (mExpandableListView != null) {
                        mExpandableListView.setSelectedChild(0, 0, true);
                    }
                    if (mTextViewExplanation != null) {
                        mTextViewExplanation.setText("");
                        mTextViewExplanation.setScrollY(0);
                    }
                }
                // The list is rebuilt from the word bank after the removals and passed to the
                // adapter, since its old lists still hold the deleted entries.
                genExpandableWordList();
                mExpandableListAdapter.changeWordList(mExpandableListGroups, mExpandableListDataMap);
                mExpandableListAdapter.notifyDataSetChanged();

                // Disable delete button.
                mBtnDelete.setEnabled(false);
            }
        }
    }

    // Press clear button.
    private void onPressClearButton() {
        WordBankDAO wordBank = WordBankDAO.getSharedInstance();
        if (wordBank == null) {
            return;
        }
        // An empty word bank only shows a message and never opens the confirmation dialog.
        int countOfAll = wordBank.getCount();
        if (countOfAll == 0) {
            GlobalHelper.showMessage(mActivity, R.string.msg_no_my_words);
            return;
        }
        // Show confirm dialog
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.msg_confirm_to_clear_my_words);
        // Not cancelable, so the dialog closes only through Cancel or OK.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               @Override
            public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
               }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                clearAllWords();
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Clear all words.
    private void clearAllWords() {
        WordBankDAO wordBank = WordBankDAO.getSharedInstance();
        if (wordBank == null) {
            return;
        }
        // Removes every word from the word bank before the saved selection and the on-screen lists
        // are reset.
        wordBank.removeAllVocabularies();

        if (mLastVocbulary != null) {
            mLastVocbulary = null;
            mLastBookID = null;
            SharedPreferences.Editor editor = mActivity.getSharedPreferences(FRAGMENT_TAG, Context.MODE_PRIVATE).edit();
            editor.putString(VOC_KEY, null);
            editor.putString(BOOK_ID_KEY, null);
            editor.apply();
            if (mExpandableListView != null) {
                mExpandableListView.setSelectedChild(0, 0, true);
            }
            if (mTextViewExplanation != null) {
                mTextViewExplanation.setText("");
                mTextViewExplanation.setScrollY(0);
            }
        }

        // Clears in place: the adapter receives the same list and map objects again and is
        // refreshed on them.
        mExpandableListGroups.clear();
        mExpandableListDataMap.clear();
        mExpandableListAdapter.changeWordList(mExpandableListGroups, mExpandableListDataMap);
        mExpandableListAdapter.notifyDataSetChanged();
        // Disable delete button.
        mBtnDelete.setEnabled(false);
    }

    // Play all vocabularies
    private void startPlayingAllVocs() {
        if (mTTS != null) {
            // Builds the snapshot group by group, then child by child, keeping each word's
            // positions; groups A with two words and B with one give (0,0), (0,1), (1,0).
            mArrayOfSpeakVocs.clear();
            for (int i = 0; i < mExpandableListGroups.size(); i++) {
                String group = mExpandableListGroups.get(i);
                List<MyWordEntry> childrenList = mExpandableListDataMap.get(group);
                if (childrenList != null) {
                    for (int m = 0; m < childrenList.size(); m++) {
                        MyWordEntry rec = childrenList.get(m);
                        SpeakVoc svRecord = new SpeakVoc(rec.vocabulary, rec.bookID, rec.explanation, i, m);
                        mArrayOfSpeakVocs.add(svRecord);
                    }
                }
            }
            // With no words nothing is spoken and the button stays on play.
            if (mArrayOfSpeakVocs.size() > 0) {
                mIsPlayingAllVocs = true;
                mCrrPlayingVocIndex = 0;
                SpeakVoc svRecord = mArrayOfSpeakVocs.get(mCrrPlayingVocIndex);
                if (svRecord != null) {
                    // The first word is spoken here; each later one is started by onDone through
                    // mPlayAllTimer.
                    speakVocabulary(svRecord.vocabulary, svRecord.vocBookID, svRecord.vocExplanation, svRecord.groupPos, svRecord.childPos);
                }
                if (mBtnPlayAll != null) {
                    mBtnPlayAll.setBackgroundResource(R.drawable.note_bt_stop);
                }
            }
        }
    }

    // Speak the vocabulary.
    private void speakVocabulary(String vocabulary, String bookID, String explanation, int groupIndex, int childIndex) {
        if (mTTS != null) {
            // QUEUE_FLUSH drops whatever is being spoken or queued, so a new word interrupts the
            // previous one.
            mTTS.speak(vocabulary, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
        }

        // Check the item.
        if (mExpandableListView != null && mExpandableListView.isGroupExpanded(groupIndex)) {
            long packedPos = ExpandableListView.getPackedPositionForChild(groupIndex, childIndex);
            int flatPos = mExpandableListView.getFlatListPosition(packedPos);
            // A negative flat position means the child has no visible row, so nothing is checked.
            if (flatPos >= 0) {
                mExpandableListView.setItemChecked(flatPos, true);
            }
        }

        // Saved on every call, so reopening the fragment reselects the last spoken word.
        mLastVocbulary = vocabulary;
        mLastBookID = bookID;
        if (mActivity != null) {
            SharedPreferences.Editor editor = mActivity.getSharedPreferences(FRAGMENT_TAG, Context.MODE_PRIVATE).edit();
            editor.putString(VOC_KEY, vocabulary);
            editor.putString(BOOK_ID_KEY, bookID);
            editor.apply();
        }

        if (mTextViewExplanation != null) {
            String htmlText = null;
            // Words from the book id "mebookword" take their explanation from the dictionary
            // database; all others use the explanation stored with the entry.
            if (bookID.compareTo("mebookword") == 0) {
                // Lookup from RenberioWord database.
                String dicText = lookupRenberioWord(vocabulary);
                String htmlDicText = null;
                if (dicText != null && dicText.length() > 0) {
                    htmlDicText = GlobalVocHelper.replaceWordTypeWithFormatText(mActivity, dicText);
                    if (htmlDicText != null && htmlDicText.length() > 0) {
                        // CRLF breaks become <br> because Html.fromHtml treats raw line breaks as
                        // spaces.
                        htmlDicText = htmlDicText.replace("\r\n", "<br>");
                    }
                }
                if (htmlDicText != null) {
                    htmlText = String.format("%s<br>%s", vocabulary, htmlDicText);
                    mTextViewExplanation.setText(new SpannableString(Html.fromHtml(htmlText)));
                } else {
                    // Without dictionary text only the word itself is shown, as plain text.
                    mTextViewExplanation.setText(vocabulary);
                }
            } else {
                htmlText = String.format("%s<br>%s", vocabulary, explanation);
                mTextViewExplanation.setText(new SpannableString(Html.fromHtml(htmlText)));
            }
            // Each new word starts with its explanation scrolled to the top.
            mTextViewExplanation.setScrollY(0);
        }
    }
}
