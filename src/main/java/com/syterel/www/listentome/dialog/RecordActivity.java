/*
 * Records microphone audio as raw 16-bit mono samples at 22050 Hz into one file in the app's data
 * directory, while showing a running timer. The record button toggles the volatile recording flag.
 * startRecord launches a RecordTask, whose loop writes samples until stopRecording clears the
 * flag; its onPostExecute then hides the wait dialog and enables play and save. Five radio rows
 * choose a factor (0.8, 1.0, 1.2, 1.5 or 2.0), which is stored as an index under the "record" key.
 * The play and save buttons hand the same WordInfo to RecordPlayPopup and RecordSavePopup. Every
 * recording overwrites the same sample.pcm file.
 */
package com.syterel.www.listentome.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.syterel.www.listentome.R;
import com.syterel.www.listentome.data.WordInfo;
import com.syterel.www.listentome.etc.SharedPref;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class RecordActivity extends Activity {
    private Context context;
    private TextView timerText;
    private RadioButton rbFreq1, rbFreq2, rbFreq3, rbFreq4, rbFreq5;
    private Button recordButton, playButton, saveButton;
    private ProgressDialog waitDialog;
    /**
     * Value of elapsedRealtime when recording starts; formatElapsedTime measures from it.
     */
    private long startTime;
    /**
     * A new instance is made for each RecordTask; play and save stay disabled until that task
     * finishes.
     */
    private WordInfo wordInfo;
    /**
     * Whole seconds from 0 to 60, computed at the end of doInBackground.
     */
    private int recordSeconds;
    private SharedPref prefs;

    //record parameters
    private double freq = 1.0;
    /**
     * At 22050 Hz mono with 16-bit samples, each second of recording adds 44100 bytes to the file.
     */
    private int sampleRate = 22050;
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Volatile because the UI thread clears it in stopRecording while the background loop in
     * doInBackground reads it.
     */
    private volatile boolean recording = false;

   /**
    * Bound to the main looper, so messages sent from the background thread are still handled on
    * the UI thread. Message 0 redraws the timer and queues itself again at once, so the display
    * keeps updating until removeMessages(0) runs; message 1 resets the text to zeros in grey.
    */
   private Handler timerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                timerText.setText(formatElapsedTime());
                timerHandler.sendEmptyMessage(0);
            } else if (msg.what == 1) {
                timerText.setText("00:00:00");
                timerText.setTextColor(0xff646464);
            }
        }
    };

    private void initViews() {
        context = this;
        timerText = findViewById(R.id.tv_timer);
        rbFreq1 = findViewById(R.id.rb_freq1);
        rbFreq2 = findViewById(R.id.rb_freq2);
        rbFreq3 = findViewById(R.id.rb_freq3);
        rbFreq4 = findViewById(R.id.rb_freq4);
        rbFreq5 = findViewById(R.id.rb_freq5);
        recordButton = findViewById(R.id.btn_isRecord);
        playButton = findViewById(R.id.btn_play);
        saveButton = findViewById(R.id.btn_save);

        prefs = new SharedPref(context);
    }

    @SuppressLint("DefaultLocale")
    private String formatElapsedTime() {
        final long lTime = SystemClock.elapsedRealtime() - startTime;
        long lStartMin = (lTime / 1000) / 60;
        long lStartSec = (lTime / 1000) % 60;
        long lStartMi = (lTime % 1000) / 10;
        return String.format("%02d:%02d:%02d", lStartMin, lStartSec, lStartMi);
    }

    /**
     * Each call with recording true resets startTime and queues another message 0; the else
     * branch's removeMessages(0) clears every queued copy, however many were sent.
     */
    private void updateRecordingState() {
        if (recording) {
            startTime = SystemClock.elapsedRealtime();
            System.out.println(startTime);
            timerHandler.sendEmptyMessage(0);
        } else {
            recordButton.setBackgroundResource(R.drawable.btn_mic_pressed);
            timerHandler.removeMessages(0);
        }
    }

    /**
     * Touches whose coordinates fall outside the decor view's hit rectangle are not dispatched at
     * all.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);

        if (!dialogBounds.contains((int) event.getX(), (int) event.getY()))
            return false;
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because window features cannot be requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_record);
        initViews();

        // Both buttons stay off until a recording has finished.
        playButton.setEnabled(false);
        saveButton.setEnabled(false);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recording) {
                    startRecord();
                } else {
                    stopRecording();
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current factor is copied right before the popup opens, so the popup plays
                // with whatever is selected now.
                wordInfo.freq = freq;
                Dialog wordDetailPopup = new RecordPlayPopup(context,wordInfo);
                wordDetailPopup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Not cancelable, so the back key and outside touches do not close the popup.
                wordDetailPopup.setCancelable(false);
                wordDetailPopup.show();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog saveWordPopup = new RecordSavePopup(context,wordInfo);
                saveWordPopup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                saveWordPopup.setCancelable(false);
                saveWordPopup.show();
            }
        });

        // Each row makes its radio button checked. The radio's listener then unchecks the other
        // four, sets freq and stores the index 0 to 4 under "record". The other radios' listeners
        // are called with false and do nothing.
        findViewById(R.id.linear_rb1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbFreq1.setChecked(true);
            }
        });
        rbFreq1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    rbFreq2.setChecked(false);
                    rbFreq3.setChecked(false);
                    rbFreq4.setChecked(false);
                    rbFreq5.setChecked(false);
                    freq = 0.8;
                    prefs.put("record", 0);
                }
            }
        });


        findViewById(R.id.linear_rb2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbFreq2.setChecked(true);
            }
        });
        rbFreq2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    rbFreq1.setChecked(false);
                    rbFreq3.setChecked(false);
                    rbFreq4.setChecked(false);
                    rbFreq5.setChecked(false);
                    freq = 1.0;
                    prefs.put("record", 1);
                }
            }
        });


        findViewById(R.id.linear_rb3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbFreq3.setChecked(true);
            }
        });
        rbFreq3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    rbFreq1.setChecked(false);
                    rbFreq2.setChecked(false);
                    rbFreq4.setChecked(false);
                    rbFreq5.setChecked(false);
                    freq = 1.2;
                    prefs.put("record", 2);
                }
            }
        });


        findViewById(R.id.linear_rb4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbFreq4.setChecked(true);
            }
        });
        rbFreq4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    rbFreq1.setChecked(false);
                    rbFreq2.setChecked(false);
                    rbFreq3.setChecked(false);
                    rbFreq5.setChecked(false);
                    freq = 1.5;
                    prefs.put("record", 3);
                }
            }
        });


        findViewById(R.id.linear_rb5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbFreq5.setChecked(true);
            }
        });
        rbFreq5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    rbFreq1.setChecked(false);
                    rbFreq2.setChecked(false);
                    rbFreq3.setChecked(false);
                    rbFreq4.setChecked(false);
                    freq = 2.0;
                    prefs.put("record", 4);
                }
            }
        });

        findViewById(R.id.btn_finsh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Restores the saved choice, with 1 (rbFreq2, factor 1.0) as the default; any stored value
        // outside 0 to 4 also falls back to rbFreq2. Checking the radio runs its listener, which
        // sets freq and writes the same index back.
        int sels = prefs.getValue("record", 1);
        RadioButton rb;
        switch (sels) {
            case 0:
                rb = rbFreq1;
                break;
            case 1:
                rb = rbFreq2;
                break;
            case 2:
                rb = rbFreq3;
                break;
            case 3:
                rb = rbFreq4;
                break;
            case 4:
                rb = rbFreq5;
                break;
            default:
                rb = rbFreq2;
        }
        rb.setChecked(true);
    }

    private RecordTask recordTask;

    /**
     * Every key returns false without calling the superclass. For the back key a toast is shown
     * first, so the finish button is the way out.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Toast.makeText(context, context.getResources().getString(R.string.string_back_to_end_message), Toast.LENGTH_SHORT).show();
            return false;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // waitDialog is nulled before stopRecording, so leaving the screen while recording stops
        // the loop without showing the dialog.
        super.onPause();
        waitDialog = null;
        if (recording) {
            stopRecording();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new dialog is built on each resume to replace the one dropped in onPause.
        waitDialog = new ProgressDialog(context);
        waitDialog.setMessage(context.getResources().getString(R.string.string_wait_message));
    }

    public void startRecord() {
        // A click after stopRecording but before the task finishes lands here, because the flag is
        // already false; the task is still RUNNING, so the click is ignored.
        if (recordTask != null && recordTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        playButton.setEnabled(false);
        saveButton.setEnabled(false);

        recordTask = new RecordTask();
        recordTask.execute();
    }

    /**
     * Clearing the flag ends the background loop once its current read returns; the wait dialog
     * stays up until onPostExecute dismisses it.
     */
    public void stopRecording() {
        recording = false;
        updateRecordingState();
        try {
            if (waitDialog != null) {
                waitDialog.show();
            }
        } catch (Exception e) {
        }
    }

    private class RecordTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Runs on the thread that creates the task, the UI thread here. It sets the flag before
         * execute, so the loop condition already holds when doInBackground starts; it also swaps
         * in the stop image and makes a new WordInfo.
         */
        public RecordTask() {
            super();
            recording = true;
            updateRecordingState();
            recordButton.setBackgroundResource(R.drawable.btn_mic_stop_pressed);
            wordInfo = new WordInfo();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Called from the background thread; the handler still runs the timer updates on the
            // main looper, and startTime is reset again here.
            recording = true;
            updateRecordingState();
            long startTimeLong = System.currentTimeMillis();
            // Directory under the app's own data path, created the first time it is missing.
            File fileDir = new File("/data/data/" + context.getPackageName() + "/record");
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            // The file name is fixed, so each recording replaces the previous one.
            wordInfo.path = "/data/data/" + context.getPackageName() + "/record/sample.pcm";
            File fSample = new File(wordInfo.path);
            try {
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
                        new FileOutputStream(fSample)));
                // getMinBufferSize returns a size in bytes; that number is used as the length of
                // the short array, so each read asks for up to that many samples.
                int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                        channelConfig, audioFormat);
                AudioRecord audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.MIC, sampleRate,
                        channelConfig, audioFormat, bufferSize);
                short[] buffer = new short[bufferSize];
                audioRecord.startRecording();
                // read returns the number of shorts filled; a negative error code makes the inner
                // loop write nothing. DataOutputStream writes each sample high byte first.
                while (recording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    for (int i = 0; i < read; i++) {
                        dos.writeShort(buffer[i]);
                    }
                }
                audioRecord.stop();
                audioRecord.release();
                long endTimeLong = System.currentTimeMillis();
                // Whole elapsed seconds, taken modulo 60. Example: 75400 ms gives 75 s, so 15. A
                // result of 0 after at least 60 s becomes 60, so 60.5 s and 120 s both give 60;
                // anything under one second gives 0.
                recordSeconds = (int) (((endTimeLong - startTimeLong) / 1000) % 60);
                if (recordSeconds == 0 && (int) ((endTimeLong - startTimeLong) / 1000) >= 60) {
                    recordSeconds = 60;
                }
                wordInfo.recordTime = recordSeconds;
                dos.close();
            } catch (Throwable t) {
                // Any failure, including failure to start the recorder, is only logged; the task
                // still completes, so onPostExecute enables play and save.
                Log.e("AudioRecord", "Recording Failed");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
                playButton.setEnabled(true);
                saveButton.setEnabled(true);
            } catch (Exception e) {
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            timerText.setTextColor(0xff646464);
            playButton.setEnabled(false);
            saveButton.setEnabled(false);
        }
    }
}
