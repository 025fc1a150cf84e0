package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyEditText;

/**
 * Reading screen that shows article text and hosts the bookmark, word bank, search, speech
 * recognition, sleep, note and settings dialogs through their delegate callbacks.
 */
public class ReadingContentActivity extends AppCompatActivity implements SyEditText.ClickTextSegment, ReadingBookmarkDialog.ReadingBookmarkDelegate, ReadingWordBankDialog.ReadingWordBankDelegate, ReadingSearchDialog.ReadingSearchDelegate, ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener, ReadingSleepSettingDialog.ReadingSleepSettingDelegate, ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate, ReadingNoteDialog.ReadingNoteDelegate {

    // region Properties

    private static int[] _fontSize = {18 * 10, 20 * 10, 22 * 10, 24 * 10, 26 * 10, 28 * 10, 30 * 10, 32 * 10}; /** Font size adjustment steps */
    private String mSkuID;
    private ImageButton mBtnClozeToggle;
    /**
     * Cloze ratio as a list index. The settings label shows it times ten as a percent, so index 3
     * reads "30%". Zero turns cloze off and hides the toggle button.
     */
    private int mClozeRatioIndex;
    private boolean mShouldAutoLooping;
    private boolean mShouldAutoMoveToNextArticle;
    private boolean mShouldAutoMoveToNextSentence;
    private boolean mShouldBkgndPlaying;
    private boolean mShouldAutoFullScreen;
    private boolean mIsContentExpanded;
    private boolean mScreenAlwaysOn;
    /**
     * Scratch selection shared by every single-choice dialog in the settings page. Each button
     * seeds it with the current value before its dialog opens, so a cancelled dialog leaves the
     * real setting unchanged.
     */
    private int mSelectedItem;
    /**
     * Index into _fontSize. It must stay between 0 and _fontSize.length - 1, and the seek bar
     * range keeps it there.
     */
    private int mCrrFontIndex = 2;
    private int mBkgndMode = 0;
    /**
     * Holds the chosen list index from array_play_repeats, not a count parsed from the list text.
     * The label formats this index directly.
     */
    private int mPlayTimesValue;
    /**
     * Holds the chosen list index from array_play_intervals. Like the repeat setting, the index
     * itself is formatted into the label.
     */
    private int mPlayIntervalSeconds;
    private boolean mIsFullText = false;
    private boolean mIsAlreadySetFullText = false;
    private boolean mIsClozeOff = false;
    private boolean mIsPlayingAudio = false;
    private boolean mShouldResumeAudio = false;

    // endregion

    // Builds and wires the reading settings dialog
    private void onPressSettingsButton() {
        RelativeLayout layoutSettings = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_reading_settings, null);

        if (layoutSettings != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layoutSettings);

            builder.setCancelable(false);
            final AlertDialog dialogBoxSettings = builder.create();
            dialogBoxSettings.show();

