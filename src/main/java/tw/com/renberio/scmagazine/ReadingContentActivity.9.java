package tw.com.renberio.scmagazine;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyEditText;

public class ReadingContentActivity extends AppCompatActivity
        implements SyEditText.ClickTextSegment
                    ,ReadingBookmarkDialog.ReadingBookmarkDelegate
                    , ReadingWordBankDialog.ReadingWordBankDelegate
                    , ReadingSearchDialog.ReadingSearchDelegate
                    , ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener
                    , ReadingSleepSettingDialog.ReadingSleepSettingDelegate
                    , ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate
                    , ReadingNoteDialog.ReadingNoteDelegate {

    // region private vars
    private ImageButton mBtnTeachingAudioPlayPause;
    private TeachingRecentDAO mTeachingRecentDAO = null;
    private ArrayList<TeachingTrackItem> mArrayOfTeachingTracks;    // teaching album
    private int mTeachingParagraphIndex = 0;                        // paragraph provided by current teaching track
    private int mCrrTeachingDayNumber;                              // day number retrieved from current teaching track
    private Button mBtnTeachingDate;

    private MediaPlayer mTeachingAudioPlayer = null;
    private boolean mIsPlayingTeachingAudio = false;
    private boolean mIsUserSeekTeachingAudio;
    private String mCrrTeachingAudioFile = null;

    private int mLastTeachingProgress;

    private SeekBar mTeachingSeekBar;

    /**
     * Index 3 is normal speed (1.0); lower indexes slow playback, higher ones speed it up.
     */
    private static final float[] _speedFactor = {0.66f, 0.78f, 0.9f, 1.0f, 1.2f, 1.4f, 1.6f};
    private int mRestoreTeachingSpeedIndex;
    private int mTeachingSpeedIndex = 3;

    private boolean mTeachingAutoLooping;

    /**
     * Skip lengths in seconds, chosen by mTeachingSkipTimeIndex.
     */
    private static final int[] _teachingSkipTimes = {5, 10, 20, 30, 40, 50, 60};
    private int mTeachingSkipTimeIndex;

    private String mSkuID;
    private String mCrrTeachingID;

    LinearLayout mLayoutTeachingPanel;

    private final TeachingHandler mTeachingHandler = new TeachingHandler(this);
    // endregion

    // region button handlers - TEACHING

    private void initTeachingButtonHandlers()
    {
        mLayoutTeachingPanel = findViewById(R.id.teaching_panel);
        if (mLayoutTeachingPanel != null) {
            mLayoutTeachingPanel.setVisibility(View.INVISIBLE);

            ImageButton btnClose = mLayoutTeachingPanel.findViewById(R.id.teaching_btn_close);
            if (btnClose != null) {
                btnClose.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Study session data is saved and reset before the panel closes, and only
                        // when magazine data access is enabled.
                        if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
                            saveDataOfStudySession();
                            resetStudySession();
                        }
                        onPressTeachingCloseButton();
                    }
                });
            }

            mBtnTeachingAudioPlayPause = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_play);
            if (mBtnTeachingAudioPlayPause != null) {
                mBtnTeachingAudioPlayPause.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onTeachingAudioPlayPause();
                    }
                });
            }

            ImageButton btnStop = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_stop);
            if (btnStop != null) {
                btnStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mTeachingAudioPlayer != null) {
                            if (mTeachingAudioPlayer.isPlaying()) {
                                mTeachingAudioPlayer.pause();
                                // Drops any queued 201 message along with the pause, so nothing
                                // scheduled for the playing state fires while stopped.
                                mTeachingHandler.removeMessages(201);
                            }
                            mIsPlayingTeachingAudio = false;

                            mBtnTeachingAudioPlayPause.setBackgroundResource(R.drawable.t_bt_play);

                            mTeachingAudioPlayer.seekTo(0);

                            SeekBar playTimeSeekBar = findViewById(R.id.teaching_seekbar_play_time);
                            if (playTimeSeekBar != null) {
                                playTimeSeekBar.setProgress(0);
                            }
                            showTeachingCurrentTime(0f);
                        }
                    }
                });
            }

            ImageButton btnBackward = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_backward);
            if (btnBackward != null) {
                btnBackward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mTeachingAudioPlayer == null) {
                            return;
                        }

                        // Skip length is kept in seconds and converted to milliseconds; with index
                        // 1 a press goes back 10000 ms, clamped at 0.
                        int trace = _teachingSkipTimes[mTeachingSkipTimeIndex] * 1000;
                        int startTime = mTeachingAudioPlayer.getCurrentPosition() - trace;
                        startTime = Math.max(0, startTime);

                        mTeachingAudioPlayer.seekTo(startTime);

                        refreshTeachingSeekBar();

                        showTeachingCurrentTime(startTime / 1000f);
                    }
                });
            }

            ImageButton btnForward = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_forward);
            if (btnForward != null) {
                btnForward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mTeachingAudioPlayer != null) {
                            int trace = _teachingSkipTimes[mTeachingSkipTimeIndex] * 1000;
                            int audioDuration = getTeachingAudioDuration();
                            int startTime = mTeachingAudioPlayer.getCurrentPosition() + trace;
                            // A forward skip that would land at or past the end is ignored rather
                            // than clamped.
                            if (startTime < audioDuration) {
                                mTeachingAudioPlayer.seekTo(startTime);

                                refreshTeachingSeekBar();

                                showTeachingCurrentTime(startTime / 1000f);
                            }
                        }
                    }
                });
            }

            mTeachingSeekBar = mLayoutTeachingPanel.findViewById(R.id.teaching_seekbar_play_time);
            mTeachingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mIsUserSeekTeachingAudio = false;
                    autoTeachingAudioResume();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Playback is paused for the drag and resumed in onStopTrackingTouch, so audio
                    // does not run on while the thumb moves.
                    mIsUserSeekTeachingAudio = true;
                    autoTeachingAudioPause();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only user drags move the player; the flag is set between start and stop
                    // tracking, so progress set from code does not trigger a seek.
                    if ((mTeachingAudioPlayer != null) && mIsUserSeekTeachingAudio) {
                        // Seek bar progress is a percentage, so 50 on a 180000 ms track seeks to
                        // 50 * 180000 / 100 = 90000 ms.
                        int totalLength = mTeachingSeekBar.getProgress() * getTeachingAudioDuration() / 100;
                        mTeachingAudioPlayer.seekTo(totalLength);
                        showTeachingCurrentTime(totalLength / 1000f);
                    }
                }
            });

            mBtnTeachingDate = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_date);
            if (mBtnTeachingDate != null) {
                mBtnTeachingDate.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Playback is paused before leaving for the list panel so audio does not
                        // keep running behind it.
                        if (mIsPlayingTeachingAudio) {
                            onTeachingAudioPlayPause();
                        }

                        saveCurrentTeachingProgress();
                        showExplainingListPanel();
                    }
                });
            }

            ImageButton btnPara = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_paragraph);
            if (btnPara != null) {
                // With no tracks the button only looks disabled; it stays clickable and shows a
                // message instead.
                if ((mArrayOfTeachingTracks != null) && (mArrayOfTeachingTracks.size() > 0)) {
                    btnPara.setBackgroundResource(R.drawable.t_bt_parag);
                } else {
                    btnPara.setBackgroundResource(R.drawable.t_bt_para_disable);
                }

                btnPara.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if ((mArrayOfTeachingTracks == null) || (mArrayOfTeachingTracks.size() == 0)) {
                            GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_no_teaching_paragraph);
                            return;
                        }

                        for (TeachingTrackItem trackItem : mArrayOfTeachingTracks) {
                            // The first track whose day matches the current day number supplies
                            // the paragraphs; later duplicates are never reached.
                            if (trackItem.mTrackDay == mCrrTeachingDayNumber) {
                                showTeachingParagraphs(trackItem.mArrayOfUnits);
                                return;
                            }
                        }

                        GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_no_teaching_paragraph);
                    }
                });
            }

            ImageButton btnSpeed = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_speed);
            if (btnSpeed != null) {
                btnSpeed.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The index is remembered because choices apply the speed at once; Cancel
                        // restores it and OK keeps it.
                        mRestoreTeachingSpeedIndex = mTeachingSpeedIndex;

                        AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);
                        builder.setTitle(R.string.msg_choose_play_speed);
                        builder.setCancelable(false);

                        builder.setSingleChoiceItems(R.array.play_speed_options, mTeachingSpeedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Taps outside the speed table, or on the speed already in use,
                                // are ignored.
                                if ((which >= 0) && (which < _speedFactor.length) && (which != mTeachingSpeedIndex)) {
                                    mTeachingSpeedIndex = which;
                                    setTeachingPlayerSpeed(_speedFactor[mTeachingSpeedIndex]);
                                }
                            }
                        });

                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Preferences are written only when the speed actually changed.
                                if (mTeachingSpeedIndex != mRestoreTeachingSpeedIndex) {
                                    SharedPreferences pref = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putInt("TeachingSpeedIndex", mTeachingSpeedIndex);
                                    editor.apply();
                                }
                            }
                        });

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                mTeachingSpeedIndex = mRestoreTeachingSpeedIndex;
                                setTeachingPlayerSpeed(_speedFactor[mTeachingSpeedIndex]);
                            }
                        });

                        AlertDialog dialogBox = builder.create();
                        dialogBox.show();
                    }
                });
            }

            ImageButton btnSettings = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_settings);
            if (btnSettings != null) {
                btnSettings.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mIsPlayingTeachingAudio) {
                            onTeachingAudioPlayPause();
                        }

                        onPressTeachingSettingsButton();
                    }
                });
            }
        }
    }

    private void onPressTeachingCloseButton()
    {
        if (mTeachingAudioPlayer != null)
        {
            if (mTeachingAudioPlayer.isPlaying())
            {
                mTeachingAudioPlayer.pause();
                mTeachingHandler.removeMessages(201);
            }
            // Progress is saved before release because it reads the player's position and
            // duration.
            saveCurrentTeachingProgress();
            mTeachingAudioPlayer.release();

            // Nulling the player and its file name makes the other handlers treat teaching audio
            // as closed until a new file is loaded.
            mTeachingAudioPlayer = null;
            mIsPlayingTeachingAudio = false;
            mCrrTeachingAudioFile = null;

            mBtnTeachingAudioPlayPause.setBackgroundResource(R.drawable.t_bt_play);
        }

        mLayoutTeachingPanel.setVisibility(View.INVISIBLE);
    }

    private void saveCurrentTeachingProgress()
    {
        int playTime = mTeachingAudioPlayer.getCurrentPosition();
        int totalLength = getTeachingAudioDuration();
        if (totalLength > 0) {
            // Percentage of the audio played, e.g. 45000 ms of 180000 ms gives 25. It is written
            // only when it exceeds the last stored value, so the saved progress never goes down
            // within a session.
            int teachingProgress = (int) (100.0 * playTime / totalLength);
            if (teachingProgress > mLastTeachingProgress) {
                TeachingProgressDAO progressDAO = TeachingProgressDAO.getSharedInstance();
                if (progressDAO != null) {
                    progressDAO.updateTeachingProgress(mCrrTeachingID, teachingProgress);
                    mLastTeachingProgress = teachingProgress;
                }
            }
        }

        if (mTeachingRecentDAO != null) {
            // The recent-play position is stored in milliseconds on every call, even when the
            // percentage did not rise, so the next session can resume at the exact spot.
            mTeachingRecentDAO.updateTeachingRecentTime(mCrrTeachingID, playTime);
        }
    }

    private ArrayList<TeachingTrackItem> parseTeachingTrackXml(String xmlFile)
    {
        if ((xmlFile == null) || (xmlFile.length() == 0)) {
            return null;
        }

        // Appends ".xml" only when the fourth character from the end is not a dot, so "day01"
        // becomes "day01.xml" while "day01.xml" is kept as is; the name then resolves to <app
        // storage>/<mSkuID>/<name>.
        if ('.' != xmlFile.charAt(xmlFile.length() - 4)) {
            xmlFile = String.format(Locale.getDefault(), "%s.xml", xmlFile);
        }

        xmlFile = String.format(Locale.getDefault(), "%s/%s/%s",
                StorageHelper.getAppStoragePath(ReadingContentActivity.this),
                mSkuID, xmlFile);
        if (!FileUtility.isFileExist(xmlFile)) {
            return null;
        }

        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();

            // external entities are not needed; turn them off where the parser supports it
            try {
                // These features are optional for a SAX reader; if one is not supported, the
                // exception is swallowed and parsing goes on with the reader's defaults.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }

            TeachingXmlHandler xmlHandler = new TeachingXmlHandler();
            xmlReader.setContentHandler(xmlHandler);

            try (FileInputStream inputStream = new FileInputStream(xmlFile)) {
                InputSource is = new InputSource(inputStream);
                xmlReader.parse(is);
            }

            ArrayList<TeachingTrackItem> arrayOfTrackItems = xmlHandler.getArrayOfTrackItems();
            // An empty track list is reported as null, the same as a missing or unparseable file,
            // so callers only need to test for null.
            if ((arrayOfTrackItems != null) && (arrayOfTrackItems.size() > 0)) {
                return arrayOfTrackItems;
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private void showTeachingParagraphs(final ArrayList<TeachingUnit> teachingUnitList)
    {
        if ((teachingUnitList == null) || (teachingUnitList.size() == 0)) {
            return;
        }

        int items = teachingUnitList.size();
        final String[] paragraphs = new String[items];
        for (int i = 0; i < items; ++i)
        {
            TeachingUnit unit = teachingUnitList.get(i);
            if (unit != null) {
                // A null unit leaves a null entry in the list, so positions still match indexes in
                // teachingUnitList.
                paragraphs[i] = unit.unitTitle;
            }
        }

        // A paragraph index left over from a longer list is reset to the first entry so the
        // preselected choice exists.
        if (mTeachingParagraphIndex >= items) {
            mTeachingParagraphIndex = 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.teaching_select_paragraph);
        builder.setSingleChoiceItems(paragraphs, mTeachingParagraphIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTeachingParagraphIndex = which;
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The index is checked again because it is shared and may be changed before OK is
                // pressed.
                if ((mTeachingParagraphIndex < 0) || (mTeachingParagraphIndex >= teachingUnitList.size())) {
                    return;
                }

                // unitTime is used as a millisecond position for seekTo and divided by 1000 for
                // display.
                int startTime = teachingUnitList.get(mTeachingParagraphIndex).unitTime;
                if (mTeachingAudioPlayer != null) {
                    mTeachingAudioPlayer.seekTo(startTime);
                }

                refreshTeachingSeekBar();

                showTeachingCurrentTime(startTime / 1000f);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void onPressTeachingSettingsButton()
    {
        // Inflated without a parent because the dialog supplies the container through setView.
        @SuppressLint("InflateParams")
        RelativeLayout settingsView = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_teaching_settings, null);
        if (settingsView == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(settingsView);
        builder.setCancelable(false);

        final AlertDialog dialogBox = builder.create();
        dialogBox.show();

        Window window = dialogBox.getWindow();
        if (window != null) {
            // The window exists once the dialog is shown; a transparent background lets the custom
            // layout define the visible shape.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageButton btnClose = settingsView.findViewById(R.id.btn_close);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogBox.dismiss();
                }
            });
        }

        final CheckBox checkBoxAutoLoop = settingsView.findViewById(R.id.checkbox_auto_loop);
        if (checkBoxAutoLoop != null) {
            checkBoxAutoLoop.setChecked(mTeachingAutoLooping);
            checkBoxAutoLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The setting is applied to the field and persisted on every toggle, not on
                    // dialog close.
                    mTeachingAutoLooping = isChecked;

                    SharedPreferences pref = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("TeachingAutoLooping", mTeachingAutoLooping);
                    editor.apply();
                }
            });
        }

        final TextView textViewSkipTime = settingsView.findViewById(R.id.textview_teaching_skip_time);
        if (textViewSkipTime != null) {
            String strTimeFmt = this.getString(R.string.number_of_seconds);
            String strTime = String.format(Locale.getDefault(), strTimeFmt, _teachingSkipTimes[mTeachingSkipTimeIndex]);
            textViewSkipTime.setText(strTime);
        }

        ImageButton btnSkipTime = settingsView.findViewById(R.id.btn_teaching_skip_time);
        if (btnSkipTime != null) {
            btnSkipTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectTeachingSkipTime(textViewSkipTime);
                }
            });
        }

        ImageButton btnRestoreDefault = settingsView.findViewById(R.id.btn_teaching_restore_default);
        if (btnRestoreDefault != null) {
            btnRestoreDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restoreTeachingDefaultSettings(checkBoxAutoLoop, textViewSkipTime);
                }
            });
        }
    }

    private void restoreTeachingDefaultSettings(CheckBox checkBoxAutoLoop, TextView textViewSkipTime)
    {
        mTeachingAutoLooping = false;
        // Defaults are no auto-looping and skip index 1, which is 10 seconds.
        mTeachingSkipTimeIndex = 1;

        SharedPreferences pref = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("TeachingAutoLooping", mTeachingAutoLooping);
        editor.putInt("TeachingSkipTime", mTeachingSkipTimeIndex);
        editor.apply();

        // The open dialog's widgets are refreshed so they match the restored values at once.
        if (checkBoxAutoLoop != null) {
            checkBoxAutoLoop.setChecked(mTeachingAutoLooping);
        }

        if (textViewSkipTime != null) {
            String strTimeFmt = this.getString(R.string.number_of_seconds);
            String strTime = String.format(Locale.getDefault(), strTimeFmt, _teachingSkipTimes[mTeachingSkipTimeIndex]);
            textViewSkipTime.setText(strTime);
        }
    }
    // endregion


}
