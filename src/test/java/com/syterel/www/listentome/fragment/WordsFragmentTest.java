/*
 * Seeds three rows, two words and a recording backed by a real PCM file, then opens the words page
 * and checks its list: newest-first order, how words and recordings look, the sort menu,
 * case-blind search, deleting one or all rows with their files, speaking a word, playing a
 * recording until stopped, rebuilding the list in a new view, and sharing a recording as a WAV
 * file. The seeded times order the rows Banana, apple, cherry.
 */
package com.syterel.www.listentome.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syterel.www.listentome.AppTest;
import com.syterel.www.listentome.MainActivity;
import com.syterel.www.listentome.R;
import com.syterel.www.listentome.data.WordInfo;
import com.syterel.www.listentome.db.Word_DB;
import com.syterel.www.listentome.dialog.RecordPlayPopup;
import com.syterel.www.listentome.etc.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

public class WordsFragmentTest extends AppTest {
    /** Four seconds of a recording at 22050 Hz: 88200 samples, 0, 1, 2, ... high byte first. */
    private static final File RECORDING = new File(RECORD_DIR, "pcm/apple.pcm");
    private MainActivity activity;
    private ListView list;

    @Before
    public void open() throws Exception {
        RECORDING.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(RECORDING))) {
            // writeShort keeps the low 16 bits, so past 32767 the values wrap to negatives.
            for (int i = 0; i < 88200; i++)
                out.writeShort(i);
        }
        // The capital B tests case-blind sorting and search.
        save("Banana", 0, "null", "2026-03-01 09:00:00");
        // Type 1 marks the recording and its path points at the file; words store the text "null".
        save("apple", 1, RECORDING.getPath(), "2026-03-02 09:00:00");
        save("cherry", 0, "null", "2026-03-03 09:00:00");
        activity = startMain();
        activity.findViewById(R.id.btn_words).performClick();
        idle();
        list = activity.findViewById(R.id.lv_words);
    }

    private void save(String word, int type, String path, String time) {
        WordInfo row = new WordInfo();
        row.word = word;
        row.type = type;
        row.path = path;
        row.time = time;
        new Word_DB(context).WORD_TABLE_INSERT(row);
    }

    private String shown() {
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            words.append(((WordInfo) list.getAdapter().getItem(i)).word).append(' ');
        return words.toString().trim();
    }

    private View row(int position) {
        // Makes a fresh row view on each call, with no view to reuse.
        return list.getAdapter().getView(position, null, list);
    }

    private void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling lets whatever the answer posts run before the checks.
        idle();
    }

    @Test
    public void showsWordsAndRecordingsNewestFirst() {
        // Newest first by the seeded times.
        assertEquals("cherry apple Banana", shown());
        TextView word = row(0).findViewById(R.id.tv_type);
        assertEquals(string(R.string.string_type_word), word.getText().toString());
        assertEquals(Color.BLACK, word.getCurrentTextColor());
        // INVISIBLE hides the share area while keeping its space in the row.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.linear_share).getVisibility());
        TextView recording = row(1).findViewById(R.id.tv_type);
        assertEquals(string(R.string.string_type_record), recording.getText().toString());
        assertEquals(Color.RED, recording.getCurrentTextColor());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.linear_share).getVisibility());
    }

    @Test
    public void sortMenuOrdersEachWay() {
        activity.findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Name sorts ignore case, so apple comes before Banana; the word and recording orders put
        // the one recording last or first.
        Object[][] orders = {{R.id.sort_time_asc, "Banana apple cherry"},
                {R.id.sort_time_desc, "cherry apple Banana"},
                {R.id.sort_name_asc, "apple Banana cherry"},
                {R.id.sort_name_desc, "cherry Banana apple"},
                {R.id.sort_word_asc, "Banana cherry apple"},
                {R.id.sort_record_asc, "apple cherry Banana"}};
        for (Object[] order : orders) {
            // The menu's listener is called directly with each item, as a tap would call it.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem((int) order[0]));
            assertEquals(order[1], shown());
        }
    }

    @Test
    public void searchKeepsMatchingWordsInAnyCase() throws Exception {
        EditText find = activity.findViewById(R.id.edt_find_word);
        find.setText("AN");
        // Once case is ignored, "AN" matches only Banana; filtering finishes later, so the list is
        // polled.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Banana", shown());
        find.setText("");
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void deletesOneRowAndItsFileOnYesOnly() {
        // Row 1 is apple, the recording, so deleting it also concerns its file.
        row(1).findViewById(R.id.btn_word_del).performClick();
        // No leaves both the row and the file.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, new Word_DB(context).WORD_TABLE_SELECT().size());
        assertTrue(RECORDING.exists());

        row(1).findViewById(R.id.btn_word_del).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Yes removes the row, refreshes the list and deletes the file.
        assertEquals("cherry Banana", shown());
        assertEquals(2, new Word_DB(context).WORD_TABLE_SELECT().size());
        assertFalse(RECORDING.exists());
    }

    @Test
    public void deletesAllRowsAndFiles() {
        activity.findViewById(R.id.iv_alldel).performClick();
        // Yes empties the table, the list and the record files.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new Word_DB(context).WORD_TABLE_SELECT().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(RECORDING.exists());
        assertEquals(string(R.string.string_all_delete), toast());
    }

    @Test
    public void speaksAListedWord() {
        // Row 0 is cherry, a word, so tapping it speaks the text.
        row(0).findViewById(R.id.tv_speech).performClick();
        assertEquals("cherry", lastSpoken());
    }

    @Test
    public void playsARecordingAtTheStoredFactorUntilStopped() throws Exception {
        // 20000 seconds at 22050 Hz, far more than the wait below could read through.
        try (RandomAccessFile file = new RandomAccessFile(RECORDING, "rw")) {
            // 44100 bytes a second: 22050 samples of two bytes each.
            file.setLength(44100L * 20000);
        }
        // Level 4 is factor 2.0.
        new SharedPref(context).put("record", 4);
        row(1).findViewById(R.id.tv_speech).performClick();
        // The popup shows those 10000 seconds as 166:40, without folding minutes into hours.
        RecordPlayPopup popup = (RecordPlayPopup) ShadowDialog.getLatestDialog();
        // Played twice as fast: 10000 seconds.
        assertEquals("166:40", ((TextView) popup.findViewById(R.id.tv_last_time)).getText().toString());
        ProgressBar progress = popup.findViewById(R.id.pb_record);
        // The bar counts seconds up to the 10000-second length; the first step arrives from other
        // work, so it is polled.
        waitFor(() -> progress.getProgress() == 1);
        assertEquals(10000, progress.getMax());
        // Three more looper seconds add three steps, taking the bar from 1 to 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(4, progress.getProgress());
        popup.findViewById(R.id.btn_finish).performClick();
        // Closing is polled, and the released track then reports STATE_UNINITIALIZED.
        waitFor(() -> !popup.isShowing());
        AudioTrack track = ReflectionHelpers.getField(popup, "audioTrack");
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void showsTheListAgainInANewView() {
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Index 1 is taken to be the words page, the second fragment the pager added.
        Fragment words = fragments.getFragments().get(1);
        // Detaching destroys the fragment's view and attaching builds a new one, so the list must
        // be filled again in the new ListView.
        fragments.beginTransaction().detach(words).commitNow();
        fragments.beginTransaction().attach(words).commitNow();
        activity.findViewById(R.id.btn_main).performClick();
        activity.findViewById(R.id.btn_words).performClick();
        idle();
        // The ListView is looked up again because the old one belongs to the destroyed view.
        list = activity.findViewById(R.id.lv_words);
        assertEquals("cherry apple Banana", shown());
    }

    @Test
    public void sharesARecordingAsWav() throws Exception {
        // Level 2 is factor 1.2, which sets the WAV's sample rate.
        new SharedPref(context).put("record", 2);
        row(1).findViewById(R.id.tv_share).performClick();

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The file is shared through the app's FileProvider authority, as a content URI.
        assertEquals("com.syterel.www.listentome.fileprovider", uri.getAuthority());
        File[] wavs = new File(RECORD_DIR, "wav").listFiles();
        assertEquals(1, wavs.length);
        // The word, an underscore, a 17-digit stamp, then .wav.
        assertTrue(wavs[0].getName(), wavs[0].getName().matches("apple_\\d{17}\\.wav"));
        assertEquals(wavs[0].getName(), uri.getLastPathSegment());

        // WAV fields are little-endian.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(wavs[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int dataBytes = 88200 * 2;
        // A 44-byte header comes before the 176400 data bytes.
        assertEquals(44 + dataBytes, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        assertEquals(36 + dataBytes, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20));      // PCM
        assertEquals(1, wav.getShort(22));      // mono
        assertEquals(26460, wav.getInt(24));    // 22050 x 1.2
        // The byte rate is 26460 × 2 for one 16-bit channel, and the block align is 2.
        assertEquals(52920, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
        assertEquals(dataBytes, wav.getInt(40));
        short[] samples = new short[88200];
        wav.position(44);
        wav.asShortBuffer().get(samples);
        // The samples read back as 0, 1, 2 and on in little-endian order, so the big-endian PCM
        // was byte-swapped into the WAV.
        for (int i = 0; i < samples.length; i++)
            assertEquals((short) i, samples[i]);
    }
}
