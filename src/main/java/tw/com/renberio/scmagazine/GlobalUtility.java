/*
 * Provides static English text helpers: hideCertainWords blanks a random share of a text's words
 * with underscores, and getOriginalFormOfWord strips one chosen inflection suffix.
 * hideCertainWords makes two passes over the text with identical scanning. The first pass counts
 * words, and the words long enough to hide. The second replaces picked words in a copy, so both
 * loops must stay in step. Text inside [...] and <...> is skipped by both passes and never hidden.
 */
package tw.com.renberio.scmagazine;

import java.util.Arrays;
import java.util.Random;

public class GlobalUtility {
    /**
     * content comes back unchanged when it is null or empty, or when percent is outside 0 to 100.
     * Each hidden word is overwritten by as many underscores as it has characters, so the text
     * keeps its length and every position. The first word of at least minLength characters is
     * never hidden.
     */
    public static String hideCertainWords(String content, int percent, int minLength) {
        if (content == null || content.length() == 0 || percent < 0 || percent > 100)
            return content;
        
        int targetSelectAmount = 0;
        int maxSelectAmount = 0;
        int selectedAmount = 0;
        
        Random random = new Random();
        StringBuilder sb = new StringBuilder(content);
        
        // parse the first time: collect info about the content
        int totalAmount = 0;
        int totalLetterAmount = 0;
        int i = 0;
        int length = content.length();
        char ch;
        while (i < length) {
            ch = content.charAt(i);
            // Skips separators; a '[' or '<' jumps to the matching ']' or '>' so bracketed or
            // tagged text never counts as words, and an unclosed bracket consumes the rest of the
            // text.
            while (!isAlphabet(ch)) {
                if ('[' == ch) {
                    i++;
                    if (i == length)
                        break;
                    
                    ch = content.charAt(i);
                    while (ch != ']') {
                        i++;
                        if (i == length) {
                            // Faking the closer at the end of the text lets the check below stop
                            // the scan instead of reading past the end.
                            ch = ']';
                            break;
                        }
                        
                        ch = content.charAt(i);
                    }
                    
                    if (']' == ch) {
                        // After a closer, continue re-tests the next character, which may open
                        // another bracket; a closer in the last position leaves nothing more to
                        // scan.
                        if (i < length - 1) {
                            i++;
                            ch = content.charAt(i);
                            continue;
                        } else
                            break;
                    }
                }
                
                if ('<' == ch) {
                    i++;
                    if (i == length)
                        break;
                    
                    ch = content.charAt(i);
                    while (ch != '>') {
                        i++;
                        if (i == length) {
                            ch = '>';
                            break;
                        }
                        
                        ch = content.charAt(i);
                    }
                    
                    if ('>' == ch) {
                        if (i < length - 1) {
                            i++;
                            ch = content.charAt(i);
                            continue;
                        } else
                            break;
                    }
                }

                i++;
                if (i == length)
                    break;
                
                ch = content.charAt(i);
            }
            
            int letterAmount = 0;
            while (isAlphabet(ch)) {
                letterAmount++;
                
                i++;
                if (i == length)
                    break;
                
                ch = content.charAt(i);
            }
            
            // The letter loop stops on the first non-letter after the word; stepping back makes
            // the i++ below land on that character so the separator loop sees it next round. When
            // the text ends inside a word, ch is still a letter and i already equals length.
            if (!isAlphabet(ch))
                i--;
            
            if (letterAmount > 0) {
                // Only words of at least minLength characters count as hideable, but every word
                // counts toward the percentage base.
                if (letterAmount >= minLength)
                    totalLetterAmount++;
                totalAmount++;
            }
            i++;
        }
        // Adding 50 before integer division rounds to nearest with halves up: 5 words at 50
        // percent give (250 + 50) / 100 = 3, then capped at the number of hideable words.
        targetSelectAmount = (totalAmount * percent + 50) / 100;
        if (targetSelectAmount > totalLetterAmount)
            targetSelectAmount = totalLetterAmount;
        
        // parse the second time and do the replacement
        maxSelectAmount = totalLetterAmount;
        int amount = 0;
        i = 0;
        length = content.length();
        while (i < length) {
            ch = content.charAt(i);
            while (!isAlphabet(ch)) {
                if ('[' == ch) {
                    i++;
                    if (i == length)
                        break;
                    
                    ch = content.charAt(i);
                    while (ch != ']') {
                        i++;
                        if (i == length) {
                            ch = ']';
                            break;
                        }
                        
                        ch = content.charAt(i);
                    }
                    
                    if (']' == ch) {
                        if (i < length - 1) {
                            i++;
                            ch = content.charAt(i);
                            continue;
                        } else
                            break;
                    }
                }
                
                if ('<' == ch) {
                    i++;
                    if (i == length)
                        break;
                    
                    ch = content.charAt(i);
                    while (ch != '>') {
                        i++;
                        if (i == length) {
                            ch = '>';
                            break;
                        }
                        
                        ch = content.charAt(i);
                    }
                    
                    if ('>' == ch) {
                        if (i < length - 1) {
                            i++;
                            ch = content.charAt(i);
                            continue;
                        } else
                            break;
                    }
                }

                i++;
                if (i == length)
                    break;
                
                ch = content.charAt(i);
            }
            
            int letterAmount = 0;
            while (isAlphabet(ch)) {
                letterAmount++;
                
                i++;
                if (i == length)
                    break;
                
                ch = content.charAt(i);
            }
            
            // Saved so the step-back below matches the first pass: back up only when the scan
            // stopped on a non-letter.
            boolean bAlphabet = isAlphabet(ch);
            
            if (letterAmount >= minLength) {
                amount++;
                // amount != 1 leaves the first hideable word visible, while maxSelectAmount still
                // counts it down; the totalLetterAmount check keeps nextInt from getting a bound
                // of 0, which throws.
                if (totalLetterAmount > 0 && amount != 1) {
                    if (selectedAmount < targetSelectAmount) {
                        int leftSelectAmount = targetSelectAmount - selectedAmount;
                        // Hides without a draw once the unvisited hideable words, this one
                        // included, are no more than the words still needed; otherwise the odds
                        // are targetSelectAmount out of totalLetterAmount, so with 10 hideable
                        // words and a target of 3 each draw hits 3 times in 10.
                        if (maxSelectAmount <= leftSelectAmount || random.nextInt(totalLetterAmount) < targetSelectAmount) {
                            char [] rep = new char[letterAmount];
                            Arrays.fill(rep, '_');
                            // i is one past the word's last character here, so i - letterAmount is
                            // its first character; replacing in sb, not content, leaves the
                            // scanned text untouched.
                            sb.replace(i - letterAmount, i, new String(rep));
                            selectedAmount++;
                        }
                    }
                }
                maxSelectAmount--;
            }
            
            if (!bAlphabet)
                i--;
            i++;
        }
        
        return sb.toString();
    }
    
