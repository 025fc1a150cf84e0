/*
 * Shows a full-screen dialog in which the learner reads a sentence aloud and the platform
 * SpeechRecognizer scores the reading. The host passes the sentence and phrase mode through
 * setters before the view is built. It receives button events through the listener interface,
 * which also returns the neighbouring sentences. Pressing the microphone checks RECORD_AUDIO, and
 * then startSpeechRecognizer disables the other buttons and creates a fresh recognizer with this
 * fragment as its RecognitionListener. The callbacks animate the recording icon and restore the
 * buttons on end or error, and onResults colours the sentence word by word. The one mRecognizer is
 * destroyed before each new one and again in onDestroyView.
 */
package tw.com.renberio.scmagazine;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;

//------------------------------------------------------------------------------------------------
// 朗讀句子的語音辨識對話框。
public class ReadingSpeechRecognitionDialog extends DialogFragment implements RecognitionListener
{
    //----- 按鈕功能的監聽介面 -----
    public interface ReadingSpeechRecognitionActionListener
    {
        /**
         * Called only when RECORD_AUDIO is already granted, just before startSpeechRecognizer
         * runs.
         */
        void onSpeechRecognitionStarted();              // 開始語音辨識。
        /**
         * Called from the back button after dismiss(); the dialog is made non-cancelable, so the
         * system back key does not trigger this path.
         */
        void onDismissSpeechRecognitionDialog();        // 按下返回鈕。
        void onPressSpeechRecognitionSpeakButton();     // 按下語音鈕。
        /**
         * The returned text is trimmed and replaces the shown sentence; null or empty keeps the
         * current sentence and shows a message instead.
         */
        String onPressSpeechRecognitionPrevSentenceButton(); // 按下上一句鈕。
        String onPressSpeechRecognitionNextSentenceButton(); // 按下下一句鈕。
    }
    /**
     * May stay null; every use is guarded, so without a listener the buttons still reset the text
     * and hint but report nothing.
     */
    private ReadingSpeechRecognitionActionListener mListener;

    // 設定監聽者。
    public void setActionButtonListener(ReadingSpeechRecognitionActionListener listener)
    {
        mListener = listener;
    }

    // 上次切換錄音圖示的時間 (milli seconds)。
    private long mSoundLevelTime;

    // 目前使用中的語音辨識器。
    private SpeechRecognizer mRecognizer;

    //----- 控制項 -----
    private TextView mTextViewSentence; // 句子文字。
    private TextView mTextViewMicrophoneHint; // 麥克風提示文字。
    private ImageButton mBtnSpeechMicrophone; // 麥克風按鈕。
    private ImageView mImageRecordingFeedback; // 麥克風錄音動畫區。
    private ImageButton mBtnSpeakVoc; // 聆聽單字發音按鈕。
    private ImageButton mBtnPrevSentence; // 上一句按鈕。
    private ImageButton mBtnNextSentence; // 下一句按鈕。

    // 句子文字。
    private String mSentenceText;
    /**
     * onCreateDialog reads mSentenceText once for the initial text, so call this before the dialog
     * is shown; the prev/next buttons later overwrite the value.
     */
    public void setSentenceText(String sentence)
    {
        // A null argument is ignored and the earlier sentence stays; an empty string is stored and
        // later makes showSpeechRecognitionResult return without colouring.
        if (sentence == null) return;
        mSentenceText = sentence.trim();
    }
    
    // 是否正在開始發言？
    private boolean mIsSpeechBeginning = false;

    // 正在講話的麥克風圖示編號。
    private int mSpeechIconIndex = 0;

    // 當前句子是否為單字片語？
    private boolean mIsVocPharseMode = false;
    /**
     * The flag is handed unchanged to GlobalHelper.extractEnglishWords when results are scored, so
     * it decides which words count as expected.
     */
    public void setVocPhraseMode(boolean vocPhraseMode)
    {
        mIsVocPharseMode = vocPhraseMode;
    }

