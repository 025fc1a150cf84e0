/*
 * Parses one vocabulary tag line of the form <begin><end>word[extra]explanation into a
 * VocTextInfo. parseVocTagContent walks the line once with a phase counter: the leading <...>
 * groups give the begin and end times, the first other character starts the word, and the first
 * '[' after it ends the word. The bracket body goes to parseVocExtraInfo and the rest becomes the
 * explanation. parseVocTime turns each m:s.t time into milliseconds, and an example time from the
 * extra info becomes the middle time.
 */
package tw.com.renberio.scmagazine;

public class VocTagParser {

    /**
     * Returns null for null or blank input. Otherwise, any part the line lacks keeps its default:
     * times stay -1, and word and explanation stay null, for example when no '[' follows the word.
     */
    public static VocTextInfo parseVocTagContent(String vocTagContent) {
        if (null == vocTagContent)
            return null;

        String normalizedContent = vocTagContent.trim();
        int end = normalizedContent.length();
        if (0 == end)
            return null;

        VocTextInfo vocTextInfo = new VocTextInfo();
        vocTextInfo.vocBeginTime = -1;
        vocTextInfo.vocEndTime = -1;
        vocTextInfo.vocMiddleTime = -1;

        // Phases only move forward. The time tags must be first and adjacent, because the first
        // non-'<' character, even a space between two tags, jumps to AFTER_VOC_TEXT, and any later
        // <...> group then stays part of the word.
        final int BEFORE_FIRST_TIME = 0;
        final int AFTER_FIRST_TIME = 1;
        final int AFTER_SECOND_TIME = 2;
        final int AFTER_VOC_TEXT = 3;
        int phase = BEFORE_FIRST_TIME;

        final char ANGLE_BRACKET_LEFT = '<', ANGLE_BRACKET_RIGHT = '>';
        final char BRACKET_LEFT = '[', BRACKET_RIGHT = ']';
        char ch;
        int pos, posEnd;
        int phraseBeginPos = 0;
        for (int i = 0; i < end; i++) {
            ch = normalizedContent.charAt(i);
            if (ANGLE_BRACKET_LEFT == ch) {
                // the character right after '<' is always skipped
                pos = ++i;
                if (pos == end)
                    break;
                posEnd = normalizedContent.indexOf(ANGLE_BRACKET_RIGHT, pos);
                if (0 <= posEnd) {
                    // Only the first two tags are read. A third adjacent tag matches neither
                    // branch, so the word starts two characters after its '<'.
                    if (BEFORE_FIRST_TIME == phase) {
                        vocTextInfo.vocBeginTime = parseVocTime(normalizedContent.substring(pos, posEnd));
                        // Setting i to the '>' index lets the loop's i++ resume just past the tag;
                        // '<01:02.3>' gives parseVocTime("01:02.3") = 62300.
                        i = posEnd;
                        phase = AFTER_FIRST_TIME;
                        continue;
                    } else if (AFTER_FIRST_TIME == phase) {
                        vocTextInfo.vocEndTime = parseVocTime(normalizedContent.substring(pos, posEnd));
                        i = posEnd;
                        phase = AFTER_SECOND_TIME;
                        continue;
                    }
                } else {
                    // no '>' found
                    continue;
                }

            } else {
                // Marks the start of the word, whether zero, one or two times were read before it.
                if (phase <= AFTER_SECOND_TIME) {
                    // don't care
                    phraseBeginPos = i;
                    phase = AFTER_VOC_TEXT;
                } else if (AFTER_VOC_TEXT == phase) {
                    if (BRACKET_LEFT == ch) {
                        // The word runs from that start up to the '[' and is not trimmed, so a
                        // space before '[' stays in it.
                        vocTextInfo.vocabulary = normalizedContent.substring(phraseBeginPos, i);
                        posEnd = normalizedContent.indexOf(BRACKET_RIGHT, i);
                        // indexOf gives -1 when there is no ']', and any hit lies after i because
                        // i holds the '['.
                        if (posEnd > i) {
                            vocTextInfo.vocExtraInfo = parseVocExtraInfo(normalizedContent.substring(i+1, posEnd));
                            if ((null != vocTextInfo.vocExtraInfo) && (vocTextInfo.vocExtraInfo.exampleBeginTime >= 0))
                                vocTextInfo.vocMiddleTime = vocTextInfo.vocExtraInfo.exampleBeginTime;

                            posEnd++;
                        } else {
                            vocTextInfo.vocExtraInfo = null;
                            // Without a closing ']', the extra info is dropped and the explanation
                            // starts right after the '['.
                            posEnd = i+1;
                        }
                        // The explanation is the untrimmed remainder, and returning here ignores
                        // any later tags or brackets.
                        vocTextInfo.vocExplanation = normalizedContent.substring(posEnd);
                        return vocTextInfo;
                    }
                }
                // else: don't care
            }
        } // for (int i = 0; i < end; i++) {

        return vocTextInfo;
    }

