/*
 * Shows three seek bars for the sound, speed and record levels, each with a label and a reset
 * button, and keeps them in step with SharedPref under the keys "sound", "speed" and "record".
 * onCreateView inflates the layout, runs initViews to find the widgets and create the SharedPref,
 * sets the bar ranges and first labels, and then wires the listeners. onResume afterwards loads
 * the stored levels into the bars. Dragging a bar updates its level field and label on every step
 * but writes to SharedPref only when the touch ends; for sound and speed it then calls
 * MainActivity.setTTSSound or setTTSSpeed.
 */
package com.syterel.www.listentome.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syterel.www.listentome.MainActivity;
import com.syterel.www.listentome.R;
import com.syterel.www.listentome.dialog.RecordShareActivity;
import com.syterel.www.listentome.etc.Module;
import com.syterel.www.listentome.etc.SharedPref;

public class SettingsFragment extends Fragment {
    private Context context;
    private SeekBar soundSeekBar, speedSeekBar, recordSeekBar;
    private Button soundDefaultButton, speedDefaultButton, recordDefaultButton;
    private TextView soundTextView, speedTextView, recordTextView;
    private SharedPref sharedPref;

    /**
     * Working copies of the three levels. The starting values 2, 2 and 1 match the defaults used
     * by the reset buttons and by the onResume reads, and they label the bars until onResume loads
     * stored values.
     */
    private int
            soundLevel = 2,
            speedLevel = 2,
            recordLevel = 1;

    private View rootView;

    private void initViews() {
        context = getContext();

        soundSeekBar = rootView.findViewById(R.id.sb_sound);
        speedSeekBar = rootView.findViewById(R.id.sb_speed);
        recordSeekBar = rootView.findViewById(R.id.sb_record);
        soundDefaultButton = rootView.findViewById(R.id.btn_sound_default);
        speedDefaultButton = rootView.findViewById(R.id.btn_speed_default);
        recordDefaultButton = rootView.findViewById(R.id.btn_record_default);
        soundTextView = rootView.findViewById(R.id.tv_sound);
        speedTextView = rootView.findViewById(R.id.tv_speed);
        recordTextView = rootView.findViewById(R.id.tv_record);

        // SharedPref is created inside onCreateView, which the fragment lifecycle runs before
        // onResume, where sharedPref is first read.
        sharedPref = new SharedPref(context);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if(rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();

            if(parent != null)
                parent.removeView(rootView);
        }

        try {
            rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        }
        catch (InflateException e) {
        }

        initViews();

        // 시크바 설정
        soundSeekBar.setMax(6);
        // Sound and speed range from 0 to 6 and record from 0 to 4; these bounds cap every level
        // the listeners can store.
        speedSeekBar.setMax(6);
        recordSeekBar.setMax(4);

        // 각각의 시크바 기본값 텍스트 설정
        soundTextView.setText(context.getResources().getString(R.string.string_is_sound) + Module.levelToFactorText(soundLevel));
        // Labels start from the field defaults; onProgressChanged rewrites them whenever a bar's
        // progress changes, including changes made by setProgress in onResume.
        speedTextView.setText(context.getResources().getString(R.string.string_is_speed) + Module.levelToFactorText(speedLevel));
        recordTextView.setText(context.getResources().getString(R.string.string_is_record) + Module.recordLevelToFactorText(recordLevel));

        soundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for drags and for programmatic setProgress alike, so it only updates the
                // field and the label and leaves storing to onStopTrackingTouch.
                soundLevel = progress;

                // 값 바뀔 때마다 textview set
                soundTextView.setText(context.getResources().getString(R.string.string_is_sound) + Module.levelToFactorText(soundLevel));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ;
            }

            // 값 바뀐 후 쉐어드에 저장
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs once at the end of a drag, so a slide from 2 to 5 writes the single value 5
                // rather than every step; the preference is written before setTTSSound is called.
                sharedPref.put("sound", soundLevel);
                MainActivity.setTTSSound();
            }
        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedLevel = progress;

                // 값 바뀔 때마다 textview set
                speedTextView.setText(context.getResources().getString(R.string.string_is_speed) + Module.levelToFactorText(speedLevel));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ;
            }

            // 값 바뀐 후 쉐어드에 저장
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sharedPref.put("speed", speedLevel);
                MainActivity.setTTSSpeed();
            }
        });

        recordSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                recordLevel = progress;

                // 값 바뀔 때마다 textview set
                recordTextView.setText(context.getResources().getString(R.string.string_is_record) + Module.recordLevelToFactorText(recordLevel));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ;
            }

            // 값 바뀐 후 쉐어드에 저장
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Unlike sound and speed, the record level is only stored, with no MainActivity
                // call.
                sharedPref.put("record", recordLevel);
            }
        });

        soundDefaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference is written explicitly because setProgress never triggers
                // onStopTrackingTouch. When the bar was not already at 2, the progress change
                // still runs onProgressChanged, which sets soundLevel and the label to 2.
                sharedPref.put("sound", 2);
                soundSeekBar.setProgress(2);
                MainActivity.setTTSSound();
            }
        });

        speedDefaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharedPref.put("speed", 2);
                speedSeekBar.setProgress(2);
                MainActivity.setTTSSpeed();
            }
        });

        recordDefaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharedPref.put("record", 1);
                // Same pattern as the other reset buttons, with default 1 and no MainActivity
                // call.
                recordSeekBar.setProgress(1);
            }
        });

        rootView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens RecordShareActivity without passing any settings to it.
                startActivity(new Intent(getContext(), RecordShareActivity.class));
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each read falls back to the same default as the field initializers, so with nothing
        // stored the levels are 2, 2 and 1.
        soundLevel = sharedPref.getValue("sound", 2);
        speedLevel = sharedPref.getValue("speed", 2);
        recordLevel = sharedPref.getValue("record", 1);

        // 저장된 세팅데이터 있으면 세팅값 대입
        soundSeekBar.setProgress(soundLevel);
        // Setting progress fires onProgressChanged for any bar whose value changes, which copies
        // the level back into its field and refreshes its label.
        speedSeekBar.setProgress(speedLevel);
        recordSeekBar.setProgress(recordLevel);
    }
}
