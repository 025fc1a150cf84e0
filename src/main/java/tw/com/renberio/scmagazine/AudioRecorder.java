/*
 * Records microphone audio into one 3GP file in the app's external cache, plays that file back,
 * and reports outcomes through two listener interfaces. Each constructor call stores the new
 * object as the shared instance, so the most recently built one is returned, and null is returned
 * before any is built. Recording and playback each keep one native object that is created on
 * start, then released and nulled on stop. Both use the same path, so a new recording overwrites
 * the file that playback reads. If the cache directory is unavailable, the path stays null and
 * both start methods report failure.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;

// 錄製音效類別 (單一物件 singleton)
public class AudioRecorder {
    /**
     * Assigned by every constructor call and never cleared in this class.
     */
    private static AudioRecorder _sharedInstance = null;

    private Context mContext = null;
    private MediaRecorder mRecorder = null;
    /**
     * Absolute path of the single recording file, or null when no external cache directory exists,
     * which disables recording and playback.
     */
    private String mSavedFilename = null;
    /**
     * True from just before prepare until a failed start or stopRecording; it blocks a second
     * recorder from starting while one is active.
     */
    private boolean mIsRecording = false;
    private MediaPlayer mMediaPlayer = null;

    // 取得公用物件
    @Nullable
    public static AudioRecorder getSharedInstance() {
        return _sharedInstance;
    }

    public AudioRecorder(@NonNull Context context) {
        super();

        mContext = context;

        // Registered before the path is resolved, so an instance with a null path still becomes
        // the shared one.
        _sharedInstance = this;
        File preferDir = mContext.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is not available.
        if (preferDir != null && preferDir.exists()) {
            mSavedFilename = String.format(Locale.getDefault(), "%s/audiorecord.3gp", preferDir.getAbsolutePath());
        } else {
            mSavedFilename = null;
        }
    }

    // 開始錄製 (回呼函數設定)
    public void startRecording(int maxDuration, final AudioRecorderRecordingListener recordListener) {
        // A call made while already recording, or with no path, creates no recorder and only
        // reports failure.
        if (!mIsRecording && mSavedFilename != null) {
            // 初始化錄音設備
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setOutputFile(mSavedFilename);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The value is in milliseconds. When the limit is reached, the recorder stops by
            // itself and the info listener fires, but mIsRecording stays true and mRecorder stays
            // allocated until stopRecording runs.
            mRecorder.setMaxDuration(maxDuration);
            mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what) {
                        if (recordListener != null) {
                            recordListener.onRecordingReachMaxDuration();
                        }
                    }
                }
            });

            // Set before prepare so the catch can clear it and the branch below can pick the
            // matching callback.
            mIsRecording = true;

            // 錄音準備與開始
            try {
                mRecorder.prepare();
                mRecorder.start();
            } catch (IOException | RuntimeException e) {
                // mRecorder still holds the recorder after a failed start; stopRecording disposes
                // of it through its caught stop() and release().
                e.printStackTrace();
                mIsRecording = false;
            }

            // 執行回呼函數
            if (mIsRecording) {
                if (recordListener != null) {
                    recordListener.onRecordingStarted();
                }
            } else {
                if (recordListener != null) {
                    recordListener.onRecordingFailed();
                }
            }
        } else {
            if (recordListener != null) {
                recordListener.onRecordingFailed();
            }
        }
    }

    // 停止錄音
    public void stopRecording() {
        // Cleared first, so isRecording reports false even when stop() throws.
        mIsRecording = false;

        // 錄音設備釋放
        if (mRecorder != null) {
            try {
                // stop() throws a RuntimeException when no valid audio was captured, for example
                // right after start; catching it lets release() still run.
                mRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    // 是否正在錄音
    public boolean isRecording() {
        return mIsRecording;
    }

    // 清除錄音檔
    public void clearRecordedFile() {
        if (mSavedFilename != null) {
            FileUtility.deleteFile(mSavedFilename);
        }
    }

    // 開始播放錄音 (回呼函數設定)
    public void startPlaying(final AudioRecorderPlaybackListener playbackListener) {
        // Checked before any player is allocated, so a missing file costs nothing and only reports
        // failure.
        if (mSavedFilename == null || !FileUtility.isFileExist(mSavedFilename)) {
            if (playbackListener != null) {
                playbackListener.onPlayRecordedAudioFailed();
            }

            return;
        }

        // 初始化
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // 開始播放
        boolean isSuccessfullyPlay = false;
        try {
            mMediaPlayer.setDataSource(mSavedFilename);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            isSuccessfullyPlay = true;
        } catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
            e.printStackTrace();
        }
        // 播放結束處理
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 先啟動再暫停，之後停止並釋放播放器
                mMediaPlayer.start();
                mMediaPlayer.pause();

                // stopPlaying releases and nulls mMediaPlayer, so nothing after this line may
                // touch the player.
                stopPlaying();

                if (playbackListener != null) {
                    playbackListener.onPlayRecordedAudioCompleted();
                }
            }
        });

        // 執行回呼函數
        if (isSuccessfullyPlay) {
            if (playbackListener != null) {
                playbackListener.onPlayRecordedAudioStarted();
            }
        } else {
            if (playbackListener != null) {
                playbackListener.onPlayRecordedAudioFailed();
            }
        }
    }

    // 停止播放錄音
    public void stopPlaying() {
        if (mMediaPlayer != null) {
            // Only a playing player is stopped; a paused or completed one is released directly.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    // 是否正在播放錄音
    public boolean isPlayingRecordedAudio() {
        // Becomes false after stopPlaying or completion, because mMediaPlayer is then null.
        return (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    /**
     * onRecordingStarted and onRecordingFailed are called synchronously from startRecording;
     * onRecordingReachMaxDuration comes later from the recorder's info callback.
     */
    public interface AudioRecorderRecordingListener {
        void onRecordingStarted();
        void onRecordingReachMaxDuration();
        void onRecordingFailed();
    }

    /**
     * startPlaying calls either Started or Failed once; Completed comes later, after the player
     * has already been released.
     */
    public interface AudioRecorderPlaybackListener {
        void onPlayRecordedAudioStarted();
        void onPlayRecordedAudioCompleted();
        void onPlayRecordedAudioFailed();
    }
}
