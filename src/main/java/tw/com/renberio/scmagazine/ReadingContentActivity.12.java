package tw.com.renberio.scmagazine;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Locale;
import tw.com.ralvotra.utility.SyEditText;
import tw.com.ralvotra.utility.SyTextSegment;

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

    private boolean mShowOrg = true;
    private boolean mShowTrl = true;

    private boolean mIsFullText = false;
    private boolean mIsAlreadySetFullText = false;
    private boolean mIsClozeOff = false;

    private RelativeLayout mTextSeparator;
    private WebView mContentView;
    private SyEditText metOrg;
    private SyEditText metTrl;

    private ImageButton mBtnImageBookmark;
    private ImageButton mBtnRightBar;
    private ImageButton mBtnExpandContent;

    private int mContentTextColor;

    // 音樂播放
    private boolean mIsPlayingAudio = false;
    // 目前句子的音樂開始、結束時間，以及下一句的開始時間
    private int mAudioBeginTime = 0;
    private int mAudioEndTime = 0;
    private int mAudioNextBeginTime = 0;

    // 完形填空比例、重點字顏色
    private int mClozeRatioIndex;
    private int mVocTextColor;

    // 原文全文
    private SpannableStringBuilder mSpannableOrgFullText;
    //   每一句在原文文字中的位置
    private ArrayList<SyTextSegment> mArrayOfOrgTextSegments = new ArrayList<>();
    // 原文完整文字（不挖空）
    private SpannableStringBuilder mSpannableOrgCompleteText;

    // 譯文全文
    private SpannableStringBuilder mSpannableTrlFullText;
    //   每一句在譯文文字中的位置
    private ArrayList<SyTextSegment> mArrayOfTrlTextSegments = new ArrayList<>();

    private BackgroundColorSpan mBackgroundColorSpan = new BackgroundColorSpan(0xffd1dad9);

    // 哪些句子被存為書籤
    private BitSet mBookmarkSet = new BitSet();

    // 目前句子是否為書籤
    private boolean mIsBookmarked = false;

    private class VocStruct {
        String vocabulary;
        String vocVariation;
        int vocType;
    }

    /**
     * Refreshes the display for the current sentence. It updates the bookmark icon and the audio
     * window. Then it either highlights and scrolls the sentence inside the full-text editors, or
     * renders the single sentence as HTML in the WebView. Nothing happens when there is no current
     * sentence.
     */
    private void showContent() {
        SentenceInfo sentenceInfo = getCrrSentenceInfo();
        if (sentenceInfo != null) {
            SentenceInfo nextSentenceInfo = getNextSentenceInfo();
            SentenceInfo lastSentenceInfo = null;

            // 判斷是否換章，換章時需要重新顯示本章名稱
            // 此時就需要紀錄目前 sentence 的上一句屬於哪一個 chapter
            int crrSentenceIndex =  getCrrSentenceIndex();

            if (crrSentenceIndex > 0) {
                lastSentenceInfo = getSentenceInfo(crrSentenceIndex - 1);
            }

            // Sentences are marked as read only while audio is playing, not when the reader moves
            // through them by hand.
            if (mIsPlayingAudio) {
                setReadFlag(crrSentenceIndex, '1');
            }

            // 設定該 sentence 是否本來有被設定為 bookmark
            mIsBookmarked = mBookmarkSet.get(crrSentenceIndex);
            if (mIsBookmarked) {
                mBtnImageBookmark.setBackgroundResource(R.drawable.bt_bookmarkb);
            } else {
                mBtnImageBookmark.setBackgroundResource(R.drawable.bt_bookmarka);
            }

            // 紀錄這句音樂播放的開始結束時間
            mAudioBeginTime = (int) (sentenceInfo.sentenceBeginTime * 1000.0f);
            mAudioEndTime = (int) (sentenceInfo.sentenceEndTime * 1000.0f);

            if (nextSentenceInfo != null) {
                mAudioNextBeginTime = (int) (nextSentenceInfo.sentenceBeginTime * 1000.0f);
            } else {
                // 沒有下一句，就取音樂總長度
                mAudioNextBeginTime = getAudioDuration();
            }

            if (mContentView != null) {
                if (mIsFullText) {
                    // 全文
                    mContentView.setVisibility(View.GONE);

                    if (mBtnRightBar != null) {
                        mBtnRightBar.setVisibility(View.GONE);
                    }

                    metOrg.setVisibility(mShowOrg ? View.VISIBLE : View.GONE);
                    metTrl.setVisibility(mShowTrl ? View.VISIBLE : View.GONE);

                    // if only one is visible, no separator needed
                    mTextSeparator.setVisibility(
                            (metOrg.getVisibility() == View.VISIBLE && metTrl.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);

                    if (mBtnExpandContent != null) {
                        mBtnExpandContent.setVisibility(View.VISIBLE);
                    }

                    // The full text and its segments are attached only once. Later calls just move
                    // the highlight, so a change such as a cloze toggle has to clear this flag for
                    // new text to appear.
                    if (!mIsAlreadySetFullText) {
                        mIsAlreadySetFullText = true;

                        metOrg.setText(mIsClozeOff ? mSpannableOrgCompleteText : mSpannableOrgFullText);
                        metOrg.setTextSegments(mArrayOfOrgTextSegments);
                        metOrg.setClickTextSegmentDelegate(this);
                        metTrl.setText(mSpannableTrlFullText);
                        metTrl.setTextSegments(mArrayOfTrlTextSegments);
                        metTrl.setClickTextSegmentDelegate(this);
                    }

                    // 把該 sentence 對應的原文部分加上底色
                    if (mArrayOfOrgTextSegments != null && mArrayOfOrgTextSegments.size() > 0) {
                        SyTextSegment textSegment;
                        boolean isPos0VisibleOrgBefore; // 被視為第一個可見，就是不是前面內容被捲動看不見的狀態
                        // The segment at position crrSentenceIndex is normally that sentence. When
                        // its sentenceIndex differs, the loop below searches the whole list for
                        // it.
                        if (crrSentenceIndex < mArrayOfOrgTextSegments.size()) {
                            textSegment = mArrayOfOrgTextSegments.get(crrSentenceIndex);
                            if (crrSentenceIndex == textSegment.sentenceIndex) {
                                int pos0 = textSegment.startIndex;
                                int pos1 = textSegment.endIndex;

                                Spannable spannableStringBuilder = metOrg.getText();
                                if (spannableStringBuilder != null) {
                                    int length = spannableStringBuilder.length();
                                    // Range check before setting the span, because setSpan rejects
                                    // positions outside the text or reversed positions.
                                    if (pos0 >= 0 && pos1 <= length && pos0 <= pos1) {
                                        // A single shared span instance marks the current
                                        // sentence. Removing it first means only one sentence is
                                        // ever shaded.
                                        spannableStringBuilder.removeSpan(mBackgroundColorSpan);
                                        spannableStringBuilder.setSpan(mBackgroundColorSpan,
                                                pos0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                }

                                boolean isPos1Visible;
                                // endIndex is exclusive, so the last character is at pos1 - 1. For
                                // example, a segment with start 10 and end 25 checks position 24.
                                // Empty segments use pos1 itself.
                                int toViewPos1 = pos1 > pos0 ? pos1 - 1 : pos1;
                                // If the end is off screen, the end is scrolled into view.
                                // Otherwise the start is scrolled into view if it is hidden above,
                                // so a long sentence shows its beginning.
                                isPos0VisibleOrgBefore = metOrg.isPointInView(pos0);
                                isPos1Visible = metOrg.isPointInView(toViewPos1);
                                if (!isPos1Visible) {
                                    metOrg.bringPointIntoView(toViewPos1);
                                } else if (!isPos0VisibleOrgBefore) {
                                    metOrg.bringPointIntoView(pos0);
                                }

                            } else {
                                for (int i = 0; i < mArrayOfOrgTextSegments.size(); i++) {
                                    textSegment = mArrayOfOrgTextSegments.get(i);
                                    if (crrSentenceIndex == textSegment.sentenceIndex) {
                                        int pos0 = textSegment.startIndex;
                                        int pos1 = textSegment.endIndex;

                                        Spannable spannableStringBuilder = metOrg.getText();
                                        if (spannableStringBuilder != null) {
                                            int length = spannableStringBuilder.length();
                                            if (pos0 >= 0 && pos1 <= length && pos0 <= pos1) {
                                                spannableStringBuilder.removeSpan(mBackgroundColorSpan);
                                                spannableStringBuilder.setSpan(mBackgroundColorSpan,
                                                        pos0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            }
                                        }

                                        boolean isPos1Visible;
                                        int toViewPos1 = pos1 > pos0 ? pos1 - 1 : pos1;
                                        isPos0VisibleOrgBefore = metOrg.isPointInView(pos0);
                                        isPos1Visible = metOrg.isPointInView(toViewPos1);
                                        if (!isPos1Visible) {
                                            metOrg.bringPointIntoView(toViewPos1);
                                        } else if (!isPos0VisibleOrgBefore) {
                                            metOrg.bringPointIntoView(pos0);
                                        }
                                        break;
                                    }
                                }
                            }

                        }
                    }

                    // 把該 sentence 對應的譯文部分加上底色
                    if (mArrayOfTrlTextSegments != null && mArrayOfTrlTextSegments.size() > 0) {
                        SyTextSegment textSegment;
                        boolean isPos0VisibleTrlBefore; // 被視為第一個可見，就是不是前面內容被捲動看不見的狀態
                        if (crrSentenceIndex < mArrayOfTrlTextSegments.size()) {
                            textSegment = mArrayOfTrlTextSegments.get(crrSentenceIndex);
                            if (crrSentenceIndex == textSegment.sentenceIndex) {
                                int pos0 = textSegment.startIndex;
                                int pos1 = textSegment.endIndex;

                                Spannable spannableStringBuilder = metTrl.getText();
                                if (spannableStringBuilder != null) {
                                    int length = spannableStringBuilder.length();
                                    if (pos0 >= 0 && pos1 <= length && pos0 <= pos1) {
                                        spannableStringBuilder.removeSpan(mBackgroundColorSpan);
                                        spannableStringBuilder.setSpan(mBackgroundColorSpan,
                                                pos0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                }

                                boolean isPos1Visible;
                                int toViewPos1 = pos1 > pos0 ? pos1 - 1 : pos1;
                                isPos1Visible = metTrl.isPointInView(toViewPos1);
                                if (!isPos1Visible) {
                                    metTrl.bringPointIntoView(toViewPos1);
                                } else {
                                    isPos0VisibleTrlBefore = metTrl.isPointInView(pos0);
                                    if (!isPos0VisibleTrlBefore) {
                                        metTrl.bringPointIntoView(pos0);
                                    }
                                }

                            } else {
                                for (int i = 0; i < mArrayOfTrlTextSegments.size(); i++) {
                                    textSegment = mArrayOfTrlTextSegments.get(i);
                                    if (crrSentenceIndex == textSegment.sentenceIndex) {
                                        int pos0 = textSegment.startIndex;
                                        int pos1 = textSegment.endIndex;

                                        Spannable spannableStringBuilder = metTrl.getText();
                                        if (spannableStringBuilder != null) {
                                            int length = spannableStringBuilder.length();
                                            if (pos0 >= 0 && pos1 <= length && pos0 <= pos1) {
                                                spannableStringBuilder.removeSpan(mBackgroundColorSpan);
                                                spannableStringBuilder.setSpan(mBackgroundColorSpan,
                                                        pos0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            }
                                        }

                                        boolean isPos1Visible;
                                        int toViewPos1 = pos1 > pos0 ? pos1 - 1 : pos1;
                                        isPos1Visible = metTrl.isPointInView(toViewPos1);
                                        if (!isPos1Visible) {
                                            metTrl.bringPointIntoView(toViewPos1);
                                        } else {
                                            isPos0VisibleTrlBefore = metTrl.isPointInView(pos0);
                                            if (!isPos0VisibleTrlBefore) {
                                                metTrl.bringPointIntoView(pos0);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    metOrg.invalidate();
                    metTrl.invalidate();
                } else {
                    mContentView.setVisibility(View.VISIBLE);

                    if (mBtnRightBar != null) {
                        mBtnRightBar.setVisibility(View.VISIBLE);
                    }

                    metOrg.setVisibility(View.GONE);
                    metTrl.setVisibility(View.GONE);
                    mTextSeparator.setVisibility(View.GONE);
                    if (mBtnExpandContent != null) {
                        mBtnExpandContent.setVisibility(View.GONE);
                    }

                    String formulatedWebText = null;
                    if (sentenceInfo.orgText != null || sentenceInfo.trlText != null) {
                        formulatedWebText = "";
                        // The chapter name is shown for the first sentence, and whenever the
                        // previous sentence belongs to a different chapter.
                        boolean needShowChapterName =
                                (lastSentenceInfo == null ||
                                        lastSentenceInfo.chapterIndex != sentenceInfo.chapterIndex);

                        if (sentenceInfo.orgText != null && mShowOrg) {
                            String orgText = formatOrg(sentenceInfo, needShowChapterName, false);
                            if (orgText.length() > 0) {
                                // When cloze is active, the blanked version of the sentence is
                                // taken from the full original text in place of the formatted one.
                                // This only happens when the segment really belongs to this
                                // sentence.
                                if (mClozeRatioIndex > 0 && !mIsClozeOff &&
                                        mArrayOfOrgTextSegments != null && crrSentenceIndex < mArrayOfOrgTextSegments.size()) {
                                    SyTextSegment textSegment = mArrayOfOrgTextSegments.get(crrSentenceIndex);
                                    if (textSegment != null && textSegment.sentenceIndex == crrSentenceIndex) {
                                        orgText = mSpannableOrgFullText.subSequence(textSegment.startIndex, textSegment.endIndex).toString();
                                    }
                                }
                                orgText = highlightVocsInSentence(orgText, sentenceInfo);
                                int lenHtmlNextLine = "<br>".length();
                                int lenOrgText = orgText.length();
                                // If the text already ends with "<br>", only one more is added, so
                                // there is a single blank line before the translation.
                                if (lenOrgText > lenHtmlNextLine &&
                                        "<br>".compareTo(orgText.substring(lenOrgText - lenHtmlNextLine)) == 0) {
                                    formulatedWebText += String.format("%s<br>", orgText);
                                } else {
                                    formulatedWebText += String.format("%s<br><br>", orgText);
                                }
                            }
                        }

                        if (sentenceInfo.trlText != null && mShowTrl) {
                            String trlText = formatTrl(sentenceInfo, needShowChapterName, false);
                            if (trlText.length() > 0) {
                                formulatedWebText += trlText;
                            }
                        }
                    }

                    if (formulatedWebText != null) {
                        formulatedWebText = formulateWebText(formulatedWebText, mContentTextColor, 100);
                        // Base URL is the book's storage folder, so relative resource paths in the
                        // sentence HTML resolve against this book.
                        String baseURL = String.format("file://%s/%s/", StorageHelper.getAppStoragePath(this), mSkuID);
                        mContentView.loadDataWithBaseURL(baseURL, formulatedWebText, "text/html", "utf-8", "");
                    } else {
                        // With neither original nor translation text, an empty page is loaded to
                        // clear the previous sentence.
                        mContentView.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", "");
                    }
                    mContentView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }

    /**
     * Scrolls the start of the current sentence into view in each visible full-text editor. It
     * only acts in full-text mode, and only when the segment at that index belongs to the
     * sentence.
     */
    private void scrollCrrSentenceIntoView() {
        if (mIsFullText) {
            int crrSentenceIndex =  getCrrSentenceIndex();

            SyTextSegment textSegment;
            if (metOrg.getVisibility() == View.VISIBLE) {
                if (mArrayOfOrgTextSegments != null && mArrayOfOrgTextSegments.size() > 0 && crrSentenceIndex < mArrayOfOrgTextSegments.size()) {
                    textSegment = mArrayOfOrgTextSegments.get(crrSentenceIndex);
                    if (crrSentenceIndex == textSegment.sentenceIndex) {
                        int pos0 = textSegment.startIndex;
                        metOrg.bringPointIntoView(pos0);
                    }
                }
            }
            if (metTrl.getVisibility() == View.VISIBLE) {
                if (mArrayOfTrlTextSegments != null && mArrayOfTrlTextSegments.size() > 0 && crrSentenceIndex < mArrayOfTrlTextSegments.size()) {
                    textSegment = mArrayOfTrlTextSegments.get(crrSentenceIndex);
                    if (crrSentenceIndex == textSegment.sentenceIndex) {
                        int pos0 = textSegment.startIndex;
                        metTrl.bringPointIntoView(pos0);
                    }
                }
            }
        }
    }

    /**
     * Wraps body HTML in a page with inline CSS. The colour is written with %x and no padding
     * (0x333333 gives "333333"). fontSize is a percentage (100 gives 100%). %% produces a literal
     * '%'. CRLF line breaks become <br>.
     */
    public String formulateWebText(String rawText, int fontColor, int fontSize) {
        String htmlHeader = String.format(Locale.getDefault(), "<style type=\"text/css\">body{color:#%x;font-size:%d%%;line-height:150%%;background-color:transparent;}img{max-width:100%%;}</style>", fontColor, fontSize);
        String formattedRawData = rawText.replace("\r\n", "<br>");
        return String.format("<html><head>%s</head><body>", htmlHeader) + formattedRawData + "</body></html>";
    }

    // 把句子中的重點單字與 VO2's 做標識
    private String highlightVocsInSentence(String rawSentence, SentenceInfo sentenceInfo) {
        if (rawSentence != null && rawSentence.length() != 0 && sentenceInfo != null) {
            ArrayList<VocStruct> arrayVocs = new ArrayList<>();
            String originalWordText,  vocationVariation;
            if (sentenceInfo.arrayOfVocs != null && sentenceInfo.arrayOfVocs.size() > 0) {
                // 拿到所有的 vocabularies 處理好後，加進 ArrayList
                for (VocTextInfo vocItem : sentenceInfo.arrayOfVocs) {
                    originalWordText = vocItem.vocabulary != null && vocItem.vocabulary.length() > 0 ? vocItem.vocabulary : null;
                    vocationVariation = vocItem.vocExtraInfo != null && vocItem.vocExtraInfo.vocVaration != null && vocItem.vocExtraInfo.vocVaration.length() > 0 ? vocItem.vocExtraInfo.vocVaration : null;
                    if ((originalWordText != null) || (vocationVariation != null)) {
                        VocStruct foundItem = new VocStruct();
                        foundItem.vocabulary = originalWordText;
                        foundItem.vocVariation = vocationVariation;
                        foundItem.vocType = 1;
                        arrayVocs.add(foundItem);
                    }
                }
            }
            if (sentenceInfo.arrayOfVo2s != null && sentenceInfo.arrayOfVo2s.size() > 0) {
                // 拿到所有的 vo2's 處理好後，加進 ArrayList
                for (VocTextInfo vocItem : sentenceInfo.arrayOfVo2s) {
                    originalWordText = vocItem.vocabulary != null && vocItem.vocabulary.length() > 0 ? vocItem.vocabulary : null;
                    vocationVariation = vocItem.vocExtraInfo != null && vocItem.vocExtraInfo.vocVaration != null && vocItem.vocExtraInfo.vocVaration.length() > 0 ? vocItem.vocExtraInfo.vocVaration : null;
                    if ((originalWordText != null) || (vocationVariation != null)) {
                        VocStruct foundItem = new VocStruct();
                        foundItem.vocabulary = originalWordText;
                        foundItem.vocVariation = vocationVariation;
                        foundItem.vocType = 2;
                        arrayVocs.add(foundItem);
                    }
                }
            }

            if (arrayVocs.size() > 0) {
                rawSentence = highlightVocWords(rawSentence, arrayVocs);
            }
        }
        return rawSentence;
    }

    // 這裡要編排的字有兩類，一類是重點單字，一類是 VO2's
    // 但是句子裡面除了單字或詞組外，還是有可能出現 html 標籤
    private String highlightVocWords(String rawSentence, ArrayList<VocStruct> arrayVocs) {
        if (rawSentence != null && rawSentence.length() != 0 && arrayVocs != null && arrayVocs.size() != 0) {
            ArrayList<String> arraySplitSentence = spiltSentenceToParts(rawSentence);

            // 以 '<' 開頭的部分視為 html 標籤，不做處理
            for (int i = 0; i < arraySplitSentence.size(); i++) {
                String part = arraySplitSentence.get(i);
                if (part.length() != 0 && '<' != part.charAt(0)) {
                    arraySplitSentence.set(i, highlightPureText(part, arrayVocs));
                }
            }

            StringBuilder myStringBuilder = new StringBuilder("");
            for (int i = 0; i < arraySplitSentence.size(); i++) {
                myStringBuilder.append(arraySplitSentence.get(i));
            }
            rawSentence = myStringBuilder.toString();
        }
        return rawSentence;
    }

    private String highlightPureText(String rawSentence, ArrayList<VocStruct> arrayVocs) {
        if (rawSentence != null && rawSentence.length() != 0) {

            String vocVar, vocBase;
            String word, lowercaseWord;

            boolean isHandled, isAtEndOfSentence;

            int pos1, pos;
            int lengthOfSentence;
            char c;

            String lowercaseSentence = rawSentence.toLowerCase();
            StringBuilder myStringBuilder = new StringBuilder("");

            isAtEndOfSentence = false;
            lengthOfSentence = rawSentence.length();

            pos = 0;
            // Walks the text once. Runs of letters (as judged by isMyAlphabet) are matched against
            // the vocabulary list. Every other character is copied through unchanged by the append
            // at the bottom of the loop.
            while (pos < lengthOfSentence) {
                c = rawSentence.charAt(pos);
                if (isMyAlphabet(c)) {
                    pos1 = pos;
                    // Extends pos1 to the first non-letter after the word, so the word is [pos,
                    // pos1). If the word runs to the end of the text, isAtEndOfSentence stops the
                    // outer loop before a trailing character is appended.
                    while (isMyAlphabet(c)) {
                        pos1++;
                        if (pos1 >= rawSentence.length()) {
                            isAtEndOfSentence = true;
                            break;
                        }
                        c = rawSentence.charAt(pos1);
                    }

                    // 此時 [pos, pos1) 就是拿到的單字
                    word = rawSentence.substring(pos, pos1);
                    lowercaseWord = word.toLowerCase();
                    isHandled = false;

                    // 比對時統一轉成小寫
                    for (VocStruct vocItem: arrayVocs) {
                        vocVar = vocItem.vocVariation != null ? vocItem.vocVariation.toLowerCase() : null;
                        vocBase = vocItem.vocabulary != null ? vocItem.vocabulary.toLowerCase() : null;

                        if (vocVar != null && vocVar.length() > 0) {
                            String[] words = vocVar.split(" ");
                            int numWordsOfVocVar = words.length;
                            if (1 == numWordsOfVocVar) {
                                if (lowercaseWord.compareTo(vocVar) == 0) {
                                    // Type 2 (VO2's) is underlined; every other type gets the
                                    // key-word span. The same split recurs in each match branch
                                    // below.
                                    if (2 == vocItem.vocType) {
                                        myStringBuilder.append(getUnderlinedVocWord(mVocTextColor, word));
                                    } else {
                                        myStringBuilder.append(getSpannedVocWord(mVocTextColor, word));
                                    }
                                    isHandled = true;
                                    break;
                                }
                            } else if (1 < numWordsOfVocVar) {
                                // 字首部分
                                if (vocVar.indexOf(lowercaseWord) == 0) {
                                    // 如果是片語
                                    if (lowercaseSentence.startsWith(vocVar, pos)) {
                                        // Moving pos1 to the end of the phrase makes the outer
                                        // loop resume after it. The phrase's later words are
                                        // therefore never matched on their own.
                                        pos1 = pos + vocVar.length();
                                        if (2 == vocItem.vocType) {
                                            // The highlighted slice comes from rawSentence, not
                                            // the lower-cased copy, so the original capitalisation
                                            // is kept.
                                            myStringBuilder.append(getUnderlinedVocWord(mVocTextColor, rawSentence.substring(pos, pos1)));
                                        } else {
                                            myStringBuilder.append(getSpannedVocWord(mVocTextColor, rawSentence.substring(pos, pos1)));
                                        }

                                        if (pos1 < rawSentence.length()) {
                                            c = rawSentence.charAt(pos1);
                                        } else {
                                            isAtEndOfSentence = true;
                                            c = ' ';
                                        }
                                        isHandled = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (vocBase != null && vocBase.length() > 0) {
                            String[] words = vocBase.split(" ");
                            int numWordsOfVocVar = words.length;
                            if (1 == numWordsOfVocVar) {
                                if (lowercaseWord.compareTo(vocBase) == 0) {
                                    if (2 == vocItem.vocType) {
                                        myStringBuilder.append(getUnderlinedVocWord(mVocTextColor, word));
                                    } else {
                                        myStringBuilder.append(getSpannedVocWord(mVocTextColor, word));
                                    }
                                    isHandled = true;
                                    break;
                                }
                                // E.g. Coach - Coaches
                                else {
                                    // 比較這個單字的 original word 是否與 vocabulary 相同
                                    final int POS_NOUN = 1;
                                    final int POS_VERB = 2;
                                    final int POS_ADJECTIVE = 3;
                                    final int POS_ADVERB = 4;
                                    final int POS_PRONOUN = 5;
                                    final int POS_CONJUNCTION = 6;
                                    final int POS_PREPOSITION = 7;
                                    final int POS_ARTICLE = 8;
                                    final int POS_ABBREVIATION = 9;
                                    final int POS_PROPER_NOUN = 10;
                                    final int POS_DETERMINER = 11;
                                    final int POS_NUMERAL = 12;

                                    final int[] pos_types = {POS_NOUN, POS_VERB, POS_ADJECTIVE, POS_ADVERB, POS_PRONOUN,
                                            POS_CONJUNCTION, POS_PREPOSITION, POS_ARTICLE, POS_ABBREVIATION,
                                            POS_PROPER_NOUN, POS_DETERMINER, POS_NUMERAL, -1};
                                    String originalFormA;
                                    for (int i = 0; i < pos_types.length; i++) {
                                        final int POS = pos_types[i];
                                        if (POS < 0)
                                            break;

                                        originalFormA = GlobalUtility.getOriginalFormOfWord(lowercaseWord, POS);
                                        if (originalFormA != null) {
                                            if (originalFormA.compareTo(vocBase) == 0) {
                                                if (2 == vocItem.vocType) {
                                                    myStringBuilder.append(getUnderlinedVocWord(mVocTextColor, word));
                                                } else {
                                                    myStringBuilder.append(getSpannedVocWord(mVocTextColor, word));
                                                }
                                                isHandled = true;
                                                break;
                                            }
                                        }
                                    }

                                    // Leaves the vocabulary loop once an inflected form has
                                    // matched, so the word is not appended a second time.
                                    if (true == isHandled) {
                                        break;
                                    }
                                }
                            }
                            // 如果是片語
                            // 這裡字首要考慮 uppercase/lowercase 問題
                            else {
                                if (vocBase.indexOf(lowercaseWord) == 0) {
                                    if (lowercaseSentence.startsWith(vocBase, pos)) {
                                        pos1 = pos + vocBase.length();
                                        if (2 == vocItem.vocType) {
                                            myStringBuilder.append(getUnderlinedVocWord(mVocTextColor, rawSentence.substring(pos, pos1)));
                                        } else {
                                            myStringBuilder.append(getSpannedVocWord(mVocTextColor, rawSentence.substring(pos, pos1)));
                                        }

                                        if (pos1 < rawSentence.length()) {
                                            c = rawSentence.charAt(pos1);
                                        } else {
                                            isAtEndOfSentence = true;
                                            c = ' ';
                                        }
                                        isHandled = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Unmatched words are copied as they appear in the text.
                    if (!isHandled) {
                        myStringBuilder.append(word);
                    }

                    if (isAtEndOfSentence) {
                        break;
                    }

                    // Continues from the delimiter after the word or phrase. That delimiter is
                    // appended next, and then pos moves past it.
                    pos = pos1;
                }

                myStringBuilder.append(c);
                pos++;
            }

            rawSentence = myStringBuilder.toString();
        }
        // Returns the input unchanged when it is null or empty.
        return rawSentence;
    }
}
