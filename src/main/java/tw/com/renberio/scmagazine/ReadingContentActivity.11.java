package tw.com.renberio.scmagazine;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.WindowManager;
import android.widget.ImageButton;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Locale;
import tw.com.ralvotra.utility.SyEditText;
import tw.com.ralvotra.utility.SyTextSegment;
import tw.com.ralvotra.utility.Util;

public class ReadingContentActivity extends AppCompatActivity implements SyEditText.ClickTextSegment, ReadingBookmarkDialog.ReadingBookmarkDelegate,
        ReadingWordBankDialog.ReadingWordBankDelegate, ReadingSearchDialog.ReadingSearchDelegate, ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener,
        ReadingSleepSettingDialog.ReadingSleepSettingDelegate, ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate, ReadingNoteDialog.ReadingNoteDelegate
{
    private ImageButton mBtnNote;

    private int mTrackIndex = 1;
    private String mBookContentID;

    // Screen Always On ?
    private boolean mScreenAlwaysOn;

    private boolean mShouldAutoLooping;         // 耳朵聆聽單句後是否要自動回到指定的位置 (Auto Looping)
    private boolean mShouldBkgndPlaying;        // 畫面切到背景時是否要繼續播放聲音 (Backgound Playing)

    private int mClozeRatioIndex;
    private SpannableStringBuilder mSpannableOrgFullText;
    private SpannableStringBuilder mSpannableOrgCompleteText;
    private SpannableStringBuilder mSpannableTrlFullText;
    private ArrayList<SentenceInfo> mArrayOfSentenceInfos = new ArrayList<>();
    private ArrayList<String> mArrayOfChapterNames = new ArrayList<>();

    private boolean mIsPlayingAudio = false;
    private ArrayList<SyTextSegment> mArrayOfOrgTextSegments = new ArrayList<>();
    private ArrayList<SyTextSegment> mArrayOfTrlTextSegments = new ArrayList<>();
    private ReadingNoteDAO mNoteDAO = null;
    private String mInitialNoteText = null;

    // 睡眠學習 (Sleep Learning)
    private boolean mIsSleepLearning = false;

    @Override
    public void cancelSleepLearning()
    {
        if(mIsPlayingAudio) onPlayStop();

        // 回復播放前使用者原本設定
        SharedPreferences settings = getSharedPreferences("ReadingContentActivity", 0);
        // Sleep learning may have forced background playing and auto looping on; turn each one off
        // again unless the saved user setting has it on.
        if(mShouldBkgndPlaying && !settings.getBoolean("SettingBkgndPlaying",true))
            mShouldBkgndPlaying = false;

        if(mShouldAutoLooping && !settings.getBoolean("SettingAutoLooping",true))
            mShouldAutoLooping = false;

        mIsSleepLearning = false;

        // Sleep learning turns off keep-screen-on, so restore it only if the user enabled it.
        if(mScreenAlwaysOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void pauseSleepLearning()
    {
        if(mIsPlayingAudio) onPlayStop();
    }

    @Override
    public void resumeSleepLearning()
    {
        // onPlayStop is used here as a toggle, so calling it while stopped resumes playback.
        if(!mIsPlayingAudio) onPlayStop();
    }

    @Override
    public void onDismissReadingNoteDialog(String note)
    {
        if(mNoteDAO!=null && note!=null)
        {
            // An empty note deletes the stored note; a note that is unchanged from the initial
            // text causes no write. The memo button icon shows whether a note exists.
            if(note.length()==0) {
                mNoteDAO.removeNote(mBookContentID, mTrackIndex);
                mInitialNoteText = null;
                if(mBtnNote != null)
                    mBtnNote.setBackgroundResource(R.drawable.bt_memo1);
            } else if(mInitialNoteText==null || note.compareTo(mInitialNoteText)!=0) {
                mNoteDAO.updateNote(mBookContentID, mTrackIndex, note);
                mInitialNoteText = note;
                if(mBtnNote != null)
                    mBtnNote.setBackgroundResource(R.drawable.bt_memo2);
            }
        }
    }

    private void createSpannableFullText()
    {
        mSpannableOrgFullText = new SpannableStringBuilder("");
        mSpannableOrgCompleteText = new SpannableStringBuilder("");
        mSpannableTrlFullText = new SpannableStringBuilder("");
        mArrayOfOrgTextSegments.clear();
        mArrayOfTrlTextSegments.clear();

        int sentenceCount = getSentenceCount();
        SentenceInfo sentenceInfo, lastSentenceInfo;
        for(int index = 0; index < sentenceCount; index ++)
        {
            sentenceInfo = getSentenceInfo(index);
            if(sentenceInfo == null)
                continue;   // 應該不會發生

            lastSentenceInfo = null;
            if(index > 0)
                lastSentenceInfo = getSentenceInfo(index-1);

            // Add a space between sentences only when the previous one ends in punctuation, so the
            // sentences read as one paragraph.
            if(mSpannableOrgFullText.length()>0)
            {
                // 一個完整的英文句子，
                char lastCharacter = mSpannableOrgFullText.charAt(mSpannableOrgFullText.length()-1);
                if('.'==lastCharacter || '?'==lastCharacter || '!'==lastCharacter || '\"'==lastCharacter ||
                   ','==lastCharacter || ';'==lastCharacter || ':'==lastCharacter || '\''==lastCharacter ||
                   ')'==lastCharacter)
                    mSpannableOrgFullText.append(" ");
            }

            // The complete text, without cloze blanks, only adds a space after '.' or '?'.
            if(mSpannableOrgCompleteText.length()>0)
            {
                char lastCharacter = mSpannableOrgCompleteText.charAt(mSpannableOrgCompleteText.length()-1);
                if('.'==lastCharacter || '?'==lastCharacter)
                    mSpannableOrgCompleteText.append(" ");
            }

            SpannableString orgContent, trlContent;
            if(sentenceInfo.orgText == null && sentenceInfo.trlText == null) // This condition should be false
            {
                orgContent = new SpannableString(Html.fromHtml("<br>"));
                trlContent = new SpannableString(Html.fromHtml("<br>"));
                mSpannableOrgCompleteText.append(orgContent);
                mSpannableOrgFullText.append(orgContent);
                mSpannableTrlFullText.append(trlContent);
            } else {
                // The first sentence of each chapter (and of the whole text) is drawn bold as a
                // heading; every chapter after the first also starts on a new line.
                boolean bInsertBoldMarks = !(lastSentenceInfo!=null && lastSentenceInfo.chapterIndex==sentenceInfo.chapterIndex);
                boolean bInsertNewLine = (lastSentenceInfo!=null && lastSentenceInfo.chapterIndex!=sentenceInfo.chapterIndex);

                // 加入原文
                String textOfOrg = formatOrg(sentenceInfo, bInsertBoldMarks, bInsertNewLine);
                String html = highlightVocsInSentence(textOfOrg, sentenceInfo);
                orgContent = new SpannableString(Html.fromHtml(html));

                // The complete text always gets the unhidden version; only the full text shows the
                // cloze blanks.
                mSpannableOrgCompleteText.append(orgContent);

                if(textOfOrg.length()>0&&mClozeRatioIndex>0)
                {
                    // 依據克漏字設定，再換一種方式顯示
                    int clozeTestPercent = mClozeRatioIndex * 10;
                    if(clozeTestPercent > 0 && clozeTestPercent < 100)
                        textOfOrg = GlobalUtility.hideCertainWords(textOfOrg, clozeTestPercent, 3);

                    html = highlightVocsInSentence(textOfOrg, sentenceInfo);
                    orgContent = new SpannableString(Html.fromHtml(html));
                }
                mSpannableOrgFullText.append(orgContent);

                // 加入中文翻譯
                String textOfTrl = formatTrl(sentenceInfo, bInsertBoldMarks, bInsertNewLine);
                trlContent = new SpannableString(Html.fromHtml(textOfTrl));
                mSpannableTrlFullText.append(trlContent);
            }

            // The segment covers the text just appended for this sentence, which excludes the
            // joining space. Segment index equals the sentence index, so taps can be mapped back
            // to sentences.
            int orgEnd = mSpannableOrgFullText.length();
            int orgStart = orgEnd - orgContent.length();
            SyTextSegment segmentOfOrg = new SyTextSegment(index, orgStart, orgEnd, false);
            mArrayOfOrgTextSegments.add(segmentOfOrg);

            int trlEnd = mSpannableTrlFullText.length();
            int trlStart = trlEnd - trlContent.length();
            SyTextSegment segmentOfTrl = new SyTextSegment(index, trlStart, trlEnd, false);
            mArrayOfTrlTextSegments.add(segmentOfTrl);
        }
    }

    private String formatOrg(SentenceInfo sentenceInfo, boolean bInsertBoldMarks, boolean bInsertNewLine)
    {
        StringBuilder textOfOrg;
        // An empty sentence becomes a single space, so every sentence still produces a segment
        // with non-zero length.
        if(sentenceInfo!=null && sentenceInfo.orgText!=null && sentenceInfo.orgText.length()!=0) {
            textOfOrg = new StringBuilder(sentenceInfo.orgText);
            if(bInsertNewLine)
                textOfOrg.insert(0, "\r\n");
            if(bInsertBoldMarks) {
                textOfOrg.insert(0, "<b>");
                textOfOrg.append("</b>");
                textOfOrg.append("\r\n");
            }
            // Line breaks are turned into <br> because Html.fromHtml ignores raw newlines.
            Util.replaceAll(textOfOrg, "\r\n", "<br>");
        } else {
            textOfOrg = new StringBuilder();
            textOfOrg.append(" ");
        }
        return textOfOrg.toString();
    }

    private String formatTrl(SentenceInfo sentenceInfo, boolean bInsertBoldMarks, boolean bInsertNewLine)
    {
        StringBuilder textOfTrl;
        if(sentenceInfo!=null && sentenceInfo.trlText!=null && sentenceInfo.trlText.length()!=0) {
            textOfTrl = new StringBuilder(sentenceInfo.trlText);
            if(bInsertNewLine)
                textOfTrl.insert(0, "\r\n");
            if(bInsertBoldMarks) {
                textOfTrl.insert(0, "<strong>");
                textOfTrl.append("</strong>");
                textOfTrl.append("\r\n");
            }
            Util.replaceAll(textOfTrl, "\r\n", "<br>");
        } else {
            textOfTrl = new StringBuilder();
            textOfTrl.append(" ");
        }
        return textOfTrl.toString();
    }

    private String getSydBasicUnicodeText(String bookContentID, int chapterIndex)
    {
        if(bookContentID==null || bookContentID.length()==0)
            return null;

        // <storage>/<id>/<id>-01-<2n+1>.syd
        String filePath = String.format(
                Locale.getDefault(),
                "%s/%s/%s-01-%02d.syd",
                StorageHelper.getAppStoragePath(this),
                bookContentID,
                bookContentID,
                chapterIndex*2+1
        );
        return SydBasicUnicodeReader.getBasicUnicodeText(filePath);
    }

    private boolean parseContent(String content)
    {
        // Returns false only when content is null. Otherwise both lists are rebuilt from scratch,
        // even if no tags are found.
        if(content==null) return false;

        mArrayOfSentenceInfos.clear();
        mArrayOfChapterNames.clear();
        int targetIndex, targetLen;
        int chapterIndex = -1;
        int pos = 0;
        boolean hasReachedEOS = false;
        SentenceInfo sentenceInfo = null;
        while ((pos = content.indexOf("<", pos)) >= 0) {
            boolean isTimeTag = content.startsWith("<TIME=", pos);
            boolean hasEOS = content.startsWith("<EOS=", pos);

            if(isTimeTag || hasEOS) {
                pos += isTimeTag ? "<TIME=".length() : "<EOS=".length();
                int colonIndex = content.indexOf(":", pos);
                // A tag without ':' cannot hold a time; skip to the closing '>' so the scan moves
                // on.
                if(colonIndex <= 0) {
                    int angleIndex = content.indexOf(">", pos);
                    if(angleIndex > 0)
                        pos = angleIndex + ">".length();
                    continue;
                }
                String sentenceMinutes = content.substring(pos, colonIndex);
                int minutes = 0;
                try {
                    minutes = Integer.valueOf(sentenceMinutes);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

                pos = colonIndex + 1;
                int pointIndex = content.indexOf(".", pos);
                // Here pos was not moved back, so the next indexOf("<") search starts after the
                // colon.
                if(pointIndex <= 0)
                    continue;

                String sentenceSeconds = content.substring(pos, pointIndex);
                int seconds = 0;
                try {
                    seconds = Integer.valueOf(sentenceSeconds);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

                pos = pointIndex + 1;
                int angleIndex = content.indexOf(">", pos);
                if(angleIndex <= 0)
                    continue;
                String sentenceFrames = content.substring(pos, angleIndex);
                String sentenceContFrames = null;
                // Text after a '-' is an end time "mm:ss:f"; only the part before it is the begin
                // frames.
                if(sentenceFrames.contains("-")){
                    sentenceContFrames = sentenceFrames.substring(sentenceFrames.indexOf("-") + 1);
                    sentenceFrames = sentenceFrames.substring(0, sentenceFrames.indexOf("-"));
                }

                int frames = 0;
                try{
                    frames = Integer.valueOf(sentenceFrames);
                    pos = angleIndex + ">".length();
                } catch (NumberFormatException ex) {
                    // 只取開頭的數字部分
                    int validDigits = 0;
                    for(int i = 0; i < sentenceFrames.length(); i++) {
                        char tempChar = sentenceFrames.charAt(i);
                        if(tempChar >= '0' && tempChar <= '9') {
                            validDigits = validDigits * 10 + (tempChar - '0');
                        } else {
                            // Frames field with a non-numeric tail such as "5abc": keep the
                            // leading digits (5) and set pos back to the first non-digit, so the
                            // loop resumes scanning from inside the tag text.
                            pos = angleIndex - (sentenceFrames.length()-i);
                            break;
                        }
                    }
                    frames = validDigits;
                }

                // Frames are tenths of a second. Example: <TIME=01:02.5> gives 1*60 + 2 + 5*0.1 =
                // 62.5 seconds.
                float beginTime = minutes * 60.0f + seconds + frames * 0.1f;

                // 新增句子資訊
                if(sentenceInfo!=null && (sentenceInfo.orgText!=null||sentenceInfo.trlText!=null)) {
                    mArrayOfSentenceInfos.add(sentenceInfo);
                }

                sentenceInfo = new SentenceInfo();
                sentenceInfo.chapterIndex = chapterIndex;
                sentenceInfo.sentenceBeginTime = beginTime;
                if(sentenceContFrames!=null&&sentenceContFrames.length()>0){
                    int beginIndex = 0;
                    int endIndex = sentenceContFrames.indexOf(":", beginIndex);
                    if(endIndex>0){
                        // Unlike the other fields, the end minutes and seconds are not guarded, so
                        // a non-numeric value here throws NumberFormatException out of
                        // parseContent.
                        int sentenceEndMinutes = Integer.valueOf(sentenceContFrames.substring(beginIndex, endIndex));
                        beginIndex = endIndex + 1;

                        endIndex = sentenceContFrames.indexOf(":", beginIndex);
                        if(endIndex>0){
                            int sentenceEndSeconds = Integer.valueOf(sentenceContFrames.substring(beginIndex, endIndex));

                            beginIndex = endIndex + 1;
                            sentenceFrames = sentenceContFrames.substring(beginIndex);
                            int sentenceEndFrames = 0;
                            try {
                                sentenceEndFrames = Integer.valueOf(sentenceFrames);
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }
                            sentenceInfo.sentenceEndTime = sentenceEndMinutes * 60.0f + sentenceEndSeconds + sentenceEndFrames * 0.1f;
                        }
                    }
                }

                // EOS 標籤代表內容結束
                if(!isTimeTag) {
                    hasReachedEOS = true;
                    break;
                }

            } else if(content.startsWith("<ORG>", pos)) {
                pos += "<ORG>".length();
                // The closing tag really contains a backslash, "<\ORG>", not "</ORG>". If it is
                // missing, pos is already past "<ORG>" and the body is scanned as plain content.
                targetIndex = content.indexOf("<\\ORG>", pos);
                if(targetIndex <= 0)
                    continue;
                // ORG/TRL text that appears before the first time tag has no sentence and is
                // discarded.
                if(sentenceInfo != null)
                    sentenceInfo.orgText = content.substring(pos, targetIndex);
                targetLen = "<\\ORG>".length();
                pos = targetIndex + targetLen;
            } else if(content.startsWith("<TRL>", pos)) {
                pos += "<TRL>".length();
                targetIndex = content.indexOf("<\\TRL>", pos);
                if(targetIndex <= 0)
                    continue;
                if(sentenceInfo != null)
                    sentenceInfo.trlText = content.substring(pos, targetIndex);
                targetLen = "<\\TRL>".length();
                pos = targetIndex + targetLen;
            } else if(content.startsWith("<VOC>", pos)) {
                pos += "<VOC>".length();
                targetIndex = content.indexOf("<\\VOC>", pos);
                // VOC entries that appear before any time tag are ignored.
                if(targetIndex <= 0 || sentenceInfo == null)
                    continue;
                if(sentenceInfo.arrayOfVocs == null)
                    sentenceInfo.arrayOfVocs = new ArrayList<>();
                String vocText = content.substring(pos, targetIndex);
                VocTextInfo vocTextInfo = VocTagParser.parseVocTagContent(vocText);
                if(vocTextInfo != null)
                    sentenceInfo.arrayOfVocs.add(vocTextInfo);
                targetLen = "<\\VOC>".length();
                pos = targetIndex + targetLen;
            } else if(content.startsWith("<VO2>", pos)) {
                pos += "<VO2>".length();
                targetIndex = content.indexOf("<\\VO2>", pos);
                if(targetIndex <= 0 || sentenceInfo == null)
                    continue;
                if(sentenceInfo.arrayOfVo2s == null)
                    sentenceInfo.arrayOfVo2s = new ArrayList<>();
                String vocText = content.substring(pos, targetIndex);
                VocTextInfo vocTextInfo = VocTagParser.parseVocTagContent(vocText);
                if(vocTextInfo != null)
                    sentenceInfo.arrayOfVo2s.add(vocTextInfo);
                targetLen = "<\\VO2>".length();
                pos = targetIndex + targetLen;
            } else if(content.startsWith("<CHP=", pos)) {
                pos += "<CHP=".length();
                int commaIndex = content.indexOf(",", pos);
                // A CHP tag without a comma is skipped and does not count as a chapter, so
                // chapterIndex stays aligned with mArrayOfChapterNames.
                if(commaIndex <= 0) {
                    int angleIndex = content.indexOf(">", pos);
                    if(angleIndex <= 0)
                        continue;
                    targetLen = ">".length();
                    pos = angleIndex + targetLen;
                    continue;
                }
                // Chapters are numbered from 0; sentences before the first CHP tag keep
                // chapterIndex -1.
                chapterIndex += 1;
                pos = commaIndex + 1;
                int angleIndex = content.indexOf(">", pos);
                if(angleIndex <= 0)
                    continue;
                String chapterName = content.substring(pos, angleIndex);
                mArrayOfChapterNames.add(chapterName);
            } else {    // 不認識的標籤
                // Unknown tag: skip to its '>'. The +1 makes sure the loop advances even when no
                // '>' follows.
                pos += 1;
                targetIndex = content.indexOf(">", pos-1);
                if(targetIndex <= 0)
                    continue;
                targetLen = ">".length();
                pos = targetIndex + targetLen;
            }
        }

        if(sentenceInfo!=null){
            // On EOS, the pending sentenceInfo is the EOS marker itself: its begin time becomes
            // the end time of the last stored sentence, and the marker is not added. Without EOS,
            // the pending sentence is the final one and is stored.
            if(hasReachedEOS && mArrayOfSentenceInfos.size() > 0) {
                // 上一個句子的結束時間，應該是下一個句子的開始時間
                SentenceInfo lastSentenceInfo = mArrayOfSentenceInfos.get(mArrayOfSentenceInfos.size()-1);
                if(lastSentenceInfo != null)
                    lastSentenceInfo.sentenceEndTime = sentenceInfo.sentenceBeginTime;
            } else {
                mArrayOfSentenceInfos.add(sentenceInfo);
            }
        }

        return true;
    }
}