    /**
     * Tries exactly one suffix rule chosen by type (1 to 12) and returns the stem. The result is
     * null when word is null, has 3 or fewer characters, does not end with that rule's suffix in
     * any case, or type matches no rule. Examples: type 5 turns "studies" into "study", type 7
     * "running" into "run", type 8 "making" into "make", type 11 "stopped" into "stop".
     */
    public static String getOriginalFormOfWord(String word, int type) {
        String originalForm = null;
        if (word == null)
            return originalForm;
        
        int wordLength = word.length();
        // With at least 4 characters, every suffix index below stays non-negative, since the
        // longest suffix checked is 3 characters.
        if (wordLength <= 3)
            return originalForm;
        
        int stripLength = 0;
        switch (type) {
        case 1: // Singular noun possessive
            stripLength = 2; // 's
            if (word.substring(wordLength - stripLength).compareToIgnoreCase("'s") == 0)
                return word.substring(0, wordLength - stripLength);
            break;
        case 2: // Plural noun possessive
            stripLength = 2; // s'
            if (word.substring(wordLength - stripLength).compareToIgnoreCase("s'") == 0)
                return word.substring(0, wordLength - stripLength);
            break;
        case 3: // Regular noun plural
            stripLength = 1; // s
            if (word.substring(wordLength - stripLength).compareToIgnoreCase("s") == 0)
                return word.substring(0, wordLength - stripLength);
            break;
        case 4: // Third person singular
            stripLength = 2; // es
            if (word.substring(wordLength - stripLength).compareToIgnoreCase("es") == 0)
                return word.substring(0, wordLength - stripLength);
            break;
        case 5: // Third person singular
            stripLength = 3; // ies --> y
            if (word.substring(wordLength - stripLength).compareToIgnoreCase("ies") == 0)
                return word.substring(0, wordLength - stripLength) + "y";
            break;
        case 6: // Present participle
            stripLength = 3; // ing
            if (word.substring(wordLength - stripLength).compareToIgnoreCase("ing") == 0)
                return word.substring(0, wordLength - stripLength);
            break;
        case 7: // Present participle
            stripLength = 3;
            // Strips "ing" plus one letter of a doubled non-vowel before it; more than 5
            // characters leaves a stem of at least 2.
            if (word.substring(wordLength - stripLength).compareToIgnoreCase("ing") == 0 && wordLength > 5) {
                char ch1 = word.charAt(wordLength - 4);
                char ch2 = word.charAt(wordLength - 5);
                if (ch1 == ch2 && !isVowel(ch1))
                    return word.substring(0, wordLength - 4);
            }
            break;
        case 8: // Present participle
            stripLength = 3; // ing --> e
            if (word.substring(wordLength - stripLength).compareToIgnoreCase("ing") == 0)
                return word.substring(0, wordLength - stripLength) + "e";
            break;
        case 9: // Past tense
            stripLength = 2; // ed --> e
            if (word.substring(wordLength - stripLength).compareToIgnoreCase("ed") == 0)
                return word.substring(0, wordLength - stripLength) + "e";
            break;
        case 10: // Past tense
            stripLength = 2; // ed
            if (word.substring(wordLength - stripLength).compareToIgnoreCase("ed") == 0)
                return word.substring(0, wordLength - stripLength);
            break;
        case 11: // Past tense
            stripLength = 2;
            // Same doubled-letter rule as type 7 for "ed": more than 4 characters leaves a stem of
            // at least 2.
            if (word.substring(wordLength - stripLength).compareToIgnoreCase("ed") == 0 && wordLength > 4) {
                char ch1 = word.charAt(wordLength - 3);
                char ch2 = word.charAt(wordLength - 4);
                if (ch1 == ch2 && !isVowel(ch1))
                    return word.substring(0, wordLength - 3);
            }
            break;
        case 12: // Past tense
            stripLength = 3; // ied --> y
            if (word.substring(wordLength - stripLength).compareToIgnoreCase("ied") == 0)
                return word.substring(0, wordLength - stripLength) + "y";
            break;
        }
        
        return originalForm;
    }
    
    /**
     * Unlike the splitter in GlobalHelper, hyphen and apostrophe count as letters here, so
     * "well-known" and "don't" are each one word, while accented characters separate words.
     */
    private static boolean isAlphabet(char ch) {
        if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || ch == '-' || ch == '\'')
            return true;
        return false;
    }
    
    /**
     * Only lowercase vowels match, so an uppercase vowel, and 'y', count as consonants in the
     * doubled-letter rules.
     */
    private static boolean isVowel(char ch) {
        return ('a' == ch || 'e' == ch || 'i' == ch || 'o' == ch || 'u' == ch) ? true : false;
    }
}
