/*
 * Shows one vocabulary list for the whole book in a WebView and plays each word's clip from a
 * single MP3 file. onCreate reads the "voc_mode" extra and builds HTML from
 * RenberioHelper.mSentenceArr, using formatSCVoc for the mVocInfo lists or formatSCVo2 for the
 * mVo2Info lists, and then starts preparing the MediaPlayer. Each play link in the page carries a
 * start and an end time. The WebViewClient parses these times and calls playDuration, which seeks,
 * starts playback and arms a CountDownTimer to pause at the end. mPrepared is set by the prepare
 * listener, cleared by the completion listener and checked by the link handler, so taps before the
 * player is ready play nothing. exit releases the player and finishes with RESULT_OK.
 */
package tw.com.ralvotra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;

import tw.com.ralvotra.renberio.RenberioHelper;
import tw.com.ralvotra.renberio.SySentence;
import tw.com.ralvotra.renberio.SyVocInfo;
import tw.com.ralvotra.utility.R;
import tw.com.ralvotra.utility.Util;

public class WordBankActivity extends Activity implements Html.ImageGetter {
	private static final boolean DEBUG = false;
	private static final String TAG = WordBankActivity.class.getSimpleName();
	/**
	 * CSS placed in the head of every generated page: the body font and colour, the colour of the
	 * .VOC headword span, and dd entries with no left margin.
	 */
	private static final String HTML_FORMAT = "<style type='text/css'> body{ font:22px/150% Arial, sans-serif; color:423d27;}.VOC {color:#007579;} dd {color:#46586c; margin-left:0;} </style>";
    MediaPlayer mMediaPlayer = null;
    /**
     * Set only in onPrepared and cleared in onCompletion; the link handler consumes taps without
     * playing while it is false.
     */
    boolean mPrepared = false;
    int mOldPlayPos = 0;
    int mPlayEndTime = -1;
    /**
     * Index where onVocPlay starts its next search; it wraps back to 0 once it reaches the list
     * size.
     */
    int mVocPos = 0;
    ArrayList<SyVocInfo> mVocInfo;
    Button mVocPlay;
    
