/*
 * Robolectric tests that drive the reading screen's audio tools end to end against a stub magazine
 * server, which is started before each test and stopped after it. Each test calls openArticle.
 * That helper downloads and unpacks an issue through the app's own download task, then launches
 * ReadingContentActivity with catalog-style extras. The test then clicks buttons, moves the main
 * looper's clock forward with idle, and checks the current sentence index, the player's state and
 * button backgrounds. The shadow player keeps playback parameters so speed can be read back, and
 * every media source reports a 20 s duration. The choose and latestAlertMessage helpers act on the
 * most recent AlertDialog, so they only work after that dialog has been shown.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.scmagazine.ReadingToolsJobsTest.click;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.speech.SpeechRecognizer;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.MagazineServer;

/**
 * The reading screen's audio tools on an issue the app downloaded and unpacked itself (LT202601,
 * bought with its explaining course), opened with the extras the catalog sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadingAudioToolsTest.ShadowSpeedMediaPlayer.class)
public class ReadingAudioToolsTest {
    /**
     * Host part: Robolectric's MediaPlayer has no playback parameters (the native getter returns
     * null), so this keeps the speed the app sets, as a device's player does.
     */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts at 1x so the getter has a value to return before the app ever sets a speed. The
         * field is per shadow, which means per MediaPlayer.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            // Returns the object last passed to setPlaybackParams, or the 1x default.
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams p) {
            // Stores the app's params as given, so a later getPlaybackParams reads back the speed
            // the app applied.
            params = p;
        }
    }

    /**
     * A new server is created in setUp for every test and stopped in tearDown, so each test can
     * bind the same port again.
     */
    private MagazineServer server;

    @Before
    public void setUp() throws Exception {
        // Every data source reports 20000 ms of audio with no preparation delay. The sentence end
        // times these tests rely on (4.6 s, 8.5 s) fall inside that length, and a recording plays
        // for the full 20 s.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        server = MagazineServer.start(new File("stubs/data"), MagazineServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Downloads and unpacks LT202601 through the app's own task, as the bookshelf does. */
    static void downloadIssue(Activity host) throws Exception {
        // Fills the app's download URL format using the default locale, with the domain resource
        // and the id "LT202601X". The book id used elsewhere is "LT202601".
        String url = String.format(Locale.getDefault(), host.getString(R.string.url_download_content_file),
                host.getString(R.string.renberio_domain_name), "LT202601X");
        // The zip goes into app storage under the SKU name, so files unpacked here stay in place
        // for later activities in the same test.
        File zip = new File(StorageHelper.getAppStoragePath(host), "LTM2601.zip");
        // Records which of the three listener callbacks fired. It stays null until one of them
        // does, which is the condition waitFor polls.
        AtomicReference<String> outcome = new AtomicReference<>();
        new DownloadContentFileAsyncTask(host, "LT202601", null,
                new DownloadContentFileAsyncTask.DownloadContentFileListener() {
                    public void onDownloadContentFileCompleted(DownloadContentFileAsyncTask task) {
                        outcome.set("completed");
                    }

                    public void onDownloadContentFileFailure(DownloadContentFileAsyncTask task, String reason) {
                        outcome.set("failed");
                    }

                    public void onDownloadContentFileCancelled(DownloadContentFileAsyncTask task) {
                        outcome.set("cancelled");
                    }
                }).execute(url, zip.getPath());
        // Blocks until any callback runs. The assertion then fails the test by name if the outcome
        // was "failed" or "cancelled".
        BookshelfSteps.waitFor(() -> outcome.get() != null);
        assertEquals("completed", outcome.get());
    }

    /** The extras ReadingCatalogActivity.launchContentActivity sends for track 1 of LT202601. */
    static Intent contentIntent(Activity host) {
        // Book and SKU ids must match the issue downloaded in downloadIssue. The intent asks for
        // track 1 of 2, the full (not trial) book, with the explaining course bought.
        Bundle bundle = new Bundle();
        bundle.putString("BookID", "LT202601");
        bundle.putString("BookSkuID", "LTM2601");
        bundle.putBoolean("BookIsPdfMode", false);
        bundle.putBoolean("BookIsTrial", false);
        bundle.putBoolean("IsExplainingPurchased", true);
        bundle.putString("TeachingXml", "LTM2601-01-90");
        bundle.putInt("TrackIndex", 1);
        bundle.putInt("TrackCount", 2);
        bundle.putString("TrackDays", "1");
        return new Intent(host, ReadingContentActivity.class).putExtras(bundle);
    }

    static ReadingContentActivity openArticle() throws Exception {
        // A plain activity serves only as the Context for resources, storage and the intent's
        // source.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        downloadIssue(host);
        ReadingContentActivity activity = Robolectric.buildActivity(ReadingContentActivity.class,
                contentIntent(host)).setup().get();
        // Runs the work the activity posted while starting up, so the tests' first clicks find the
        // screen ready.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static MediaPlayer player(ReadingContentActivity activity) {
        // Reads the private field by name. Renaming that field in the activity breaks this helper
        // at run time, not at compile time.
        return ReflectionHelpers.getField(activity, "mMediaPlayer");
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward and runs every task due within that span. In these
        // tests this is how playback time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Picks item `which` of the latest single-choice AlertDialog and presses its button. */
    static void choose(int which, int button) {
        // Only works after an AlertDialog has been shown; the cast assumes it is an
        // android.app.AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A negative which skips item selection and just presses the button, for plain confirm
        // dialogs.
        if (which >= 0)
            shadowOf(dialog).clickOnItem(which);
        dialog.getButton(button).performClick();
        // Lets the handlers the button click posted run before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestAlertMessage() {
        // Fails with an exception if no alert has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void abRepeatPlaysFromMarkerAToMarkerB() throws Exception {
        ReadingContentActivity activity = openArticle();
        click(activity, R.id.btn_more);
        click(activity, R.id.btn_mark_ab);                 // A on sentence 0
        // After the first press the button shows the set-B icon, which confirms A was recorded on
        // sentence 0.
        assertEquals(R.drawable.bt_setb, BookshelfSteps.background(activity.findViewById(R.id.btn_mark_ab)));
        click(activity, R.id.btn_right_bar);               // to sentence 1
        click(activity, R.id.btn_more);
        click(activity, R.id.btn_mark_ab);                 // B on sentence 1
        // Once B is set, the range button switches to the A-B icon and marker B becomes visible.
        assertEquals(R.drawable.bt_playab, BookshelfSteps.background(activity.findViewById(R.id.btn_play_range)));
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.image_marker_b).getVisibility());

        click(activity, R.id.btn_play);
        // 30 steps of 500 ms make 15 s, well past sentence 1's end at 8.5 s. The index must never
        // go above 1, and backAtA must become true, which shows playback jumped back to A instead
        // of running on.
        boolean backAtA = false;
        for (int i = 0; i < 30; i++) {                     // 15 s: sentence 1 ends at 8.5 s
            idle(500);
            assertTrue("left A-B at " + player(activity).getCurrentPosition(), activity.getCrrSentenceIndex() <= 1);
            backAtA |= activity.getCrrSentenceIndex() == 0;
        }
        assertTrue(backAtA);
        // Looping back to A keeps the player running rather than stopping at B.
        assertTrue(player(activity).isPlaying());

        click(activity, R.id.btn_more);
        click(activity, R.id.btn_mark_ab);                 // third press clears A-B
        // The third press cycles A-B back to play-all.
        assertEquals(R.drawable.bt_playall, BookshelfSteps.background(activity.findViewById(R.id.btn_play_range)));
    }

    @Test
    public void bookmarkRangePlaysOnlyBookmarkedSentences() throws Exception {
        ReadingContentActivity activity = openArticle();
        click(activity, R.id.btn_right_bar);
        // Starting from sentence 0, one right-bar step reaches sentence 1. Two more steps then
        // reach sentence 3, leaving sentences 0 and 2 unmarked.
        click(activity, R.id.btn_bookmark);                // sentence 1
        click(activity, R.id.btn_right_bar);
        click(activity, R.id.btn_right_bar);
        click(activity, R.id.btn_bookmark);                // sentence 3
        click(activity, R.id.btn_play_range);
        // The range dialog is single-choice, and RANGE_BOOKMARK is the item index of the bookmark
        // range.
        choose(ReadingContentActivity.RANGE_BOOKMARK, AlertDialog.BUTTON_POSITIVE);
        assertEquals(R.drawable.bt_playmark, BookshelfSteps.background(activity.findViewById(R.id.btn_play_range)));

        click(activity, R.id.btn_play);
        boolean sawSentence1 = false;
        // Over 15 s only sentences 1 and 3 may be current, so 0 and 2 are skipped. sawSentence1
        // shows that playback reached the first bookmark.
        for (int i = 0; i < 30; i++) {
            idle(500);
            int sentence = activity.getCrrSentenceIndex();
            assertTrue("played sentence " + sentence, sentence == 1 || sentence == 3);
            sawSentence1 |= sentence == 1;
        }
        assertTrue(sawSentence1);
        assertTrue(player(activity).isPlaying());
    }

    @Test
    public void noBookmarkToPlay() throws Exception {
        ReadingContentActivity activity = openArticle();
        // Choosing the bookmark range with no bookmark is refused.
        click(activity, R.id.btn_play_range);
        choose(ReadingContentActivity.RANGE_BOOKMARK, AlertDialog.BUTTON_POSITIVE);
        // Chosen with no bookmark, the range is refused with a message, and the range icon below
        // stays play-all.
        assertEquals(activity.getString(R.string.msg_cannot_play_by_bookmark), latestAlertMessage());
        assertEquals(R.drawable.bt_playall, BookshelfSteps.background(activity.findViewById(R.id.btn_play_range)));

        // The range is kept when its last bookmark goes; Play then offers to play everything.
        click(activity, R.id.btn_bookmark);
        // Sentence 0 was bookmarked by the unnumbered click above, so this time the bookmark range
        // is accepted.
        click(activity, R.id.btn_play_range);
        choose(ReadingContentActivity.RANGE_BOOKMARK, AlertDialog.BUTTON_POSITIVE);
        // Pressing bookmark again on the same sentence removes it, leaving the bookmark range
        // selected but empty.
        click(activity, R.id.btn_bookmark);
        click(activity, R.id.btn_play);
        // Play is held back and the user is asked instead, with the player still stopped.
        assertEquals(activity.getString(R.string.msg_no_bookmark_to_play), latestAlertMessage());
        assertFalse(player(activity).isPlaying());
        // Confirming starts normal playback and puts the range back to play-all.
        choose(-1, AlertDialog.BUTTON_POSITIVE);
        assertTrue(player(activity).isPlaying());
        assertEquals(R.drawable.bt_playall, BookshelfSteps.background(activity.findViewById(R.id.btn_play_range)));
    }

    @Test
    public void repeatTimesPlayEachSentenceAgain() throws Exception {
        ReadingContentActivity activity = openArticle();
        click(activity, R.id.btn_settings);
        // The settings dialog is a plain Dialog, while the repeat-times chooser it opens is the
        // latest AlertDialog.
        android.app.Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.btn_repeat_times).performClick();
        // Item 2 reads "2 次": two repeats after the first play.
        choose(2, AlertDialog.BUTTON_POSITIVE);            // "2 次"
        assertEquals("2 次", ((TextView) settings.findViewById(R.id.text_repeat_times)).getText().toString());
        settings.findViewById(R.id.btn_close).performClick();

        click(activity, R.id.btn_play);                    // sentence 0 lasts 4.6 s
        // Three plays of 4.6 s take 13.8 s, so sentence 0 is still current at 13 s. By 14.5 s,
        // after the next 1.5 s, playback has moved to sentence 1.
        idle(13000);                                       // played once and repeated twice
        assertEquals(0, activity.getCrrSentenceIndex());
        idle(1500);
        assertEquals(1, activity.getCrrSentenceIndex());
        assertTrue(player(activity).isPlaying());
    }

    @Test
    public void playSpeedIsAppliedAndKept() throws Exception {
        ReadingContentActivity activity = openArticle();
        click(activity, R.id.btn_play);
        click(activity, R.id.btn_more);
        click(activity, R.id.btn_play_speed);
        // Item 4 of the speed list is 1.2.
        choose(4, AlertDialog.BUTTON_POSITIVE);            // 1.2
        assertEquals(1.2f, player(activity).getPlaybackParams().getSpeed(), 0.001f);

        click(activity, R.id.btn_play_speed);
        // Clicking item 6 without pressing a button already applies 1.6 to the playing audio, as a
        // preview.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        assertEquals(1.6f, player(activity).getPlaybackParams().getSpeed(), 0.001f);
        // Cancel puts back the speed chosen before the preview, not the 1x default.
        choose(-1, AlertDialog.BUTTON_NEGATIVE);           // cancel goes back to 1.2
        assertEquals(1.2f, player(activity).getPlaybackParams().getSpeed(), 0.001f);

        // The next article opened plays at the kept speed.
        activity.finish();
        // The issue is still unpacked from openArticle, so no second download is needed. The new
        // activity must take its speed from what was kept.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ReadingContentActivity next = Robolectric.buildActivity(ReadingContentActivity.class,
                contentIntent(host)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(next, R.id.btn_play);
        assertEquals(1.2f, player(next).getPlaybackParams().getSpeed(), 0.001f);
    }

    @Test
    public void sleepLearningPlaysUntilTheTimeIsUp() throws Exception {
        ReadingContentActivity activity = openArticle();
        click(activity, R.id.btn_more);
        click(activity, R.id.btn_sleep_learning);
        DialogFragment setting = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SleepLearningSetting");
        ListView times = setting.getDialog().findViewById(R.id.listview1);
        // Item 0 of the duration list is 15 minutes; the playing dialog's message then contains
        // "15".
        shadowOf(times).performItemClick(0);               // 15 minutes
        setting.getDialog().findViewById(R.id.btn_start_listening).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment playing = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SleepPlaying");
        assertTrue(playing.getDialog().isShowing());
        assertTrue(((TextView) playing.getDialog().findViewById(R.id.textview_message)).getText().toString().contains("15"));
        // 6 s passes sentence 0's 4.6 s end, so sleep learning goes on to sentence 1 instead of
        // stopping.
        idle(6000);                                        // goes on past the first sentence
        assertEquals(1, activity.getCrrSentenceIndex());
        assertTrue(player(activity).isPlaying());

        // The dialog counts wall-clock time: move its start back by the 15 minutes.
        java.util.Calendar start = ReflectionHelpers.getField(playing, "mCalBeginTime");
        // The playing dialog measures elapsed time from this Calendar, not from the looper clock.
        // Shifting it back 15 minutes makes the chosen time already spent.
        start.add(java.util.Calendar.MINUTE, -15);
        // 300 ms of looper time lets the dialog act on the elapsed time. It stops the audio,
        // resets the play icon and removes itself.
        idle(300);
        assertFalse(player(activity).isPlaying());
        assertEquals(R.drawable.bt_play, BookshelfSteps.background(activity.findViewById(R.id.btn_play)));
        assertFalse(playing.isAdded());
    }

    @Test
    public void recordYourVoiceAndPlayItBack() throws Exception {
        ReadingContentActivity activity = openArticle();
        // With the permission granted, the record button opens the panel at once instead of
        // asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(activity, R.id.btn_record);
        TextView message = activity.findViewById(R.id.textview_recording_msg);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.layout_recording_panel).getVisibility());
        assertEquals(activity.getString(R.string.msg_ready_to_record), message.getText().toString());

        click(activity, R.id.btn_record_rec);
        assertEquals(activity.getString(R.string.msg_recording), message.getText().toString());
        // The recorder belongs to the shared AudioRecorder and is read from its private field by
        // name.
        MediaRecorder recorder = ReflectionHelpers.getField(AudioRecorder.getSharedInstance(), "mRecorder");
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadowRecorder.getAudioSource());
        // What the microphone would have written.
        java.nio.file.Files.write(new File(shadowRecorder.getOutputPath()).toPath(), new byte[]{1, 2, 3});
        // The output file was written above so playback has a real file. Stop releases the
        // recorder and the panel returns to its ready message.
        click(activity, R.id.btn_record_stop);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
        assertEquals(activity.getString(R.string.msg_ready_to_record), message.getText().toString());

        // Play: the sentence once, then the recording.
        click(activity, R.id.btn_record_play);
        // Record-play first plays the current sentence through the reading player.
        assertEquals(activity.getString(R.string.msg_play_audio), message.getText().toString());
        assertTrue(player(activity).isPlaying());
        // 5 s passes sentence 0's end at 4.6 s, so the reading player stops and the recording
        // starts.
        idle(5000);                                        // sentence 0 ends at 4.6 s
        assertFalse(player(activity).isPlaying());
        assertEquals(activity.getString(R.string.msg_play_your_recording), message.getText().toString());
        // The recording plays on the AudioRecorder's own player, whose source must be the
        // recorder's output path.
        MediaPlayer recording = ReflectionHelpers.getField(AudioRecorder.getSharedInstance(), "mMediaPlayer");
        assertTrue(recording.isPlaying());
        assertEquals(DataSource.toDataSource(shadowRecorder.getOutputPath()), shadowOf(recording).getDataSource());
        // 21 s is longer than the 20 s every source reports, so the recording ends and the panel
        // goes back to ready with playback enabled.
        idle(21000);
        assertEquals(activity.getString(R.string.msg_ready_to_record), message.getText().toString());
        assertTrue(activity.findViewById(R.id.btn_record_play).isEnabled());
    }

    @Test
    public void recordingWithoutThePermission() throws Exception {
        ReadingContentActivity activity = openArticle();
        // With the permission denied, the click asks for it instead of opening the panel.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(activity, R.id.btn_record);
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.layout_recording_panel).getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request is made with request code 101 for RECORD_AUDIO. The denial below must be
        // answered with the same code.
        assertEquals(101, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // The user refuses.
        activity.onRequestPermissionsResult(101, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Runs the refusal's posted work: an alert appears and the panel stays hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.msg_no_permission_to_start_recording), latestAlertMessage());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.layout_recording_panel).getVisibility());
    }

    @Test
    public void speechRecognitionShowsWhichWordsWereSaid() throws Exception {
        ReadingContentActivity activity = openArticle();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(activity, R.id.btn_speech_recognition);
        // The dialog fragment is found by its tag and shows sentence 0's text.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Speech Recognition");
        TextView sentence = dialog.getDialog().findViewById(R.id.textview_sentence);
        assertEquals("Every morning, I drink a cup of coffee with my friend.", sentence.getText().toString());

        dialog.getDialog().findViewById(R.id.content_btn_microphone).performClick();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The recognizer is started for US English.
        assertEquals("en-US", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("every morning I drink a cup of tea with my friend")));
        // The result says "tea" where the sentence has "coffee". This lets one word be checked as
        // said and another as missed.
        shadowOf(recognizer).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();

        Spanned shown = (Spanned) sentence.getText();
        // "morning" was said and "coffee" was not, so they must carry different colors. The hint
        // text also changes to the after-result hint.
        assertEquals(0xFF00A41E, colorAt(shown, "morning"));
        assertEquals(0xFFC0C0C0, colorAt(shown, "coffee"));
        assertEquals(activity.getString(R.string.speech_recognition_microphone_hint3),
                ((TextView) dialog.getDialog().findViewById(R.id.textview_microphone_hint)).getText().toString());

        // A phrase's V-ing placeholder is no word to say, and no part of it is either.
        assertEquals(Arrays.asList("look", "forward", "to", "somebody"),
                GlobalHelper.extractEnglishWords("look forward to V-ing sb", true));
    }

    /**
     * Looks only at the first occurrence of the word. It takes the last span getSpans returns over
     * it, and throws if the word or any color span is missing.
     */
    private static int colorAt(Spanned text, String word) {
        int at = text.toString().indexOf(word);
        ForegroundColorSpan[] spans = text.getSpans(at, at + word.length(), ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }

    @Test
    public void audioFocusLossPausesAndItsReturnResumes() throws Exception {
        ReadingContentActivity activity = openArticle();
        click(activity, R.id.btn_play);
        idle(1000);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the app's last AudioFocusRequest, so the app must request
        // focus through that API when playback starts.
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();

        // A transient loss pauses the player, and the position must then stay fixed while 3 s of
        // looper time pass.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player(activity).isPlaying());
        int pausedAt = player(activity).getCurrentPosition();
        idle(3000);
        assertEquals(pausedAt, player(activity).getCurrentPosition());

        // Regaining focus resumes playback and shows the pause icon again.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player(activity).isPlaying());
        assertEquals(R.drawable.bt_pause, BookshelfSteps.background(activity.findViewById(R.id.btn_play)));
    }

    @Test
    public void incomingCallPausesTheAudio() throws Exception {
        // The screen listens to the call state on Android 11 (API 30) and older.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared by every test in the JVM. The finally block puts the saved
        // value back even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            ReadingContentActivity activity = openArticle();
            click(activity, R.id.btn_play);
            idle(1000);
            TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // A ringing call pauses the player and puts the play icon back.
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(player(activity).isPlaying());
            assertEquals(R.drawable.bt_play, BookshelfSteps.background(activity.findViewById(R.id.btn_play)));

            // During sleep learning the hang-up (idle after the call) plays again.
            click(activity, R.id.btn_more);
            // Sleep learning is started with the setting dialog's default duration.
            click(activity, R.id.btn_sleep_learning);
            ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SleepLearningSetting"))
                    .getDialog().findViewById(R.id.btn_start_listening).performClick();
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
            // Ringing followed by idle is a call ending. While sleep learning is on, that resumes
            // playback.
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(player(activity).isPlaying());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
