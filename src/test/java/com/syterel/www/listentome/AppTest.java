/*
 * Each test starts with the record folder emptied; the helpers drive the speech engine's start-up,
 * read back what it was told to say and at which pitch and rate, and run the main looper once or
 * until a condition holds.
 */
package com.syterel.www.listentome;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * What the job tests share: the app started as its launcher starts it, the main looper, the
 * toasts, and the app's record folder, which its code puts under /data/data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final File RECORD_DIR = new File("/data/data/com.syterel.www.listentome/record");
    protected Context context;

    @Before
    public void clearRecordings() {
        context = RuntimeEnvironment.getApplication();
        delete(RECORD_DIR);
    }

    private static void delete(File file) {
        // listFiles is null for a plain file or a missing path, which ends the recursion; children
        // go first because a folder is only deleted when it is empty.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    protected MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the work that start-up posted, such as fragment transactions, before the test
        // looks at views.
        idle();
        return activity;
    }

    /** Does the engine's part of start-up: reports success, with Korean available or not. */
    protected static void initSpeech(boolean korean) {
        // Availability is added before onInit fires, so whatever the listener checks already sees
        // it.
        if (korean)
            ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
        // Needs an engine already made, for example by startMain.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    protected static String lastSpoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /** The engine's pitch or rate ("pitch", "rate"), as the factor times 100. */
    protected static int speechParam(String key) {
        // Read by reflection from the engine's private mParams bundle; a factor of 1.5 shows as
        // 150.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        return params.getInt(key);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post back. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds of real time, polled every 5 ms; a condition that is never met fails the
        // test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int id) {
        return context.getString(id);
    }
}
