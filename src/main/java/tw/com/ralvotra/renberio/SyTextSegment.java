/*
 * Records a piece of one sentence by the sentence's index and the piece's start and end positions
 * within it.
 */
package tw.com.ralvotra.renberio;

/**
 * <h1>局部語句</h1>
 * 
 */
public class SyTextSegment {
		//局部語句在語句中的起始位置
		public int startIndex;
		//局部語句在語句中的結束位置
		public int endIndex;
		//局部語句所屬的語句序數
		public int sentenceIndex;
		
		/**
		 * Arguments come in the order sentence index, start, end.
		 */
		public SyTextSegment(int sentenceIndex, int startIndex, int endIndex)
		{
			this.startIndex=startIndex;
			this.endIndex=endIndex;
			this.sentenceIndex=sentenceIndex;
		}
}
