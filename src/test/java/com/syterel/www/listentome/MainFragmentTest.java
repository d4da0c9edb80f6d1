/*
 * Drives the first page's controls: speaking the typed text, clearing and capping the field,
 * saving a word row, and asking for the microphone before opening the recorder.
 */
package com.syterel.www.listentome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.syterel.www.listentome.data.WordInfo;
import com.syterel.www.listentome.db.Word_DB;
import com.syterel.www.listentome.dialog.RecordActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class MainFragmentTest extends AppTest {
    private MainActivity activity;
    private EditText word;

    @Before
    public void open() {
        activity = startMain();
        word = activity.findViewById(R.id.edt_word);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void speaksTheTypedWord() {
        initSpeech(true);
        word.setText("안녕하세요");
        click(R.id.btn_speak);
        assertEquals("안녕하세요", lastSpoken());
    }

    @Test
    public void speakRefusesEmptyTextAndAMissingKoreanVoice() {
        // Before initSpeech and with an empty field, the refusal for empty text comes first.
        click(R.id.btn_speak);
        assertEquals(string(R.string.string_word_fail), toast());

        // Korean is left unavailable, so the typed text is refused and nothing reaches the engine.
        initSpeech(false);
        word.setText("사과");
        click(R.id.btn_speak);
        assertEquals(string(R.string.string_no_tts_korea), toast());
        assertNull(lastSpoken());
    }

    @Test
    public void emptiesAndLimitsTheField() {
        word.setText("사과");
        click(R.id.btn_empty);
        assertEquals("", word.getText().toString());

        word.setText("가".repeat(50));
        // The field holds 50 characters: a 51st is dropped and a toast explains why.
        word.append("나");
        assertEquals("가".repeat(50), word.getText().toString());
        assertEquals(string(R.string.string_word_fail_max), toast());
    }

    @Test
    public void savesATypedWord() {
        // Saving an empty field writes no row and shows the same refusal as speaking.
        click(R.id.btn_save);
        assertEquals(string(R.string.string_word_fail), toast());

        word.setText("바나나");
        click(R.id.btn_save);
        assertEquals(string(R.string.string_word_save), toast());
        List<WordInfo> rows = new Word_DB(context).WORD_TABLE_SELECT();
        assertEquals(1, rows.size());
        WordInfo row = rows.get(0);
        assertEquals("바나나", row.word);
        // Typed words are type 0 and store the text "null", not a null value, as their path.
        assertEquals(0, row.type);
        assertEquals("null", row.path);
        // The time follows Scantime.getTime's pattern.
        assertTrue(row.time, row.time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void recorderAsksForTheMicrophoneFirst() {
        click(R.id.btn_record);
        // Without the permission the app asks for it under request code 11 instead of opening the
        // recorder.
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf((Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.btn_record);
        // Once the permission is granted, the same button opens RecordActivity.
        assertEquals(RecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