    // 建立對話框。
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // 取得布局載入器。
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // 建立對話框。
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);
        // Inflated with a null parent because the AlertDialog supplies the container; the layout
        // root must be a RelativeLayout or this cast throws.
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.layout_reading_speech_recognition, null);

        // 對話框不可被取消。
        setCancelable(false);

        // 套用自訂版面配置。
        builder.setView(layout);

        // 建立並取回對話框。
        AlertDialog dialog = builder.create();

        // 依狀態列與NavigationBar高度設定上下邊距。
        RelativeLayout rootLayout = (RelativeLayout) layout.findViewById(R.id.root_layout);
        // onStart turns off decor fitting, so without this padding the content would draw under
        // the status and navigation bars. For example, a 24 px status bar and a 48 px navigation
        // bar give top padding 24 and bottom padding 48.
        if (rootLayout != null)
        {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener()
            {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets)
                {
                    v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
                            0, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
                    // The insets are returned unconsumed so child views still receive them.
                    return insets;
                }
            });
        }

        // 取得顯示句子用的控制項，並設定可捲動模式。
        mTextViewSentence = (TextView)layout.findViewById(R.id.textview_sentence);
        // Lets a sentence longer than the text area be scrolled instead of clipped.
        mTextViewSentence.setMovementMethod(new ScrollingMovementMethod());
        // If setSentenceText was never called, mSentenceText is null and the view starts empty.
        mTextViewSentence.setText(mSentenceText);

        // 取得麥克風提示文字控制項。
        mTextViewMicrophoneHint = (TextView)layout.findViewById(R.id.textview_microphone_hint);

        // 取得麥克風圖示按鈕。
        mBtnSpeechMicrophone = (ImageButton)layout.findViewById(R.id.content_btn_microphone);
        if (mBtnSpeechMicrophone != null)
        {
            // Restoring the plain sentence first removes the gray and green spans left by the
            // previous attempt before a new session starts.
            mBtnSpeechMicrophone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // 還原句子檢查文字。
                    mTextViewSentence.setText(mSentenceText);

                    // 是否已有語音辨識權限？
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                    {
                        if (mListener != null) mListener.onSpeechRecognitionStarted();

                        // 開始語音辨識。
                        startSpeechRecognizer();
                    }
                    else
                    {
                        // 顯示不可進行語音辨識的訊息。
                        GlobalHelper.showMessage(getActivity(), R.string.msg_no_permission_to_start_speech_recognition);
                    }
                }
            });
        }

        // 取得麥克風圖示位置。
        mImageRecordingFeedback = (ImageView)layout.findViewById(R.id.image_recording_feedback);

        // 取得語音單字按鈕。
        mBtnSpeakVoc = (ImageButton)layout.findViewById(R.id.content_btn_speak_voc);
        if (mBtnSpeakVoc != null)
        {
            mBtnSpeakVoc.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // 通知系統：按下句子語音鈕。
                    if (mListener != null) mListener.onPressSpeechRecognitionSpeakButton();
                }
            });
        }

        // 取得上一句單字按鈕。
        mBtnPrevSentence = (ImageButton)layout.findViewById(R.id.content_btn_speech_prev);
        if (mBtnPrevSentence != null)
        {
            mBtnPrevSentence.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // 通知系統：按下上一句按鈕，並取回上一句。
                    if (mListener != null)
                    {
                        String preSentence = mListener.onPressSpeechRecognitionPrevSentenceButton();
                        // A null or empty reply keeps the current sentence and shows a message; in
                        // both cases the hint text afterwards returns to its first prompt.
                        if (preSentence != null && preSentence.length() > 0)
                        {
                            mSentenceText = preSentence.trim();
                            mTextViewSentence.setText(mSentenceText);
                        }
                        else
                        {
                            // 顯示無法進行語音辨識的訊息。
                            GlobalHelper.showMessage(getActivity(), R.string.msg_cannot_speech_recognition_for_previous_sentence);
                        }
                    }

                    // 重新設定麥克風圖示文字。
                    if (mTextViewMicrophoneHint != null) mTextViewMicrophoneHint.setText(R.string.speech_recognition_microphone_hint1);
                }
            });
        }

        // 取得下一句單字按鈕。
        mBtnNextSentence = (ImageButton)layout.findViewById(R.id.content_btn_speech_next);
        if (mBtnNextSentence != null)
        {
            mBtnNextSentence.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // 通知系統：按下下一句按鈕，並取回下一句。
                    if (mListener != null)
                    {
                        String nextSentence = mListener.onPressSpeechRecognitionNextSentenceButton();
                        // Same handling as the previous-sentence button: only a non-empty reply
                        // replaces and trims the shown sentence.
                        if (nextSentence != null && nextSentence.length() > 0)
                        {
                            mSentenceText = nextSentence.trim();
                            mTextViewSentence.setText(mSentenceText);
                        }
                        else
                        {
                            // 顯示無法進行語音辨識的訊息。
                            GlobalHelper.showMessage(getActivity(), R.string.msg_cannot_speech_recognition_for_next_sentence);
                        }
                    }

                    // 重新設定麥克風圖示文字。
                    if (mTextViewMicrophoneHint != null) mTextViewMicrophoneHint.setText(R.string.speech_recognition_microphone_hint1);
                }
            });
        }

        // 取得「說話說明」按鈕。
        ImageButton btnSpeechHelp = (ImageButton)layout.findViewById(R.id.btn_help);
        if (btnSpeechHelp != null)
        {
            btnSpeechHelp.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Opens a separate help dialog on top of this one; recognition state is not
                    // touched.
                    showSpeechHelp();
                }
            });
        }

        // 取得返回按鈕。
        ImageButton btnBack = (ImageButton)layout.findViewById(R.id.btn_back);
        if (btnBack != null)
        {
            // Dismisses first and notifies afterwards, so the host sees the event once the dialog
            // is already closing.
            btnBack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // 關閉對話框。
                    dismiss();

                    // 通知系統關閉語音辨識對話框的事件。
                    if (mListener != null) mListener.onDismissSpeechRecognitionDialog();
                }
            });
        }

        // 傳回建立後的對話框。
        return dialog;
    }

    // 對話框開始顯示：讓內容延伸到系統列，並設定系統列顏色。
    @Override
    public void onStart()
    {
        super.onStart();

        // getDialog() is the AlertDialog built in onCreateDialog; its window exists only after
        // creation, which is why this runs in onStart.
        Window window = getDialog().getWindow();
        if (window != null)
        {
            // Lets the dialog draw behind the system bars; the inset listener on the root layout
            // then pads the content back into view.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            // The bar colours are set only on API level 34 and lower; on newer levels the bars
            // keep the system's colouring.
            if (Build.VERSION.SDK_INT <= 34)
            {
                window.setStatusBarColor(Color.BLACK);
                window.setNavigationBarColor(Color.BLACK);
            }
        }
    }

    // 對話框關閉：釋放語音辨識器。
    @Override
    public void onDestroyView()
    {
        // Destroying releases the recognizer, and nulling it means startSpeechRecognizer will not
        // destroy it a second time if it runs again.
        if (mRecognizer != null)
        {
            mRecognizer.destroy();
            mRecognizer = null;
        }
        super.onDestroyView();
    }

    // 顯示如何說話的教學動畫。
    private void showSpeechHelp()
    {
        // 取得布局載入器。
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated separately each time, so every help press builds a new dialog and a new
        // WebView.
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.layout_webview_help, null);
        if (layout != null)
        {
            // 建立對話框。
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(layout);
            AlertDialog dialog = builder.create();
            // Shown before the window background is changed; the transparent background lets the
            // layout's own shape show instead of the default dialog frame.
            dialog.show();

            // 設定對話框背景為透明色。
            Window window = dialog.getWindow();
            if (window != null) window.setBackgroundDrawableResource(android.R.color.transparent);

            // 顯示圖文說明。
            WebView webView = (WebView)layout.findViewById(R.id.content_webview);
            if (webView != null)
            {
                // Loads an HTML page bundled in the app's assets folder.
                webView.loadUrl("file:///android_asset/speak1_html.html");
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // 取得關閉按鈕。
            ImageButton btn = (ImageButton)layout.findViewById(R.id.btn_close);
            if (btn != null)
            {
                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Dismisses only the help dialog; the recognition dialog underneath stays
                        // open.
                        dialog.dismiss(); // 關閉對話框。
                    }
                });
            }
        }
    }

    // 開始語音辨識。
    private void startSpeechRecognizer()
    {
        // 暫時隱藏麥克風按鈕，並停用單字語音鈕與前後句單字按鈕。
        if (mBtnSpeechMicrophone != null)
        {
            // INVISIBLE keeps the button's layout space while preventing a second session from
            // being started mid-recognition.
            mBtnSpeechMicrophone.setVisibility(View.INVISIBLE);
        }
        if (mBtnSpeakVoc != null)
        {
            mBtnSpeakVoc.setEnabled(false); // 停用聆聽單字鈕。
        }
        if (mBtnPrevSentence != null)
        {
            mBtnPrevSentence.setEnabled(false); // 停用上一句鈕。
        }
        if (mBtnNextSentence != null)
        {
            mBtnNextSentence.setEnabled(false); // 停用下一句鈕。
        }

        // 設定語音辨識參數。
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Free-form model, US English, and at most six alternative transcriptions, which are all
        // scored later in showSpeechRecognitionResult.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US"); // 語系設定為美式英語。
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 6); // 最多回傳六筆結果。

        // 建立語音辨識器，並開始語音辨識。
        if (mRecognizer != null) mRecognizer.destroy();
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
        mRecognizer.setRecognitionListener(this);
        // From here the recognizer drives the UI through the callbacks below: ready, begin, rms,
        // end, then results or error.
        mRecognizer.startListening(intent);

        // 顯示麥克風圖示在頁面上。
        if (mImageRecordingFeedback != null)
        {
            // The feedback image replaces the hidden microphone button while listening and is
            // hidden again on end, error or results.
            mImageRecordingFeedback.setVisibility(View.VISIBLE);
        }

        // 清除講話麥克風圖示編號。
        mSpeechIconIndex = 0;
        refreshMicrophoneIcon(); // 重新整理麥克風圖示。
    }

    // 重新整理錄音中的麥克風圖示。
    private void refreshMicrophoneIcon()
    {
        // Indices 0 to 3 select the four recording frames; any other value leaves the background
        // unchanged, but onRmsChanged keeps the index in 0..3 by taking it modulo 4.
        if (mImageRecordingFeedback != null)
        {
            if (mSpeechIconIndex == 0)
            {
                mImageRecordingFeedback.setBackgroundResource(R.drawable.s_bt_rec3a);
            }
            else if (1 == mSpeechIconIndex)
            {
                mImageRecordingFeedback.setBackgroundResource(R.drawable.s_bt_rec3b);
            }
            else if (2 == mSpeechIconIndex)
            {
                mImageRecordingFeedback.setBackgroundResource(R.drawable.s_bt_rec3c);
            }
            else if (3 == mSpeechIconIndex)
            {
                mImageRecordingFeedback.setBackgroundResource(R.drawable.s_bt_rec3d);
            }
        }
    }

    //region 【語音辨識器】

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 【語音辨識器】

    // Called when the endpointer is ready for the user to start speaking.
    @Override
    public void onReadyForSpeech(Bundle params)
    {
        // 暫時將所有圖示按鈕停用。
        if (mBtnSpeakVoc != null)
        {
            // Repeats the disabling done in startSpeechRecognizer, so the buttons stay locked even
            // if their state changed while the recognizer was starting.
            mBtnSpeakVoc.setEnabled(false);
        }
        if (mBtnPrevSentence != null)
        {
            mBtnPrevSentence.setEnabled(false);
        }
        if (mBtnNextSentence != null)
        {
            mBtnNextSentence.setEnabled(false);
        }

        // 暫時隱藏麥克風圖示按鈕。
        if (mBtnSpeechMicrophone != null)
        {
            mBtnSpeechMicrophone.setVisibility(View.INVISIBLE);
        }

        // 顯示錄音中的提示文字。
        if (mTextViewMicrophoneHint != null) mTextViewMicrophoneHint.setText(R.string.speech_recognition_recording);
    }

    // The user has started to speak.
    @Override
    public void onBeginningOfSpeech()
    {
        // 取得現在時間。
        mSoundLevelTime = Calendar.getInstance().getTimeInMillis();

        // 顯示錄音中的提示文字。
        if (mTextViewMicrophoneHint != null) mTextViewMicrophoneHint.setText(R.string.speech_recognition_recording);
    }

    // The sound level in the audio stream has changed. There is no guarantee that this method will be called.
    @Override
    public void onRmsChanged(float rmsdB)
    {
        // 取得現在時間。
        long now = Calendar.getInstance().getTimeInMillis();

        // 距上次切換圖示是否已超過300毫秒？
        if (now - mSoundLevelTime > 300)
        {
            mSoundLevelTime = now;

            // 跳到下一個麥克風圖示，並重新繪製。
            mSpeechIconIndex = (mSpeechIconIndex + 1) % 4;
            refreshMicrophoneIcon();
        }
    }

    // More sound has been received. The purpose of this function is to allow giving feedback to the user
    // regarding the captured audio. There is no guarantee that this method will be called.
    @Override
    public void onBufferReceived(byte[] buffer)
    {
    }

    // Called after the user stops speaking.
    @Override
    public void onEndOfSpeech()
    {
        // 隱藏麥克風圖示。
        if (mImageRecordingFeedback != null)
        {
            // Results or an error arrive after this, so the buttons are re-enabled here while the
            // hint text is left for those callbacks to set.
            mImageRecordingFeedback.setVisibility(View.GONE);
        }

        // 顯示麥克風圖示按鈕。
        if (mBtnSpeechMicrophone != null)
        {
            mBtnSpeechMicrophone.setVisibility(View.VISIBLE);
        }

        // 恢復上一句、下一句、語音鈕的啟用狀態。
        if (mBtnSpeakVoc != null)
        {
            mBtnSpeakVoc.setEnabled(true);
        }
        if (mBtnPrevSentence != null)
        {
            mBtnPrevSentence.setEnabled(true);
        }
        if (mBtnNextSentence != null)
        {
            mBtnNextSentence.setEnabled(true);
        }
    }

    // A network or recognition error occurred.
    @Override
    public void onError(int error)
    {
        // 延遲100毫秒後在UI執行緒上執行。
        if (mBtnSpeakVoc == null) return;
        mBtnSpeakVoc.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                // 隱藏麥克風圖示。
                if (mImageRecordingFeedback != null)
                {
                    mImageRecordingFeedback.setVisibility(View.GONE);
                }

                // 顯示麥克風圖示按鈕。
                if (mBtnSpeechMicrophone != null)
                {
                    mBtnSpeechMicrophone.setVisibility(View.VISIBLE);
                }

                // 顯示麥克風提示文字。
                if (mTextViewMicrophoneHint != null) mTextViewMicrophoneHint.setText(R.string.speech_recognition_microphone_hint2);

                // 啟用各按鈕。
                if (mBtnSpeakVoc != null)
                {
                    mBtnSpeakVoc.setEnabled(true);
                }
                if (mBtnPrevSentence != null)
                {
                    mBtnPrevSentence.setEnabled(true);
                }
                if (mBtnNextSentence != null)
                {
                    mBtnNextSentence.setEnabled(true);
                }

                // 網路無法使用時，顯示網路連線錯誤。
                Context context = getContext();
                // The network is checked only after an error; other causes show just the second
                // hint text without a message.
                if (!GlobalHelper.isNetworkAvailable(context))
                {
                    GlobalHelper.showMessage(context, R.string.speech_recognition_network_connection_failure);
                }
            }
        }, 100);
    }

    // Called when partial recognition results are available.
    @Override
    public void onPartialResults(Bundle partialResults)
    {
    }

    // Called when recognition results are ready.
    @Override
    public void onResults(Bundle results)
    {
        // 隱藏麥克風圖示。
        if (mImageRecordingFeedback != null)
        {
            mImageRecordingFeedback.setVisibility(View.GONE);
        }

        // 顯示辨識結果。
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // The method sets the second hint internally; the line after it replaces that with the
        // third hint whenever results arrive.
        showSpeechRecognitionResult(matches);

        // 顯示麥克風提示文字。
        if (mTextViewMicrophoneHint != null) mTextViewMicrophoneHint.setText(R.string.speech_recognition_microphone_hint3);
    }

    // Reserved for adding future events.
    @Override
    public void onEvent(int eventType, Bundle params)
    {
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //endregion

    // 顯示語音辨識結果。
    private void showSpeechRecognitionResult(ArrayList<String> matches)
    {
        // 顯示麥克風提示文字。
        if (mTextViewMicrophoneHint != null) mTextViewMicrophoneHint.setText(R.string.speech_recognition_microphone_hint2);

        // 是否有辨識結果？
        if (matches == null || matches.size() == 0) return;

        // 是否有要比對的句子？
        final String PASTER = " ";
        // With no sentence there is nothing to colour, so the text stays as shown and only the
        // hint changes.
        if (mSentenceText == null || mSentenceText.length() == 0) return;

        // 去掉括號內的內容後，取出句子中所有應辨識的英文單字。
        ArrayList<String> expectedWords = GlobalHelper.extractEnglishWords(GlobalHelper.stripBraceContent(mSentenceText), mIsVocPharseMode);
        // The braces' content is stripped before extraction, so words inside braces are neither
        // grayed nor expected.
        if (expectedWords == null || expectedWords.size() == 0) return; // 句子中沒有任何應辨識的單字。

        // 先將句子中應辨識的單字標為灰色。
        SpannableString spannableStr = new SpannableString(mSentenceText);
        String lowerCaseSentence = mSentenceText.toLowerCase();
        // startIndex carries over from word to word, so each expected word is searched after the
        // previous match. A word placed earlier than its predecessor in the sentence is not found
        // and stays uncoloured.
        int startIndex = 0;
        String lowerCaseWord = null;
        int foundIndex;
        char cI, cI_minus;
        for (String word : expectedWords)
        {
            lowerCaseWord = word.toLowerCase();
            foundIndex = lowerCaseSentence.indexOf(lowerCaseWord, startIndex);
            // Only the character before a match is checked, and only when the match starts with a
            // letter or digit. Example: searching "a" in "cat a" first finds index 1, sees 'c'
            // before it, skips to 2, then finds index 4 after a space and grays 4..5.
            while (foundIndex >= 0)
            {
                // 比對剛找到的起始索引點，前方是否為同類字元（字母或數字）？若是，就不應符合此處。
                if (foundIndex >= 1)
                {
                    cI = lowerCaseSentence.charAt(foundIndex);
                    if (cI >= 'a' && cI <= 'z')
                    {
                        cI_minus = lowerCaseSentence.charAt(foundIndex - 1);
                        if (cI_minus >= 'a' && cI_minus <= 'z')
                        {
                            startIndex = foundIndex + lowerCaseWord.length();
                            foundIndex = lowerCaseSentence.indexOf(lowerCaseWord, startIndex);
                            continue;
                        }
                    }
                    else if (cI >= '0' && cI <= '9')
                    {
                        cI_minus = lowerCaseSentence.charAt(foundIndex - 1);
                        if (cI_minus >= '0' && cI_minus <= '9')
                        {
                            startIndex = foundIndex + lowerCaseWord.length();
                            foundIndex = lowerCaseSentence.indexOf(lowerCaseWord, startIndex);
                            continue;
                        }
                    }
                }
                startIndex = foundIndex + lowerCaseWord.length();
                spannableStr.setSpan(new ForegroundColorSpan(GRAY_COLOR_INT), foundIndex, startIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // Only the first acceptable occurrence of each expected word is grayed; the loop
                // then moves on to the next word.
                break;
            }
        }

        // 檢查各回應是否正確？
        int maxResultSize = expectedWords.size();
        if (maxResultSize > 0)
        {
            // 找出命中最多目標單字的辨識結果。
            String rightResult[] = null; // 所搜尋到比對結果結果最大的一筆。
            // Starting at -1 means any result with at least one hit becomes the candidate.
            int maxMatches = -1; // 最大比對結果筆數。
            int rxSize, index;
            for (String result : matches)
            {
                // Each alternative is split on single spaces, so punctuation attached to a spoken
                // word stays part of that word.
                String rx[] = result.split(PASTER);
                rxSize = rx.length;
                index = 0;
                int hits = 0;
                int lastHit = -1; // 上一個命中的目標單字索引。
                // Spoken words are matched in order against the expected list. Example: expected
                // [i, see, a, sea], spoken "i see the sea": i hits index 0, see hits 1, "the"
                // scans 2..3 without a match and resets index to lastHit+1 = 2, sea hits 3, for 3
                // hits of 4.
                for (int i = 0; i < rxSize && index < maxResultSize; i++)
                {
                    // 取得回應單字。
                    String s = rx[i];

                    // 從目前位置往後搜尋相符的目標單字。
                    while (s.compareToIgnoreCase(expectedWords.get(index)) != 0 && ++index < maxResultSize) {}

                    // An unmatched spoken word does not use up expected words: the search resumes
                    // just after the last hit, or from 0 if nothing has matched yet.
                    if (index >= maxResultSize)
                    {
                        // 找不到相符的單字：從上一個命中索引的下一個開始搜尋。
                        if (lastHit >= 0)
                        {
                            index = lastHit + 1;
                        }
                        else
                        {
                            index = 0;
                        }
                    }
                    else
                    {
                        // 統計命中字數。
                        hits++;
                        lastHit = index;
                        index++;
                    }
                }
                // A result hitting every expected word is taken and scanning stops. Otherwise the
                // earliest result with the strictly highest count wins, so ties keep the earlier
                // alternative.
                if (hits == maxResultSize)
                {
                    rightResult = rx; // 該結果完全符合題目的單字。
                    break;
                }
                else if (hits > 0)
                {
                    if (hits > maxMatches)
                    {
                        maxMatches = hits;
                        rightResult = rx; // 用命中最多的結果。
                    }
                }
            }

            // 將命中最多結果中的單字標為正確色。
            if (rightResult != null && rightResult.length > 0)
            {
                // The search restarts at the sentence start, then again moves forward word by word
                // with the same letter/digit boundary rule as the gray pass.
                startIndex = 0; // 句子搜尋起始點。
                for (String word : rightResult)
                {
                    lowerCaseWord = word.toLowerCase();
                    foundIndex = lowerCaseSentence.indexOf(lowerCaseWord, startIndex);
                    while (foundIndex >= 0)
                    {
                        // 比對剛找到的起始索引點，前方是否為同類字元（字母或數字）？若是，就不應符合此處。
                        if (foundIndex >= 1)
                        {
                            cI = lowerCaseSentence.charAt(foundIndex);
                            if (cI >= 'a' && cI <= 'z')
                            {
                                cI_minus = lowerCaseSentence.charAt(foundIndex - 1);
                                if (cI_minus >= 'a' && cI_minus <= 'z')
                                {
                                    startIndex = foundIndex + lowerCaseWord.length();
                                    foundIndex = lowerCaseSentence.indexOf(lowerCaseWord, startIndex);
                                    continue;
                                }
                            }
                            else if (cI >= '0' && cI <= '9')
                            {
                                cI_minus = lowerCaseSentence.charAt(foundIndex - 1);
                                if (cI_minus >= '0' && cI_minus <= '9')
                                {
                                    startIndex = foundIndex + lowerCaseWord.length();
                                    foundIndex = lowerCaseSentence.indexOf(lowerCaseWord, startIndex);
                                    continue;
                                }
                            }
                        }
                        startIndex = foundIndex + lowerCaseWord.length();
                        // A spoken word that is not found adds no span and leaves startIndex
                        // unchanged for the next word.
                        spannableStr.setSpan(new ForegroundColorSpan(CORRECT_COLOR_INT), foundIndex, startIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        break;
                    }
                }
            }
        }

        // 更新句子文字(已標上顏色)。
        mTextViewSentence.setText(spannableStr);
    }

    // 未正確單字的字色：淡灰色。
    private static final int GRAY_COLOR_INT = 0xFFC0C0C0; // 淡灰色。

    // 已正確單字的字色。
    private static final int CORRECT_COLOR_INT = 0xFF00A41E; // 綠色。
}
//------------------------------------------------------------------------------------------------
