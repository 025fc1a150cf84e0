/*
 * Converts dictionary lookup text that carries word-type markers written between '#' signs (such
 * as #n#, #pt# or #AmE#) into an HTML fragment. Each recognised marker becomes a grey-highlighted
 * label whose text is read from the app's string resources. The single static method scans the
 * input once from left to right, copying plain text as it is and swapping each marker in place as
 * it is found. The labels are resolved through the given Context, so their wording follows the
 * active resource configuration. Unrecognised text between two '#' signs is copied through
 * unchanged.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;

/**
 * Holds no state: the method is static, and each call depends only on its arguments and the
 * Context's string resources.
 */
public class GlobalVocHelper {
    //把查詢單詞後的字串，從專己識別字串轉換成正常的文字字串
    public static String replaceWordTypeWithFormatText(Context ctx,String content){
        // Null and empty input both return null rather than an empty string, so callers must
        // handle null. A non-empty string with no '#' skips the loop and comes back as an equal
        // copy.
        if(null==content || 0 == content.length()){
            return null;
        }

        // Output is built here. The Context is used only when a recognised marker is met, so plain
        // text never touches resources.
        StringBuilder strBuild = new StringBuilder("");
        // Index of the first input character not yet copied or consumed. Everything before it has
        // already been written to strBuild or replaced by a label.
        int currentStrPos = 0;
        // Each pass jumps to the next '#' at or after currentStrPos. Every branch below sets
        // currentStrPos past posOfHex, which keeps the search moving forward and ends the loop
        // once no '#' remains.
        for (int posOfHex = content.indexOf("#", currentStrPos); posOfHex >= 0;posOfHex = content.indexOf("#", currentStrPos)) {
            // Copies the plain text between the end of the previous marker and this '#'. When two
            // markers sit back to back this range is empty and nothing is appended.
            if(posOfHex>currentStrPos){
                strBuild.append(content.subSequence(currentStrPos,posOfHex));
            }

            // Each test matches the whole marker, including its closing '#', and no marker
            // contains an inner '#'. So no marker can be a prefix of another: #C#, #cap#, #comb#,
            // #conj# and #conjugation# cannot be confused, and the order of the tests does not
            // change the result.
            if(content.startsWith("#n#",posOfHex)){
                // Moving the cursor past the marker's full length keeps the marker text itself out
                // of the output.
                currentStrPos = posOfHex+"#n#".length();
                // The span gives the label a grey background, and the trailing space separates it
                // from the following text. The same template and colour are repeated in every
                // branch, so changing the look means editing each one.
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                // The label text comes from the resource for the current configuration; the
                // trailing comment shows one such value.
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_noun));//"名詞"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#v#",posOfHex)){
                // Worked example: for "go#v#now" the first '#' is at 2, so "go" is copied and this
                // branch sets currentStrPos to 2+3=5 before appending the verb label. The next
                // search from 5 finds no '#', so the loop ends and the tail "now" is appended
                // after it.
                currentStrPos = posOfHex+"#v#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_verb));//"動詞"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#pt#",posOfHex)){
                currentStrPos = posOfHex+"#pt#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_verb_pt));//"動詞-過去式"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#pp#",posOfHex)){
                currentStrPos = posOfHex+"#pp#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_verb_pp));//"動詞-過去分詞"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#Ving#",posOfHex)){
                currentStrPos = posOfHex+"#Ving#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_verbing));//"V-ing"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#3rdPersonV#",posOfHex)){
                // This marker mixes letters, a digit and mixed case, and is recognised only when
                // written exactly like this.
                currentStrPos = posOfHex+"#3rdPersonV#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_verb_3rdpersion));//動詞-第三人稱單數
                strBuild.append(ctx_text);
            }else if(content.startsWith("#adj#",posOfHex)){
                currentStrPos = posOfHex+"#adj#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_adj));//"形容詞"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#adv#",posOfHex)){
                currentStrPos = posOfHex+"#adv#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_adv));//"副詞"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#pron#",posOfHex)){
                currentStrPos = posOfHex+"#pron#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_pron));//"代名詞"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#prep#",posOfHex)){
                currentStrPos = posOfHex+"#prep#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_prep));//"介系詞"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#conj#",posOfHex)){
                currentStrPos = posOfHex+"#conj#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_conj));//"連接詞"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#interj#",posOfHex)){
                currentStrPos = posOfHex+"#interj#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_interj));//"感嘆詞"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#C#",posOfHex)){
                // Matching is case-sensitive, so the single capital-letter markers (#C#, #U#, #I#,
                // #T#, #P#, #S#, #A#, #F#) never match lower-case text such as #cap# or #formal#.
                currentStrPos = posOfHex+"#C#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_countable));//"可數"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#U#",posOfHex)){
                currentStrPos = posOfHex+"#U#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_uncountable));//"不可數"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#I#",posOfHex)){
                currentStrPos = posOfHex+"#I#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_intransitive));//"不及物"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#T#",posOfHex)){
                currentStrPos = posOfHex+"#T#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_transitive));//"及物"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#P#",posOfHex)){
                currentStrPos = posOfHex+"#P#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_plural));//"複數"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#S#",posOfHex)){
                currentStrPos = posOfHex+"#S#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_singular));//"單數"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#A#",posOfHex)){
                currentStrPos = posOfHex+"#A#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_attribute));//"屬性"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#F#",posOfHex)){
                currentStrPos = posOfHex+"#F#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_predicate));//"敘述用語"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#abbrev#",posOfHex)){
                currentStrPos = posOfHex+"#abbrev#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_abbreviate));//"縮寫"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#AmE#",posOfHex)){
                currentStrPos = posOfHex+"#AmE#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_america_english));//"美式英語"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#BrE#",posOfHex)){
                currentStrPos = posOfHex+"#BrE#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_british_english));//"英式英語"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#bibl#",posOfHex)){
                currentStrPos = posOfHex+"#bibl#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_bible));//"聖經"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#cap#",posOfHex)){
                currentStrPos = posOfHex+"#cap#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_cap));//"大寫"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#comb#",posOfHex)){
                currentStrPos = posOfHex+"#comb#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_combo));//"構詞要素"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#comparative#",posOfHex)){
                currentStrPos = posOfHex+"#comparative#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_comparative));//"比較級"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#formal#",posOfHex)){
                currentStrPos = posOfHex+"#formal#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_formal));//"正式"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#informal#",posOfHex)){
                currentStrPos = posOfHex+"#informal#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_informal));//"非正式"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#num#",posOfHex)){
                currentStrPos = posOfHex+"#num#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_number));//"數目"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#determiner#",posOfHex)){
                currentStrPos = posOfHex+"#determiner#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_determiner));//"限定詞"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#art#",posOfHex)){
                currentStrPos = posOfHex+"#art#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_article));//"冠詞"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#aux#",posOfHex)){
                currentStrPos = posOfHex+"#aux#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_aux_verb));//"輔助動詞"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#VR#",posOfHex)){
                currentStrPos = posOfHex+"#VR#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_org_verb));//"原形動詞"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#superlative#",posOfHex)){
                currentStrPos = posOfHex+"#superlative#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_superlative));//"最高級"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#conjugation#",posOfHex)){
                // This shares its first letters with #conj#, but the earlier #conj# test fails on
                // this input because it needs a '#' right after "conj".
                currentStrPos = posOfHex+"#conjugation#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_conjugation));//"字尾變化"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#phr#",posOfHex)){
                currentStrPos = posOfHex+"#phr#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_phrase));//"片語"
                strBuild.append(ctx_text);
            }else if(content.startsWith("#slang#",posOfHex)){
                currentStrPos = posOfHex+"#slang#".length();
                String format = "<span style=\"background-color:#%s;\">%s</span> ";
                String ctx_text = String.format(format,"e0e0e0",ctx.getString(R.string.wordtype_slang));//"俚語"
                strBuild.append(ctx_text);
            }else { // 未知的標記：原樣保留到下一個 #
                // The cursor first steps over the opening '#' so the search for a closing '#'
                // starts after it.
                currentStrPos = posOfHex+"#".length();
                int nextPos = content.indexOf("#",currentStrPos);
                // When a closing '#' exists, nextPos is at least posOfHex+1 and so greater than 0,
                // so this test only excludes the not-found result of -1. Example: "a#x#b" copies
                // "a", then "#x#" with currentStrPos set to 4, and finally the tail "b", returning
                // "a#x#b".
                if(nextPos >0){
                    strBuild.append(content.subSequence(posOfHex,nextPos+"#".length()));
                    currentStrPos = nextPos + "#".length();
                }
            }
        }
        // Appends whatever follows the last consumed position: the text after the final marker, or
        // the whole input when it contained no '#'.
        if(currentStrPos<content.length()){
            strBuild.append(content.substring(currentStrPos));
        }
        return strBuild.toString();
    }
}
