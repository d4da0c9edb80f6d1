/*
 * Starts the main screen and checks that the tabs move the pager and mark only the active tab,
 * that all three pages and the ad view appear, that the stored voice levels reach the engine, and
 * that a restart relaunches the screen.
 */
package com.syterel.www.listentome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.syterel.www.listentome.etc.SharedPref;
import com.syterel.www.listentome.fragment.MainFragment;
import com.syterel.www.listentome.fragment.SettingsFragment;
import com.syterel.www.listentome.fragment.WordsFragment;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class MainActivityTest extends AppTest {
    @Test
    public void opensThreePagesWithTabsAdAndSpeech() {
        // Stored before startMain, so the levels are already there while the screen starts.
        SharedPref prefs = new SharedPref(context);
        prefs.put("sound", 4);
        prefs.put("speed", 0);
        MainActivity activity = startMain();
        ViewPager pager = activity.findViewById(R.id.mainViewPager);
        Button[] tabs = {activity.findViewById(R.id.btn_main), activity.findViewById(R.id.btn_words),
                activity.findViewById(R.id.btn_setting)};

        Set<Class<?>> pages = new HashSet<>();
        // Visiting 0, 2, 1 and back to 0 reaches every page and ends on a page that was already
        // made.
        for (int page : new int[]{0, 2, 1, 0}) {
            tabs[page].performClick();
            idle();
            assertEquals(page, pager.getCurrentItem());
            for (int tab = 0; tab < 3; tab++)
                assertEquals(tab == page, tabs[tab].isSelected());
            // Fragments are gathered at each step because the pager may not make every page at
            // start.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
                pages.add(fragment.getClass());
        }
        assertEquals(Set.of(MainFragment.class, WordsFragment.class, SettingsFragment.class), pages);
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);

        // The engine starts with the stored pitch and speed levels, as factors times 100.
        assertEquals(150, speechParam("pitch"));
        // Sound 4 gives 0.5 + 4 × 0.25 = 1.5, hence 150; speed 0 gives 0.5, hence 50.
        assertEquals(50, speechParam("rate"));
        initSpeech(true);
        // The flag is a static field, so it keeps its value beyond this activity.
        assertTrue(MainActivity.TTS_KOREA);
    }

    @Test
    public void restartStartsANewMainScreen() {
        MainActivity activity = startMain();
        activity.restartActivity();
        // restartActivity must start a new MainActivity and finish the old one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