            // The window is read after show(), when the dialog has surely created it. Making it
            // transparent lets the inflated layout's own background show instead of the default
            // dialog frame.
            Window window = dialogBoxSettings.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }

            ImageButton btnClose = layoutSettings.findViewById(R.id.btn_close);
            if (btnClose != null) btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogBoxSettings.dismiss();

                    // 關閉設定頁後恢復原來播放音效的狀態
                    if (mShouldResumeAudio) {
                        mShouldResumeAudio = false;
                        if (!mIsPlayingAudio) onPlayStop();
                    }
                }
            });

            final TextView textViewFontDemo = layoutSettings.findViewById(R.id.textview_font_demo);
            // The demo text starts at the current size. Integer division drops the extra digit, so
            // 240 gives 24 sp.
            if (textViewFontDemo != null) textViewFontDemo.setTextSize(TypedValue.COMPLEX_UNIT_SP, _fontSize[mCrrFontIndex] / 10);

            final SeekBar seekBarFont = layoutSettings.findViewById(R.id.seekbar_font_size);
            if (seekBarFont != null) {
                // The range 0..length-1, which is 0..7 here, maps one tick to one size step. The
                // bounds check in onProgressChanged guards the same range.
                seekBarFont.setMax(_fontSize.length - 1);
                seekBarFont.setProgress(mCrrFontIndex);
                seekBarFont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean b) {
                        int val = seekBar.getProgress();
                        if (val >= 0 && val < _fontSize.length) {
                            mCrrFontIndex = val;
                            SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                            editor.putInt("FontIndex", mCrrFontIndex);
                            editor.apply();
                            onFontSizeChanged(textViewFontDemo);
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }

            final String[] arrayOfBkModes = getResources().getStringArray(R.array.array_bk_modes);
            final TextView textViewBkMode = layoutSettings.findViewById(R.id.text_background_mode);
            // The index is checked against the array length so a stored mode beyond the resource
            // list does not throw. The label is then simply left unset.
            if (textViewBkMode != null && mBkgndMode < arrayOfBkModes.length) textViewBkMode.setText(arrayOfBkModes[mBkgndMode]);

            ImageButton btnBkModes = layoutSettings.findViewById(R.id.btn_bk_modes);
            if (btnBkModes != null) btnBkModes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSelectedItem = mBkgndMode;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);
                    builder.setTitle(R.string.msg_choose_bk_mode);
                    builder.setCancelable(false);
                    builder.setSingleChoiceItems(R.array.array_bk_modes, mSelectedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectedItem = which;
                        }
                    });
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // The mode is committed only on OK. Picking in the list changes only
                            // mSelectedItem.
                            mBkgndMode = mSelectedItem;
                            SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                            editor.putInt("SettingBkMode", mBkgndMode);
                            editor.apply();

                            if (textViewBkMode != null && mBkgndMode < arrayOfBkModes.length) textViewBkMode.setText(arrayOfBkModes[mBkgndMode]);

                            // Attributes must be set up before the refresh and the rebuild below,
                            // because both read the new mode's colours.
                            setupBackgroundModeAttributes();
                            refreshBackgroundModeChange();

                            // The flag is cleared first so createSpannableFullText rebuilds the
                            // spans with the new background colours instead of keeping the cached
                            // text.
                            mIsAlreadySetFullText = false; // 不這樣作改變 span style 不會生效
                            createSpannableFullText();
                            showContent();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });

            final TextView textViewRepeatTimes = layoutSettings.findViewById(R.id.text_repeat_times);
            if (textViewRepeatTimes != null) {
                String strNumberOfTimes = getString(R.string.number_of_times);
                String strText = String.format(Locale.getDefault(), strNumberOfTimes, mPlayTimesValue);
                textViewRepeatTimes.setText(strText);
            }

            ImageButton btnRepeatTimes = layoutSettings.findViewById(R.id.btn_repeat_times);
            if (btnRepeatTimes != null) btnRepeatTimes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSelectedItem = mPlayTimesValue;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);
                    builder.setTitle(R.string.msg_choose_repeat_times);
                    builder.setCancelable(false);
                    builder.setSingleChoiceItems(R.array.array_play_repeats, mSelectedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectedItem = which;
                        }
                    });
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            mPlayTimesValue = mSelectedItem;
                            SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                            editor.putInt("SettingRepeatTimes", mPlayTimesValue);
                            editor.apply();

                            if (textViewRepeatTimes != null) {
                                String strNumberOfTimes = getString(R.string.number_of_times);
                                String strText = String.format(Locale.getDefault(), strNumberOfTimes, mPlayTimesValue);
                                textViewRepeatTimes.setText(strText);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });

            final TextView textViewPlayInterval = layoutSettings.findViewById(R.id.text_play_interval);
            if (textViewPlayInterval != null) {
                String strNumberOfSeconds = getString(R.string.number_of_seconds);
                String strText = String.format(Locale.getDefault(), strNumberOfSeconds, mPlayIntervalSeconds);
                textViewPlayInterval.setText(strText);
            }

            ImageButton btnPlayInterval = layoutSettings.findViewById(R.id.btn_play_interval);
            if (btnPlayInterval != null) btnPlayInterval.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSelectedItem = mPlayIntervalSeconds;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);
                    builder.setTitle(R.string.msg_choose_play_interval);
                    builder.setCancelable(false);
                    builder.setSingleChoiceItems(R.array.array_play_intervals, mSelectedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectedItem = which;
                        }
                    });
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            mPlayIntervalSeconds = mSelectedItem;
                            SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                            editor.putInt("SettingPlayInterval", mPlayIntervalSeconds);
                            editor.apply();

                            if (textViewPlayInterval != null) {
                                String strNumberOfSeconds = getString(R.string.number_of_seconds);
                                String strText = String.format(Locale.getDefault(), strNumberOfSeconds, mPlayIntervalSeconds);
                                textViewPlayInterval.setText(strText);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });

            final TextView textViewClozeRatio = layoutSettings.findViewById(R.id.text_cloze_ratio);
            if (textViewClozeRatio != null) textViewClozeRatio.setText(String.format(Locale.getDefault(), "%d%%", mClozeRatioIndex * 10));

            ImageButton btnClozeRatio = layoutSettings.findViewById(R.id.btn_cloze_ratio);
            if (btnClozeRatio != null) btnClozeRatio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSelectedItem = mClozeRatioIndex;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);
                    builder.setTitle(R.string.msg_choose_cloze_ratio);
                    builder.setCancelable(false);
                    builder.setSingleChoiceItems(R.array.array_cloze_ratio, mSelectedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectedItem = which;
                        }
                    });
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Nothing is saved or rebuilt when the same ratio is picked again.
                            // That avoids rebuilding the whole spannable text for no change.
                            if (mClozeRatioIndex != mSelectedItem) {
                                mClozeRatioIndex = mSelectedItem;
                                SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                                editor.putInt("SettingClozeRatioIndex", mClozeRatioIndex);
                                editor.apply();

                                if (textViewClozeRatio != null) textViewClozeRatio.setText(String.format(Locale.getDefault(), "%d%%", mClozeRatioIndex * 10));

                                // 有設定 Cloze 比例才顯示測驗按鈕
                                if (mBtnClozeToggle != null) {
                                    // A nonzero ratio also resets mIsClozeOff, so the toggle
                                    // starts in the on state with its on image. A zero ratio hides
                                    // the button but keeps its space in the layout.
                                    if (mClozeRatioIndex > 0) {
                                        mIsClozeOff = false;
                                        mBtnClozeToggle.setVisibility(View.VISIBLE);
                                        mBtnClozeToggle.setBackgroundResource(R.drawable.bt_clozetexton);
                                    } else {
                                        mBtnClozeToggle.setVisibility(View.INVISIBLE);
                                    }
                                }

                                // The rebuild is forced so the new cloze ratio changes which spans
                                // are hidden.
                                mIsAlreadySetFullText = false; // 不這樣作改變 span style 不會生效
                                createSpannableFullText();
                                showContent();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });

            final CheckBox checkboxAutoMoveToNextSentence = layoutSettings.findViewById(R.id.checkbox_auto_move_to_next_sentence);
            if (checkboxAutoMoveToNextSentence != null) {
                checkboxAutoMoveToNextSentence.setChecked(mShouldAutoMoveToNextSentence);
                checkboxAutoMoveToNextSentence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        mShouldAutoMoveToNextSentence = isChecked;
                        SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                        editor.putBoolean("SettingAutoMoveToNextSentence", mShouldAutoMoveToNextSentence);
                        editor.apply();
                    }
                });
            }

            final CheckBox checkBoxShouldAutoMoveToNextArticle = layoutSettings.findViewById(R.id.checkbox_auto_move_to_next_article);
            if (checkBoxShouldAutoMoveToNextArticle != null) {
                checkBoxShouldAutoMoveToNextArticle.setChecked(mShouldAutoMoveToNextArticle);
                checkBoxShouldAutoMoveToNextArticle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        mShouldAutoMoveToNextArticle = isChecked;
                        SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                        editor.putBoolean("SettingAutoMoveToNextArticle", mShouldAutoMoveToNextArticle);
                        editor.apply();
                    }
                });
            }

            final CheckBox checkboxShouldAutoLooping = layoutSettings.findViewById(R.id.checkbox_auto_should_auto_looping);
            if (checkboxShouldAutoLooping != null) {
                checkboxShouldAutoLooping.setChecked(mShouldAutoLooping);
                checkboxShouldAutoLooping.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        mShouldAutoLooping = isChecked;
                        SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                        editor.putBoolean("SettingAutoLooping", mShouldAutoLooping);
                        editor.apply();
                    }
                });
            }

            final CheckBox checkBoxBkgndPlaying = layoutSettings.findViewById(R.id.checkbox_background_audio_playing);
            if (checkBoxBkgndPlaying != null) {
                checkBoxBkgndPlaying.setChecked(mShouldBkgndPlaying);
                checkBoxBkgndPlaying.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        mShouldBkgndPlaying = isChecked;
                        SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                        editor.putBoolean("SettingBkgndPlaying", mShouldBkgndPlaying);
                        editor.apply();
                    }
                });
            }

            final CheckBox checkboxAutoFullScreen = layoutSettings.findViewById(R.id.checkbox_auto_full_screen);
            if (checkboxAutoFullScreen != null) {
                checkboxAutoFullScreen.setChecked(mShouldAutoFullScreen);
                checkboxAutoFullScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        mShouldAutoFullScreen = isChecked;
                        SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                        editor.putBoolean("SettingAutoFullScreen", mShouldAutoFullScreen);
                        editor.apply();

                        // The timer restarts only when full text is showing and content is not yet
                        // expanded. Stopping it first means a second timer is never started next
                        // to a running one.
                        if (mShouldAutoFullScreen && mIsFullText && !mIsContentExpanded) {
                            stopExpandingContentTimer();
                            startExpandingContentTimer();
                        }
                    }
                });
            }

            final CheckBox checkBoxScreenAlwaysOn = layoutSettings.findViewById(R.id.checkbox_screen_always_on);
            if (checkBoxScreenAlwaysOn != null) {
                checkBoxScreenAlwaysOn.setChecked(mScreenAlwaysOn);
                checkBoxScreenAlwaysOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        mScreenAlwaysOn = isChecked;
                        SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                        editor.putBoolean("SettingScreenAlwaysOn", mScreenAlwaysOn);
                        editor.apply();

                        // The flag acts on this activity's window only, so the change shows at
                        // once without a restart.
                        if (mScreenAlwaysOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
            }

            Button btnRestoreToDefault = layoutSettings.findViewById(R.id.btn_restore_to_default);
            if (btnRestoreToDefault != null) btnRestoreToDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // One editor collects all the resets. Most of them are written by the single
                    // apply at the end. The font branch applies early, and its setProgress also
                    // triggers the listener's own save.
                    SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();

                    // Each default is written only when the value differs. The defaults are font
                    // index 2, repeat and interval index 0, next sentence on, next article off,
                    // looping on, background audio on, auto full screen off, screen always on,
                    // cloze 0 and background mode 0.
                    if (mCrrFontIndex != 2) {
                        mCrrFontIndex = 2;
                        editor.putInt("FontIndex", mCrrFontIndex);
                        editor.apply();
                        if (seekBarFont != null) seekBarFont.setProgress(mCrrFontIndex);
                        onFontSizeChanged(textViewFontDemo);
                    }

                    if (mPlayTimesValue != 0) {
                        mPlayTimesValue = 0;
                        editor.putInt("SettingRepeatTimes", mPlayTimesValue);
                        if (textViewRepeatTimes != null) {
                            String strNumberOfTimes = getString(R.string.number_of_times);
                            String strText = String.format(Locale.getDefault(), strNumberOfTimes, mPlayTimesValue);
                            textViewRepeatTimes.setText(strText);
                        }
                    }

                    if (mPlayIntervalSeconds != 0) {
                        mPlayIntervalSeconds = 0;
                        editor.putInt("SettingPlayInterval", mPlayIntervalSeconds);
                        if (textViewPlayInterval != null) {
                            String strNumberOfSeconds = getString(R.string.number_of_seconds);
                            String strText = String.format(Locale.getDefault(), strNumberOfSeconds, mPlayIntervalSeconds);
                            textViewPlayInterval.setText(strText);
                        }
                    }

                    if (!mShouldAutoMoveToNextSentence) {
                        mShouldAutoMoveToNextSentence = true;
                        editor.putBoolean("SettingAutoMoveToNextSentence", true);
                        if (checkboxAutoMoveToNextSentence != null) checkboxAutoMoveToNextSentence.setChecked(mShouldAutoMoveToNextSentence);
                    }

                    if (mShouldAutoMoveToNextArticle) {
                        mShouldAutoMoveToNextArticle = false;
                        editor.putBoolean("SettingAutoMoveToNextArticle", false);
                        if (checkBoxShouldAutoMoveToNextArticle != null) checkBoxShouldAutoMoveToNextArticle.setChecked(mShouldAutoMoveToNextArticle);
                    }

                    if (!mShouldAutoLooping) {
                        mShouldAutoLooping = true;
                        editor.putBoolean("SettingAutoLooping", true);
                        if (checkboxShouldAutoLooping != null) checkboxShouldAutoLooping.setChecked(mShouldAutoLooping);
                    }

                    if (!mShouldBkgndPlaying) {
                        mShouldBkgndPlaying = true;
                        editor.putBoolean("SettingBkgndPlaying", true);
                        if (checkBoxBkgndPlaying != null) checkBoxBkgndPlaying.setChecked(mShouldBkgndPlaying);
                    }

                    if (mShouldAutoFullScreen) {
                        mShouldAutoFullScreen = false;
                        editor.putBoolean("SettingAutoFullScreen", false);
                        if (checkboxAutoFullScreen != null) checkboxAutoFullScreen.setChecked(mShouldAutoFullScreen);
                        // Turning auto full screen off also cancels any pending expand timer, so
                        // the content does not expand after the reset.
                        stopExpandingContentTimer();
                    }

                    if (!mScreenAlwaysOn) {
                        mScreenAlwaysOn = true;
                        editor.putBoolean("SettingScreenAlwaysOn", true);
                        if (checkBoxScreenAlwaysOn != null) checkBoxScreenAlwaysOn.setChecked(mScreenAlwaysOn);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    // The cloze rebuild is put off until after the background branch, which runs
                    // before it. If both change, the text is rebuilt twice. The second rebuild is
                    // harmless because the flag is cleared again.
                    boolean shouldUpdateArticle = false;
                    if (mClozeRatioIndex != 0) {
                        shouldUpdateArticle = true;
                        mClozeRatioIndex = 0;
                        editor.putInt("SettingClozeRatioIndex", mClozeRatioIndex);
                        if (textViewClozeRatio != null) textViewClozeRatio.setText(String.format(Locale.getDefault(), "%d%%", mClozeRatioIndex * 10));
                        // With the ratio back at zero the cloze toggle is hidden, as the ratio
                        // dialog does for zero.
                        if (mBtnClozeToggle != null) mBtnClozeToggle.setVisibility(View.INVISIBLE);
                    }

                    if (mBkgndMode != 0) {
                        mBkgndMode = 0;
                        editor.putInt("SettingBkMode", mBkgndMode);
                        if (textViewBkMode != null && mBkgndMode < arrayOfBkModes.length) textViewBkMode.setText(arrayOfBkModes[mBkgndMode]);

                        setupBackgroundModeAttributes();
                        refreshBackgroundModeChange();

                        // 要重新設定底色後 span style 才會生效
                        mIsAlreadySetFullText = false;
                        createSpannableFullText();
                        showContent();
                    }

                    if (shouldUpdateArticle) {
                        mIsAlreadySetFullText = false;
                        createSpannableFullText();
                        showContent();
                    }

                    // This write covers every put made after the font branch. Without it those
                    // reset values would stay only in memory.
                    editor.apply();
                }
            });
        }
    }

    // region Private Methods

    private boolean isPdfMetaXmlAvailable() {
        // 檢查 PDF 的 meta XML 是否存在
        if (GlobalBookHelper.getSharedInstance() != null && GlobalBookHelper.PDF_ENABLED) {
            // For sku "ABC" this builds "<app storage>/ABC/ABC-01-71.xml". The sku appears both as
            // the folder name and as the file name prefix.
            String strFileName = String.format("%s/%s/%s-01-71.xml", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID);
            return FileUtility.isFileExist(strFileName);
        } else return false;
    }

    // endregion
}
