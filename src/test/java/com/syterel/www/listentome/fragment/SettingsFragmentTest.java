/*
 * Opens the settings page and checks each bar against its label, its stored level and, for pitch
 * and rate, the speech engine; then the share screen, whose two targets each either start a send
 * intent to their app or toast when nothing takes it, finishing either way.
 */
package com.syterel.www.listentome.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syterel.www.listentome.AppTest;
import com.syterel.www.listentome.MainActivity;
import com.syterel.www.listentome.R;
import com.syterel.www.listentome.dialog.RecordShareActivity;
import com.syterel.www.listentome.etc.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsFragmentTest extends AppTest {
    private MainActivity activity;

    @Before
    public void open() {
        activity = startMain();
        activity.findViewById(R.id.btn_setting).performClick();
        // Idling lets the pager finish making the settings page before its views are looked up.
        idle();
    }

    /**
     * Drags the bar to each level and checks the label, the stored level and, for the voice, the
     * engine's value; then the default button.
     */
    private void checkLevels(int barId, int labelId, int labelText, int defaultId, String key, String[] factors,
                             int defaultLevel, String speechKey) {
        SeekBar bar = activity.findViewById(barId);
        TextView label = activity.findViewById(labelId);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        SharedPref prefs = new SharedPref(context);
        // Walks down from the top level and ends at 0, away from the default, so the default
        // button's effect shows.
        for (int level = factors.length - 1; level >= 0; level--) {
            bar.setProgress(level);
            // setProgress only reports onProgressChanged, so the end of a drag is sent to the
            // fragment's listener by hand.
            listener.onStopTrackingTouch(bar);
            assertEquals(string(labelText) + factors[level], label.getText().toString());
            assertEquals(level, prefs.getValue(key, -1));
            // Pitch and rate are read back as the factor times 100, rounded, so "1.75" gives 175;
            // the record bar has no engine value.
            if (speechKey != null)
                assertEquals(Math.round(Float.parseFloat(factors[level]) * 100), speechParam(speechKey));
        }
        activity.findViewById(defaultId).performClick();
        assertEquals(defaultLevel, bar.getProgress());
        assertEquals(string(labelText) + factors[defaultLevel], label.getText().toString());
        assertEquals(defaultLevel, prefs.getValue(key, -1));
        // Both voice defaults sit at level 2, factor 1.0, hence 100.
        if (speechKey != null)
            assertEquals(100, speechParam(speechKey));
    }

    /**
     * The texts of 0.5 + level × 0.25 for levels 0 to 6, as String.valueOf prints a float, so 1.0
     * keeps its ".0".
     */
    private static final String[] VOICE = {"0.5", "0.75", "1.0", "1.25", "1.5", "1.75", "2.0"};

    @Test
    public void pitchFollowsTheBar() {
        checkLevels(R.id.sb_sound, R.id.tv_sound, R.string.string_is_sound, R.id.btn_sound_default, "sound", VOICE, 2, "pitch");
    }

    @Test
    public void speedFollowsTheBar() {
        checkLevels(R.id.sb_speed, R.id.tv_speed, R.string.string_is_speed, R.id.btn_speed_default, "speed", VOICE, 2, "rate");
    }

    @Test
    public void playbackFactorFollowsTheBar() {
        // The record bar's default is level 1, factor 1.0.
        checkLevels(R.id.sb_record, R.id.tv_record, R.string.string_is_record, R.id.btn_record_default, "record",
                new String[]{"0.8", "1.0", "1.2", "1.5", "2.0"}, 1, null);
    }

    private RecordShareActivity openShare() {
        activity.findViewById(R.id.btn_share).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordShareActivity.class.getName(), open.getComponent().getClassName());
        // The share screen is built from the very intent that the button started.
        return Robolectric.buildActivity(RecordShareActivity.class, open).setup().get();
    }

    @Test
    public void sharesTheAppToKakaoAndFacebook() {
        RecordShareActivity share = openShare();
        share.findViewById(R.id.iv_kakao).performClick();
        Intent kakao = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, kakao.getAction());
        // Each send is addressed to one app's package, and the share screen closes after it.
        assertEquals("com.kakao.talk", kakao.getPackage());
        assertTrue(share.isFinishing());

        share = openShare();
        share.findViewById(R.id.iv_facebook).performClick();
        Intent facebook = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertTrue(share.isFinishing());
    }

    @Test
    public void failedSharesToast() {
        // Neither app is installed here, so nothing takes the intents.
        shadowOf((Application) context).checkActivities(true);
        // With checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException; the share screen still finishes after the toast.
        RecordShareActivity share = openShare();
        share.findViewById(R.id.iv_kakao).performClick();
        assertEquals(string(R.string.string_share_kakao_fail), toast());
        assertTrue(share.isFinishing());

        share = openShare();
        share.findViewById(R.id.iv_facebook).performClick();
        assertEquals(string(R.string.string_share_facebook_fail), toast());
        assertTrue(share.isFinishing());
    }
}