    /**
     * Splits the bracket body on '#'. With two separators, text before the first is ignored, the
     * middle is an optional <time> followed by a word variation, and the text after the second is
     * the phonetic text. With no '#', or only a trailing one, the whole text is phonetic; with a
     * single '#' elsewhere, only what follows it is. Returns null for null or blank input.
     */
    public static VocTextInfo.VocExtraInfo parseVocExtraInfo(String vocExtraText) {
        if (null == vocExtraText)
            return null;

        String normalizedExtraText = vocExtraText.trim();
        int contentLen = normalizedExtraText.length();
        if (0 == contentLen)
            return null;

        VocTextInfo.VocExtraInfo vocExtraInfo = new VocTextInfo.VocExtraInfo();

        char KEYPHRASE_SEPARATOR = '#';
        String susbstr;
        int pos = normalizedExtraText.indexOf(KEYPHRASE_SEPARATOR);
        if (pos < 0) {
            vocExtraInfo.phoneticAlphabets = normalizedExtraText;
            vocExtraInfo.exampleBeginTime = -1;
            vocExtraInfo.vocVaration = null;
            return vocExtraInfo;

        } else if (pos+1 < contentLen) {
            int posEnd = normalizedExtraText.indexOf(KEYPHRASE_SEPARATOR, pos+1);
            if (posEnd > pos) {
                if (posEnd+1 < contentLen)
                    vocExtraInfo.phoneticAlphabets = normalizedExtraText.substring(posEnd+1);
                else
                    vocExtraInfo.phoneticAlphabets = null;
            } else {
                vocExtraInfo.phoneticAlphabets = normalizedExtraText.substring(pos+1);
                vocExtraInfo.exampleBeginTime = -1;
                vocExtraInfo.vocVaration = null;
                return vocExtraInfo;
            }

            // For example, "#<01:03.0>apples#AP-uhl" gives phonetic "AP-uhl" and this segment
            // "<01:03.0>apples", which then yields exampleBeginTime 63000 and variation "apples".
            susbstr = normalizedExtraText.substring(pos+1, posEnd).trim();
            if ((susbstr.length() > 0) && ('<' == susbstr.charAt(0))) {
                int exampleBeginTimePosEnd = susbstr.indexOf('>', 1);
                if (exampleBeginTimePosEnd < 0) {
                    // something wrong
                    vocExtraInfo.vocVaration = susbstr;
                    vocExtraInfo.exampleBeginTime = -1;
                    return vocExtraInfo;
                } else {
                    vocExtraInfo.exampleBeginTime = parseVocTime(susbstr.substring(1, exampleBeginTimePosEnd));
                    vocExtraInfo.vocVaration = susbstr.substring(exampleBeginTimePosEnd+1).trim();
                    return vocExtraInfo;
                }
            } else {
                vocExtraInfo.vocVaration = susbstr;
                vocExtraInfo.exampleBeginTime = -1;
                return vocExtraInfo;
            }
        } else {
            // pos+1 >= contentLen
            vocExtraInfo.phoneticAlphabets = normalizedExtraText;
            vocExtraInfo.exampleBeginTime = -1;
            vocExtraInfo.vocVaration = null;
            return vocExtraInfo;
        }

    }

    /**
     * Converts "minutes:seconds.tenths" to ((minutes*60+seconds)*10+tenths)*100 ms, so "01:02.3"
     * becomes 62300. Returns -1 for null or empty text, a missing ':' or '.', a ':' at index 0, or
     * a part that is not an integer.
     */
    public static int parseVocTime(String vocTimeText) {
        if ((null == vocTimeText) || (0 == vocTimeText.length()))
            return -1;

        int minutes, seconds, tenths;
        int beginPos = 0, pos;
        String secondsString = null, tenthsString = null;
        String vocTimeString = vocTimeText.trim();
        pos = vocTimeString.indexOf(":", beginPos);
        if (pos > 0) {
            String minutesString = vocTimeString.substring(beginPos, pos).trim();
            try {
                minutes = Integer.valueOf(minutesString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }

            beginPos = pos+1;
            pos = vocTimeString.indexOf(".", beginPos);
            if (pos > 0) {
                secondsString = vocTimeString.substring(beginPos, pos).trim();
                try {
                    seconds = Integer.valueOf(secondsString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return -1;
                }

                beginPos = pos+1;
                // A space right after '.' makes this parse fail, because only the whole string was
                // trimmed.
                tenthsString = vocTimeString.substring(beginPos);
                try {
                    tenths = Integer.valueOf(tenthsString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return -1;
                }

                return ((((minutes*60) + seconds) * 10) + tenths)*100;
            }
        }

        return -1;
    }

}
