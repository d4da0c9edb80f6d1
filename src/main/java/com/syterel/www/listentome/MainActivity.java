/*
 * Runs the app's main screen: three pages in a ViewPager, three tab buttons kept in step with the
 * current page, and a banner ad. It also owns one static TextToSpeech engine and a static
 * SharedPref, which other classes reach through the static setTTSSound, setTTSSpeed and
 * startSpeech methods. Those static methods only work after onCreate has run, because onCreate
 * creates the engine and initViews creates prefs. onDestroy shuts the engine down and clears both
 * references. onInit sets the language to Korean and records in TTS_KOREA whether that language is
 * usable.
 */
package com.syterel.www.listentome;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.syterel.www.listentome.adapter.MainViewPagerAdapter;
import com.syterel.www.listentome.etc.Module;
import com.syterel.www.listentome.etc.SharedPref;

import java.util.Locale;

public class MainActivity extends FragmentActivity implements TextToSpeech.OnInitListener {

    /**
     * Set to this activity in initViews and kept static so other classes can reach it;
     * restartActivity also starts the new instance through it.
     */
    public static Context mContext = null;
    private ViewPager viewPager;
    private MainViewPagerAdapter pagerAdapter;
    private Button btnMain, btnWords, btnSetting;
    /**
     * Static and shared by the static TTS methods; it is null before onCreate and again after
     * onDestroy.
     */
    private static TextToSpeech tts = null;
    /**
     * Last stored levels, read back by setTTSSound and setTTSSpeed; each stays 1 until its setter
     * first runs.
     */
    public static int tts_sound = 1;
    public static int tts_speed = 1;
    /**
     * Stays false until onInit reports a successful engine start with Korean voice data available.
     */
    public static boolean TTS_KOREA = false;
    private static SharedPref prefs = null;

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout; it
     * also creates the shared prefs used by the TTS setters.
     */
    private void initViews() {
        mContext = this;
        btnMain = findViewById(R.id.btn_main);
        btnWords = findViewById(R.id.btn_words);
        btnSetting = findViewById(R.id.btn_setting);
        viewPager = findViewById(R.id.mainViewPager);

        prefs = new SharedPref(mContext);
    }

    public static void setTTSSound() {
        // Falls back to 2 when nothing is stored, and passes the value through
        // Module.levelToFactor before it becomes the pitch.
        tts_sound = prefs.getValue("sound", 2);
        tts.setPitch(Module.levelToFactor(tts_sound));
    }

    /**
     * Works like setTTSSound, but reads the "speed" key and applies the factor as the speech rate.
     */
    public static void setTTSSpeed() {
        tts_speed = prefs.getValue("speed", 2);
        tts.setSpeechRate(Module.levelToFactor(tts_speed));
    }

    /**
     * QUEUE_ADD appends the text behind any speech already queued instead of cutting it off; the
     * null argument passes no extra parameters.
     */
    public static void startSpeech(String text) {
        tts.speak(text, TextToSpeech.QUEUE_ADD, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The status bar colour is only set on API 23 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(0xff050f10);
        }
        setContentView(R.layout.activity_main);
        // Runs before anything below touches the buttons, the pager or prefs.
        initViews();
        // The completion callback is empty, so the ad request below does not wait for
        // initialization to finish.
        MobileAds.initialize(mContext, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus Status) {}
        });
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        btnMain.setSelected(true);
        // The engine starts asynchronously; the pitch and rate calls that follow run right after
        // construction, before onInit has necessarily been called.
        tts = new TextToSpeech(this, this);
        setTTSSound();
        setTTSSpeed();
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                btnMain.setSelected(false);
                btnWords.setSelected(false);
                btnSetting.setSelected(false);
                Button btn;

                switch (i) {
                    case 0:
                        btn = btnMain;
                        break;
                    case 1:
                        btn = btnWords;
                        break;
                    case 2:
                        btn = btnSetting;
                        break;
                    default:
                        return;
                }
                btn.setSelected(true);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Page indices 0, 1 and 2 line up with the main, words and setting buttons used by the
        // listeners below.
        pagerAdapter = new MainViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        btnMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0);
            }
        });
        btnWords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1);
            }
        });
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(2);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop drops any queued speech before shutdown releases the engine; nulling the static
        // field leaves no reference to the dead engine.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (prefs != null) {
            prefs = null;
        }
    }

    @Override
    public void onInit(int status) {
        // Only a successful start changes TTS_KOREA; on failure it keeps its previous value.
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.KOREA);
            Log.e("lang:", String.valueOf(result));
            // Only missing data and unsupported language count as unavailable; every other result
            // of setLanguage sets the flag to true.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                TTS_KOREA = false;
                Log.e("korean:", "false");
            } else {
                TTS_KOREA = true;
                Log.e("korean:", "true");
            }
        }
    }

    /**
     * Starts a fresh MainActivity and finishes this one, so the new instance runs onCreate again
     * and rereads the stored sound and speed levels.
     */
    public void restartActivity() {
        Intent intent = new Intent(mContext, MainActivity.class);
        mContext.startActivity(intent);
        MainActivity.this.finish();
    }
}
