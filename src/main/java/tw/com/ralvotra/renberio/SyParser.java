/*
 * Turns the content text into a SyContent: a RenberioToken splits the text into chunks tagged with
 * numeric ids, and getContent dispatches each chunk by its id. A SySentence is built up across
 * consecutive tokens. Each start-time token closes the current sentence, giving it that time as
 * its end, and opens a new one; the last sentence is closed with the end-of-sentences time.
 * Chapter tokens record where the next sentence falls, and time strings are converted to
 * milliseconds.
 */
package tw.com.ralvotra.renberio;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;

/**
 * <h1>Renberio content parser class</h1>
 *
 */
public class SyParser {
	private static final boolean DEBUG=false;
	private static final String TAG="SyParser";
	/**
	 * Orders strings by length, shortest first; lengths are never negative, so the subtraction
	 * cannot overflow. For example "abc", "a", "ab" sort to "a", "ab", "abc".
	 */
	private Comparator<String> comparator=new Comparator<String>()
		{
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.length()-rhs.length();
			}
		};
	
	
	/**
	 * Orders vocabulary entries by mVoc in reverse natural order, so "banana" comes before
	 * "apple".
	 */
	private Comparator<SyVocInfo> comparatorVoc=new Comparator<SyVocInfo>()
			{
					@Override
					public int compare(SyVocInfo lhs, SyVocInfo rhs) {
						return rhs.mVoc.compareTo(lhs.mVoc);
					}
			};
	
	/**
	 * parses the whole content text
	 */
	public final SyContent getContent(String data) throws RenberioException {
		// Empty text is rejected before any tokenising.
		if(0>=data.length())throw new RenberioException();
		
		RenberioToken token=new RenberioToken(data);
		SyContent content=new SyContent();
		
		getContent(token, content);
		return content;
	}
	
	/**
	 * sentence stays null until the first start-time token (id 0). Ids that write into a sentence
	 * rely on such a token having come before them, while chapter, end-of-sentences and postscript
	 * tokens work on content alone.
	 */
	void getContent(RenberioToken token, SyContent content) throws RenberioException{
		SySentence sentence=null;
		String chunk;
		int id;
		
		while(token.next())
		{
			chunk=token.getData();
			id=token.getID();
			
			switch(id)
			{
			case 3:			//chapter
				chpProc(chunk, content);
				break;
			case 13:		//end of sentences time
				// mEosTime later becomes the end time of the final sentence.
				content.mEosTime=getTime(chunk);
				break;
			case 0:			//sentence start time
				sentence=timeProc(chunk, sentence, content);					
				break;
			case 7:			//vocabulary
				vocProc(chunk, sentence);
				break;
			case 11:		//vocabulary 2
				vo2Proc(chunk, sentence);
				break;
			case 1:
			case 2:
			case 8:
			case 9:
			case 10:
				sentence.setData(id, chunk);
				break;
			case 6:			//tag prefix is dropped
				sentence.setData(id, chunk.substring(4));
				break;
			case 4:			//mark
				mrkProc(chunk, sentence);
				break;
			case 12:		//postscript
				postscriptProc(chunk, content);
				break;
			case 5:			//highlight list
				{
					// Split on commas and sorted by length, shortest first; an empty chunk gives
					// an empty list.
					String[] hlt=TextUtils.split(chunk,"[,]");
					
					Arrays.sort(hlt,comparator);
					sentence.mHlt=hlt;
				}
				break;
			default:
				Log.e(TAG,"**Unknow token:"+chunk);
				break;
			}
		}
		
		if(null!=sentence)
		{
			// The last sentence has no following start-time token to close it, so it is added here
			// only if it still lacks an end time and has data set for id 1; otherwise it is
			// dropped.
			if(null==sentence.mEndTime && true==sentence.isDataValid(1))
			{
				sortVoc(sentence);
				sentence.mEndTime=content.mEosTime;
				content.addSentence(sentence);
			}
		}
	}
	
	/**
	 * Rebuilds mVocInfo in comparatorVoc order, descending by word, by copying it to an array,
	 * sorting, and refilling the list; mVo2Info keeps its input order. Called just before a
	 * sentence is added to content.
	 */
	private void sortVoc(SySentence sentence)
	{
		int size=sentence.mVocInfo.size();
		
		if(size>0)
		{
			SyVocInfo vocs[]=new SyVocInfo[size];
			
			sentence.mVocInfo.toArray(vocs);
			Arrays.sort(vocs,comparatorVoc);
			sentence.mVocInfo.clear();
			for(int i=0;i<size;++i)
			{
				sentence.mVocInfo.add(vocs[i]);
			}
		}
	}
	
	private void vocProc(String data, SySentence sentence) throws RenberioException
	{
		SyVocInfo vocInfo=voxParser(data);
		
		sentence.mVocInfo.add(vocInfo);
	}
	
	private void vo2Proc(String data, SySentence sentence) throws RenberioException
	{
		SyVocInfo vocInfo=voxParser(data);
		
		sentence.mVo2Info.add(vocInfo);
	}
	
	/**
	 * Parses one vocabulary chunk: an optional 18-character begin/end time prefix, the word up to
	 * the first '[', a bracketed part, and trailing text stored as mOthers. The bracketed part is
	 * split on '#': one piece is the phonetic; three or more give highlight info in piece 1 and
	 * the phonetic in piece 2; exactly two set neither. Example: "run[#ab,a#ran] verb" gives mVoc
	 * "run", mOthers "verb", mPhonetic "ran" and mHlt ["a","ab"].
	 */
	private SyVocInfo voxParser(String data) throws RenberioException
	{
		SyVocInfo vocInfo=new SyVocInfo();
		
		data=getVocTime(data, vocInfo);
		
		int index=data.indexOf('[');
		
		if(-1==index)throw new RenberioException("voc miss [ tag");
		vocInfo.mVoc=data.substring(0, index).trim();
		
		data=data.substring(index+1);
		int offset=-1;
		int size=data.length();
		// Bracket depth inside the bracketed part, so nested pairs such as "a[b]c" stay inside it;
		// the closing ']' is the first one reached at depth zero.
		int check=0;
		char[] chars=new char[size];
		
		data.getChars(0, size, chars, 0);
		
		for(int i=0;i<size;++i)
		{			
			if(chars[i]==']')
			{
				if(0==check)
				{
					offset=i;
					break;
				}
				--check;
			}
			else if(chars[i]=='[')
			{
				++check;
			}
		}
		
		if(-1==offset)throw new RenberioException("voc miss ] tag");
		
		vocInfo.mOthers=data.substring(offset+1).trim();
		
		// TextUtils.split keeps a leading empty piece, so "#ab,a#ran" becomes ["", "ab,a", "ran"],
		// which is why a leading '#' yields three pieces.
		String[] phonetic=TextUtils.split(data.substring(0, offset), "[#]");
		if(1==phonetic.length)				//without the highlight info part
		{
			vocInfo.mPhonetic=phonetic[0].trim();
		}
		else if(phonetic.length>2)			//with the highlight info part
		{
			vocInfo.mPhonetic=phonetic[2].trim();
			
			data=phonetic[1];
			size=data.length();
			
			if(size>0)
			{
				// A highlight part starting with '<' carries a 9-character middle time such as
				// "<01:02.3>" ahead of the comma list.
				if(data.charAt(0)=='<')					//with middle time info
				{
					vocInfo.mMiddleTime=getVocTime(data.substring(0, 9));
					data=data.substring(9);
				}
				
				phonetic=TextUtils.split(data, "[,]");
				
				if(phonetic.length>0)
				{
					Arrays.sort(phonetic,comparator);
					vocInfo.mHlt=phonetic;
				}
			}
		}
		
		return vocInfo;
	}
	
	/**
	 * Converts a 9-character "<mm:ss.t>" time to milliseconds. Splitting on the delimiters leaves
	 * an empty piece before '<', so pieces 1 to 3 are minutes, seconds and tenths: "<01:02.3>"
	 * gives (1*600+2*10+3)*100 = 62300.
	 */
	private final SyTime< Integer> getVocTime(String data) throws RenberioException {
		String[] temp=TextUtils.split(data, "[<:.>]");
		
		if(4>temp.length)throw new RenberioException();
		
		int time=(Integer.parseInt(temp[1])*600+Integer.parseInt(temp[2])*10+Integer.parseInt(temp[3]))*100;			//milisecond, 1/1000s
		
		return new SyTime<Integer>(time);
	}
	
	private String getVocTime(String data, SyVocInfo vocInfo) throws RenberioException {
		// A leading '<' means the chunk starts with two 9-character times, begin then end, which
		// are stripped before the word is read; otherwise data comes back unchanged.
		if(data.charAt(0)=='<')						//with time info			
		{
			String time=data.substring(0,18);
			
			vocInfo.mBeginTime=getVocTime(time.substring(0, 9));
			vocInfo.mEndTime=getVocTime(time.substring(9));
			data=data.substring(18);				//remove out time
		}
		
		return data;
	}
	
	/**
	 * Stores the text after a four-character prefix under id 4, or "0" when nothing follows the
	 * prefix.
	 */
	private final void mrkProc(String data, SySentence sentence) {
		String mark=data.substring(4);
		
		if(mark.length()>0)
		{
			sentence.setData(4, mark);
		}
		else
		{
			sentence.setData(4, "0");
		}
	}
	
	/**
	 * Splits the chunk into paragraphs with PostscriptToken. Each paragraph's id and data start
	 * are taken before advancing, and its text ends at the getDataEnd() reported after advancing,
	 * or at the end of the chunk for the last one. A repeated id replaces the earlier text.
	 */
	private final void postscriptProc(String data, SyContent content) throws RenberioException {
		PostscriptToken token=new PostscriptToken(data);
		boolean isOk=token.next();
		
		while(isOk)
		{
			int ID=token.getPar();
			int begin=token.getDataBegin();
			String datas;
			
			isOk=token.next();
			
			if(isOk)
			{
				datas=data.substring(begin, token.getDataEnd());
			}
			else
			{
				datas=data.substring(begin);
			}
			
			content.mPostscript.setData(ID, datas);
		}
	}
	
	/**
	 * Reads a "prefix=mm:ss" or "prefix=mm:ss.t" time as milliseconds; piece 0, before '=', is
	 * ignored and the tenths piece is optional. "x=01:02" gives 62000 and "x=01:02.3" gives 62300.
	 */
	private final SyTime< Integer> getTime(String data) throws RenberioException {
		String[] temp=TextUtils.split(data, "[=:.]");
		int size=temp.length;
		
		if(0>=size)throw new RenberioException();
		
		int time=(Integer.parseInt(temp[1])*600+Integer.parseInt(temp[2])*10);
		
		if(4<=size)time+=Integer.parseInt(temp[3]);			//last 01 seconds bit
		time*=100;			//milisecond, 1/1000s
		
		return new SyTime<Integer>(time);
	}
	
	/**
	 * The new start time becomes the previous sentence's end time, so consecutive sentences meet
	 * with no gap. The new sentence belongs to the latest chapter, or to index 0 when no chapter
	 * has been read yet.
	 */
	private SySentence timeProc(String data, SySentence sentence, SyContent content) throws RenberioException {
		SyTime< Integer> time=getTime(data);
		
		if(null != sentence)		//save the last sentence
		{
			sentence.mEndTime=time;
			sortVoc(sentence);
			content.addSentence(sentence);
		}
		sentence=new SySentence();
		sentence.mBeginTime=time;
		
		int size=content.mChapter.size();
		
		sentence.mChapterIndex=(size>0)?(size-1):size;
		
		return sentence;
	}
	
	/**
	 * Reads the chapter number between the four-character prefix and the first comma; with no
	 * comma the number is 0, and non-digit text makes Integer.valueOf throw NumberFormatException.
	 * A chunk reading "12,Intro" after its prefix gives 12.
	 */
	final int getChpNo(String data) {
		int chapNo=0;
		int offset=4;
		int index=data.indexOf(",", offset);
		
		if(-1 != index)
		{
			chapNo=Integer.valueOf(data.substring(offset, index));
		}
		
		return chapNo;
	}
	
	/**
	 * Returns everything after the first comma past the prefix, or an empty name when there is no
	 * comma; the same chunk gives "Intro".
	 */
	final String getChpName(String data)
	{
		String chpName="";
		int index=data.indexOf(",", 4);
		
		if(-1 != index)
		{
			chpName=data.substring(index+1);
		}
		
		return chpName;
	}
	
	/**
	 * Chapters must be read before their sentences: mSentenceIndex is set one past
	 * getTotalSentence() at the time of the chapter token, and timeProc assigns new sentences to
	 * the last chapter in the list.
	 */
	void chpProc(String data, SyContent content)
	{
		SyChapter chp=new SyChapter();
		
		chp.mNo=getChpNo(data);
		chp.mName=getChpName(data);
		chp.mSentenceIndex=content.getTotalSentence()+1;			//next sentence will be added into mChapter
		
		content.mChapter.add(chp);
	}
	
}