    private String formatSCVoc(){
    	   StringBuilder data = new StringBuilder();
    	   boolean hasVoc = false;
    	   data.append(String.format("<html><head>%s</head><body>", HTML_FORMAT));
    	   for(int ii=0; ii<RenberioHelper.mSentenceArr.length; ++ii){
    		   SySentence sySentenceTmp = RenberioHelper.mSentenceArr[ii];
    		   if(sySentenceTmp.mVocInfo != null && sySentenceTmp.mVocInfo.size() > 0){
    			   hasVoc = true;
    			   data.append("<dl>");
    			   for(SyVocInfo voc : sySentenceTmp.mVocInfo){
    				   String[] others = voc.mOthers.split("\n");
    				   data.append(String.format("<dt><img src='cue10.png'/><span class='VOC'>%s</span>%s</dt>", 
								 voc.mVoc, others[0]));
							if(voc.mBeginTime!= null && voc.mBeginTime.getValue() > 0 && voc.mMiddleTime != null && voc.mMiddleTime.getValue() > 0){
								data.append(String.format("<a href='voc://renberio/?%d#%d'><img src='button34.png'/> </a>", 
										voc.mBeginTime.getValue(), voc.mMiddleTime.getValue()));
							}else if(voc.mBeginTime!= null && voc.mBeginTime.getValue() > 0 && voc.mEndTime != null && voc.mEndTime.getValue() > 0){
								data.append(String.format("<a href='voc://renberio/?%d#%d'><img src='button34.png'/> </a>", 
										voc.mBeginTime.getValue(), voc.mEndTime.getValue()));
							}
    					   
    					   if(others.length > 1){
    						   data.append(String.format("<dd>%s</dd>", others[1]));
    						   if(voc.mMiddleTime != null && voc.mMiddleTime.getValue() > 0 && voc.mEndTime != null && voc.mEndTime.getValue() > 0){
   								data.append(String.format("<a href='voc://renberio/?%d#%d'><img src='button34.png'/> </a>", 
   										voc.mMiddleTime.getValue(), voc.mEndTime.getValue()));
    						   }
    					   }
    				   
    			   }
    			   data.append("</dl>");
    		   }
    	   }//for
    	   // The font-tag and line-break rewrites run on the page body before the closing tags are
    	   // appended.
    	   Util.replaceFontTag(data);
     	   Util.replaceCRLF(data.toString(), data);
    	   data.append("</body></html>");
    	   // When no sentence had any entry, the built page is discarded and a fixed plain-text
    	   // message is returned instead.
    	   if(!hasVoc){
    		  data = new StringBuilder();
   		      data.append("\u7121\u8cc7\u6599");
    	   }
           return data.toString();
    }
    
    
    /**
     * Same layout and link rules as formatSCVoc, but reads each sentence's mVo2Info list.
     */
    private String formatSCVo2(){
 	   StringBuilder data = new StringBuilder();
 	   boolean hasVoc = false;
 	   data.append(String.format("<html><head>%s</head><body>", HTML_FORMAT));
 	   for(int ii=0; ii<RenberioHelper.mSentenceArr.length; ++ii){
 		   SySentence sySentenceTmp = RenberioHelper.mSentenceArr[ii];
 		   if(sySentenceTmp.mVo2Info != null && sySentenceTmp.mVo2Info.size() > 0){
 			   hasVoc = true;
 			   data.append("<dl>");
 			   for(SyVocInfo voc : sySentenceTmp.mVo2Info){
 				   String[] others = voc.mOthers.split("\n");
 				   data.append(String.format("<dt><img src='cue10.png'/><span class='VOC'>%s</span>%s</dt>", 
							 voc.mVoc, others[0]));
						if(voc.mBeginTime!= null && voc.mBeginTime.getValue() > 0 && voc.mMiddleTime != null && voc.mMiddleTime.getValue() > 0){
							data.append(String.format("<a href='voc://renberio/?%d#%d'><img src='button34.png'/> </a>", 
									voc.mBeginTime.getValue(), voc.mMiddleTime.getValue()));
						}else if(voc.mBeginTime!= null && voc.mBeginTime.getValue() > 0 && voc.mEndTime != null && voc.mEndTime.getValue() > 0){
							data.append(String.format("<a href='voc://renberio/?%d#%d'><img src='button34.png'/> </a>", 
									voc.mBeginTime.getValue(), voc.mEndTime.getValue()));
						}
 					   
 					   if(others.length > 1){
 						   data.append(String.format("<dd>%s</dd>", others[1]));
 						   if(voc.mMiddleTime != null && voc.mMiddleTime.getValue() > 0 && voc.mEndTime != null && voc.mEndTime.getValue() > 0){
								data.append(String.format("<a href='voc://renberio/?%d#%d'><img src='button34.png'/> </a>", 
										voc.mMiddleTime.getValue(), voc.mEndTime.getValue()));
 						   }
 					   }
 				   
 			   }
 			   data.append("</dl>");
 		   }
 	   }//for
 	   Util.replaceFontTag(data);
  	   Util.replaceCRLF(data.toString(), data);
 	   data.append("</body></html>");
 	   if(!hasVoc){
 		  data = new StringBuilder();
		      data.append("\u7121\u8cc7\u6599");
 	   }
        return data.toString();
 }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.wordbank);
		
		MeReaderActivity.mSettingPref.getFontSize();
		
		Bundle bundle 		= this.getIntent().getExtras();
		
		int iTmp			= bundle.getInt("cur_index");
		boolean		isJpBook 	= RenberioHelper.mIsJpBook;
		
		int vocMode			= bundle.getInt("voc_mode");
		
		SySentence 	sySentence 	= RenberioHelper.mSentenceArr[iTmp];
		WebView	    wv			= (WebView) this.findViewById(R.id.spell_area);
		
		LinearLayout Lin = (LinearLayout)findViewById(R.id.title_img);
		String data = null;
  		
		// voc_mode 0 shows the mVocInfo lists, and any other value shows the mVo2Info lists. The
		// title image depends on whether the package name contains "lt_retail" or "ad_retail";
		// otherwise the _sc variant is used.
		if(vocMode == 0){
			//基本詞彙
			data = formatSCVoc();
			
			if( getPackageName().contains("lt_retail")){
				Lin.setBackgroundResource(R.drawable.ian_bar11_lt);
			}else if( getPackageName().contains("ad_retail")){
				Lin.setBackgroundResource(R.drawable.ian_bar11_ad);	
			}else{
				Lin.setBackgroundResource(R.drawable.ian_bar11_sc);
			}
		}else{
			//補充詞彙
			data = formatSCVo2();
	          
			if( getPackageName().contains("lt_retail")){
				Lin.setBackgroundResource(R.drawable.ian_bar12_lt);
			}else if( getPackageName().contains("ad_retail")){
				Lin.setBackgroundResource(R.drawable.ian_bar12_ad);
			}else{
				Lin.setBackgroundResource(R.drawable.ian_bar12_sc);
			}
		}
		// The asset base URL lets the relative image sources cue10.png and button34.png in the
		// generated HTML resolve to files in the app's assets folder.
		wv.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", "");
		// Colour 0 is fully transparent, so the layout behind the WebView shows through.
		wv.setBackgroundColor(0);
	    initAudioPlayer();
	    wv.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// voc://renberio/?<begin>#<end> plays the given audio range
				Uri uri = Uri.parse(url);
				// Any link whose host is not "renberio" returns false, so the WebView loads it
				// itself. A renberio link whose query or fragment is not an integer throws
				// NumberFormatException here.
				if(true == uri.getHost().equals("renberio")){
					// The query and fragment hold the start and end positions, which go straight
					// to MediaPlayer.seekTo and so are in milliseconds.
					int beginTime 	= Integer.parseInt(uri.getQuery());
					int endTime		= Integer.parseInt(uri.getFragment());
					if(!mPrepared){
						return true;
					}
					// Pausing first stops any clip still playing before the seek to the new start.
					mMediaPlayer.pause();
					playDuration(beginTime, endTime);
					return true;
				}
				return false;
			}
    	});
	    
	    ImageButton imabtnBack = (ImageButton)this.findViewById(R.id.ext_ImageButton_Back);
	    
	    // The on-screen back button takes the same exit path as the hardware back key.
	    imabtnBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
				exit();
            }
        });
	}

	/**
	 * Searches from mVocPos for the next entry whose isValidTime is true and moves mVocPos just
	 * past it. For example, with 3 entries and mVocPos 3, the search restarts at 0. The found
	 * entry is played from mBeginTime to mEndTime.
	 */
	protected void onVocPlay() {
		int 		totalVoc = this.mVocInfo.size();
		if(this.mVocPos >= totalVoc){
			this.mVocPos = 0;
		}
		SyVocInfo vocInfo = null;
		for(int i = this.mVocPos; i < totalVoc; ++i){
			
			vocInfo		= this.mVocInfo.get(i);
			if(vocInfo.isValidTime() == true){
				this.mVocPos = i+1;
				break;
			}
		}
		
		if(vocInfo != null){
			mMediaPlayer.pause();
			playDuration(vocInfo.mBeginTime.getValue(), vocInfo.mEndTime.getValue());
		}
	}
	CountDownTimer timer = null;
	/**
	 * Seeks to beginTime, plays, and arms a one-shot timer for the length of the range. For
	 * example, 1200 to 2500 pauses after 1300 ms. onTick is empty, so the 1000 ms tick interval
	 * has no effect.
	 */
	private void playDuration(int beginTime, int endTime){
    	mMediaPlayer.seekTo(beginTime);
    	mMediaPlayer.start();
    	// Cancelling the previous timer keeps an earlier clip's timer from pausing this clip
    	// part-way through.
    	if(timer != null){
    		timer.cancel();
    	}
    	// pause playback once the range has been played
    	timer = new CountDownTimer(endTime-beginTime, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}
			
			@Override
			public void onFinish() {
				// exit releases the player and sets it to null without cancelling this timer, so
				// this check keeps a late onFinish from using a released player.
				if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
					mMediaPlayer.pause();
				}
			}
		}.start();
    }
	/**
	 * Creates the player on the music stream and prepares it asynchronously from
	 * AnReader.mp3FullFilename. The prepared and completion listeners are attached afterwards. The
	 * method returns true in every case.
	 */
	private boolean initAudioPlayer() {
    	this.mMediaPlayer = new MediaPlayer();
    	this.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	try {
    		mMediaPlayer.setDataSource(AnReader.mp3FullFilename);
    		// Preparation is asynchronous, so the player is usable only after onPrepared; a link
    		// tapped before then is ignored.
    		mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
	        // A failure here is only logged; prepareAsync is then never reached, mPrepared stays
	        // false, and the link handler ignores every tap.
	        e.printStackTrace();
        } catch (SecurityException e) {
	        e.printStackTrace();
        } catch (IllegalStateException e) {
	        e.printStackTrace();
        } catch (IOException e) {
	        e.printStackTrace();
        }
    	
    	// Starting and then pausing at once leaves the player paused and ready for seekTo and
    	// start, and only then are play links allowed through.
    	mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			public void onPrepared(MediaPlayer mp) {
				mMediaPlayer.start();
				mMediaPlayer.pause();
				mPrepared = true;
            }
    		
    	});
    	
    	// Once the file plays to its end, the player is stopped, and it must be prepared again
    	// before the next start. mPrepared stays false until that new preparation completes and
    	// onPrepared sets it again.
    	mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    		
    		public void onCompletion(MediaPlayer mp) {
    			mMediaPlayer.stop();
    			mPrepared = false;
    			mMediaPlayer.prepareAsync();
    		}
    	});
    	
        return true;
	}
	/**
	 * Returns true as soon as one entry has a valid time; an empty list gives false.
	 */
	private boolean canPlay(ArrayList<SyVocInfo> mVocInfo2) {
		boolean canPlay = false;
		for(SyVocInfo vocInfo : mVocInfo2){
			if(vocInfo.isValidTime() == true){
				canPlay = true;
				break;
			}
		}
	    return canPlay;
    }
	
    /**
     * Builds one line per entry from the headword and mOthers. When hasTime is false, a non-empty
     * phonetic is added in brackets. When hasTime is true, the phonetic is stripped from a copy of
     * mOthers. The result is converted with this activity as the image getter.
     */
    private CharSequence formatVoc(ArrayList<SyVocInfo> mVocInfo, boolean hasTime ) {
    	
    	StringBuilder data = new StringBuilder();
    	for(SyVocInfo vocInfo: mVocInfo){
	    	data.append(vocInfo.mVoc);
    		data.append(" ");
    		if(hasTime == false && vocInfo.mPhonetic != null && vocInfo.mPhonetic.length() > 0 ){
	    		data.append("[");
	    		data.append(vocInfo.mPhonetic);
	    		data.append("] ");
    		}
    		if(true == hasTime){
    			StringBuilder others = new StringBuilder(vocInfo.mOthers);
    			Util.removePhonetic(others);
    			data.append(others);
    		}else{
    			data.append(vocInfo.mOthers);
    		}
	    	data.append("<br>");
    		
    	}
    	Util.replaceFontTag(data);
    	Util.replaceCRLF(data.toString(), data);
    	return Html.fromHtml( data.toString(), this, null);
    }
    
    /**
     * Appends a line break, applies the same tag and line-break rewrites plus phonetic removal,
     * and converts the HTML to styled text.
     */
    private CharSequence formatData(String data) {
    	StringBuilder myData = new StringBuilder(data);
    	myData.append("<br>");
    	Util.replaceFontTag(myData);
    	Util.replaceCRLF(myData.toString(), myData);
        Util.removePhonetic(myData);
        return Html.fromHtml(myData.toString());
    }

    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// The back key is consumed so that leaving always goes through exit, which releases the
		// player and sets the result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	};

    /**
     * Stops the player if it is playing, releases it and sets the field to null. It then returns
     * RESULT_OK with an empty extras bundle and finishes the activity.
     */
    private void exit() {
    	if(mMediaPlayer != null){
	    	if(this.mMediaPlayer.isPlaying()){
	    		this.mMediaPlayer.stop();
	    	}
	    	this.mMediaPlayer.release();
	    	this.mMediaPlayer = null;
    	}
    	Bundle extras = new Bundle();
    	Intent mIntent = new Intent();
    	 mIntent.putExtras(extras); 
		setResult(RESULT_OK, mIntent); 
		finish();
	}
 
	/**
	 * Returns null for every image source requested by Html.fromHtml.
	 */
	public Drawable getDrawable(String arg0) {
	    return null;
    }
}
