/*
 * Drives the recording screen with a fake microphone: recording into the sample file, choosing and
 * keeping a playback factor, playing the sample, saving it under a name, refusing bad names, and
 * the back and close buttons. Recording runs on another thread, so the tests poll real time or the
 * main looper until its results land.
 */
package com.syterel.www.listentome.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syterel.www.listentome.AppTest;
import com.syterel.www.listentome.R;
import com.syterel.www.listentome.data.WordInfo;
import com.syterel.www.listentome.db.Word_DB;
import com.syterel.www.listentome.etc.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

public class RecordActivityTest extends AppTest {
    private static final File SAMPLE = new File(RECORD_DIR, "sample.pcm");
    private RecordActivity activity;
    private AudioRecord microphone;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
    }

    /**
     * Presses the record button, lets a microphone that hears 0, 1, 2, ... fill the sample, and
     * presses it again. The timer reposts itself while recording, so the looper is not idled then.
     */
    private void record() throws Exception {
        ShadowAudioRecord.AudioRecordSource counting = new ShadowAudioRecord.AudioRecordSource() {
            // Counts on across reads, so the whole sample is one rising sequence; after 32767 it
            // wraps to -32768.
            short next;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++)
                    data[offset + i] = next++;
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(recorder -> {
            // Keeps the AudioRecord the screen made, so a test can check afterwards that it was
            // released.
            microphone = recorder;
            return counting;
        });
        activity.findViewById(R.id.btn_isRecord).performClick();
        long end = System.currentTimeMillis() + 20000;
        // Waits on real time, up to 20 seconds, until the recording thread has written 4096 bytes,
        // that is 2048 samples.
        while (SAMPLE.length() < 4096 && System.currentTimeMillis() < end)
            Thread.sleep(5);
        // Sets the clock 61230 ms past uptime: 1 minute and 1.23 seconds, which the timer shows as
        // minutes, seconds and hundredths.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 61230);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("01:01:23", ((TextView) activity.findViewById(R.id.tv_timer)).getText().toString());

        activity.findViewById(R.id.btn_isRecord).performClick();
        // Stopping finishes off the main thread, and the buttons are enabled once that work
        // reaches the looper.
        waitFor(() -> activity.findViewById(R.id.btn_save).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_play).isEnabled());
    }

    @Test
    public void recordsTheMicrophoneIntoTheSample() throws Exception {
        assertFalse(activity.findViewById(R.id.btn_play).isEnabled());
        record();
        assertTrue(SAMPLE.length() >= 4096);
        try (DataInputStream in = new DataInputStream(new FileInputStream(SAMPLE))) {
            // DataInputStream reads high byte first, so the sample holds each value big-endian, in
            // counting order: 0, 1, 2 and on.
            for (int i = 0; i < 2048; i++)
                assertEquals((short) i, in.readShort());
        }
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
    }

    @Test
    public void keepsOnePlaybackFactorAndRestoresIt() {
        // Row i holds button i and factor i, matching the record levels 0 to 4.
        int[] rows = {R.id.linear_rb1, R.id.linear_rb2, R.id.linear_rb3, R.id.linear_rb4, R.id.linear_rb5};
        int[] buttons = {R.id.rb_freq1, R.id.rb_freq2, R.id.rb_freq3, R.id.rb_freq4, R.id.rb_freq5};
        double[] factors = {0.8, 1.0, 1.2, 1.5, 2.0};
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_freq2)).isChecked());
        for (int row = 0; row < 5; row++) {
            activity.findViewById(rows[row]).performClick();
            for (int button = 0; button < 5; button++)
                assertEquals(row == button, ((RadioButton) activity.findViewById(buttons[button])).isChecked());
            // A delta of 0 means the field must hold exactly the listed value.
            assertEquals(factors[row], (double) ReflectionHelpers.getField(activity, "freq"), 0);
            // The row index is what gets stored, not the factor.
            assertEquals(row, new SharedPref(context).getValue("record", -1));
        }

        activity.findViewById(R.id.linear_rb3).performClick();
        // A fresh screen reads the stored level 2 back, checks the third button and uses factor
        // 1.2.
        RecordActivity again = Robolectric.buildActivity(RecordActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.rb_freq3)).isChecked());
        assertEquals(1.2, (double) ReflectionHelpers.getField(again, "freq"), 0);
    }

    @Test
    public void playsTheRecordingAtTheChosenFactor() throws Exception {
        // Row 5 picks factor 2.0.
        activity.findViewById(R.id.linear_rb5).performClick();
        record();
        activity.findViewById(R.id.btn_play).performClick();
        RecordPlayPopup popup = (RecordPlayPopup) ShadowDialog.getLatestDialog();
        // Bytes over 22050 × 2.0 × 2, that is rate times factor times two bytes per sample; 4096
        // bytes give 0 seconds, shown as 00:00.
        int seconds = (int) (SAMPLE.length() / (22050 * 2.0 * 2));
        assertEquals(String.format("%02d:%02d", seconds / 60, seconds % 60), ((TextView) popup.findViewById(R.id.tv_last_time)).getText().toString());
        // The popup closes by itself once playback ends.
        waitFor(() -> !popup.isShowing());
    }

    @Test
    public void savesTheRecordingUnderItsName() throws Exception {
        record();
        activity.findViewById(R.id.btn_save).performClick();
        RecordSavePopup popup = (RecordSavePopup) ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.edt_name)).setText("연습");
        popup.findViewById(R.id.btn_save).performClick();

        assertEquals(string(R.string.string_word_save), toast());
        assertFalse(popup.isShowing());
        List<WordInfo> rows = new Word_DB(context).WORD_TABLE_SELECT();
        assertEquals(1, rows.size());
        WordInfo row = rows.get(0);
        assertEquals("연습", row.word);
        assertEquals(1, row.type);
        // Saved recordings go under pcm/ in the record folder, named after the entered text.
        assertEquals(RECORD_DIR + "/pcm/연습.pcm", row.path);
        // The saved file is a byte-for-byte copy of the sample.
        assertArrayEquals(Files.readAllBytes(SAMPLE.toPath()), Files.readAllBytes(new File(row.path).toPath()));
    }

    @Test
    public void saveRefusesBadNamesAndStaysOpen() {
        RecordSavePopup popup = new RecordSavePopup(activity, new WordInfo());
        popup.show();
        EditText name = popup.findViewById(R.id.edt_name);
        // An empty name, a ten-letter name and a name holding a dot are each refused with their
        // own message.
        String[][] cases = {{"", string(R.string.string_name_input_message)},
                {"abcdefghij", string(R.string.string_name_ten_input_message)},
                {"a.b", string(R.string.string_name_jun_input_message)}};
        for (String[] bad : cases) {
            name.setText(bad[0]);
            popup.findViewById(R.id.btn_save).performClick();
            assertEquals(bad[1], toast());
        }

        // A recording saved earlier under that name already holds the file.
        name.setText("dup");
        // mkdirs makes dup.pcm a folder, and even that counts as taken.
        new File(RECORD_DIR, "pcm/dup.pcm").mkdirs();
        popup.findViewById(R.id.btn_save).performClick();
        assertEquals(string(R.string.string_record_popup_name_dup), toast());
        assertTrue(popup.isShowing());
        assertTrue(new Word_DB(context).WORD_TABLE_SELECT().isEmpty());
    }

    @Test
    public void backStaysAndCloseLeaves() {
        // Back needs both key down and key up; it only toasts and leaves the screen open.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(string(R.string.string_back_to_end_message), toast());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btn_finsh).performClick();
        assertTrue(activity.isFinishing());
    }
}
