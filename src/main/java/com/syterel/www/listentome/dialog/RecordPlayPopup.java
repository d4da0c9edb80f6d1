/*
 * Plays a raw PCM recording in a dialog by streaming it through an AudioTrack on a background
 * AsyncTask, while a main-thread Handler advances a progress bar once a second. onCreate works out
 * the length from the file size and the speed, shows it, and then starts the task. The finish
 * button and the task share the volatile isPlaying flag. The task closes the dialog when it
 * returns.
 */
package com.syterel.www.listentome.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syterel.www.listentome.R;
import com.syterel.www.listentome.data.WordInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class RecordPlayPopup extends Dialog {

    private double speedFactor = 1;

    private int baseSampleRate = 22050;
    /**
     * sampleRate is fixed at construction from speedFactor, so it only sizes the buffer and opens
     * the track; the speed actually heard is set per chunk from wordInfo.freq.
     */
    private int sampleRate = (int) (baseSampleRate * speedFactor);
    private int channelCount = 2;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    private TextView lastTimeView;
    private ProgressBar progressBar;

    private int elapsedSeconds = 0;
    /**
     * Written by the click listener on the main thread and read by the playback loop on the worker
     * thread, hence volatile.
     */
    private volatile boolean isPlaying = false;
    private AudioTrack audioTrack;


    private WordInfo wordInfo;

    private int durationSeconds = 60;

    public RecordPlayPopup(@NonNull Context context, WordInfo wordInfo) {
        super(context);
        this.wordInfo = wordInfo;
    }

    /**
     * The speed is stored into the given WordInfo itself, so the caller's object keeps the new
     * freq after the dialog closes.
     */
    public RecordPlayPopup(@NonNull Context context, WordInfo wordInfo, double speed) {
        super(context);
        this.wordInfo = wordInfo;
        wordInfo.freq = speed;
    }

    private void initViews() {
        progressBar = findViewById(R.id.pb_record);
        lastTimeView = findViewById(R.id.tv_last_time);
    }

    private void closePopup() {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_record);
        initViews();

        pcmFile = new File(wordInfo.path);
        double fileSizeBits = pcmFile.length() * 8L;
        double bitsPerSecond = baseSampleRate * wordInfo.freq * channelCount * 8.0;
        Log.e("file", fileSizeBits + "   " +  bitsPerSecond);

        // Bits over bits per second, truncated: a file of 1,764,000 bytes at freq 1 is 14,112,000
        // bits over 22050 * 1 * 2 * 8 = 352,800, giving 40 seconds.
        durationSeconds = (int) (fileSizeBits / bitsPerSecond);

        // Minutes and seconds, so 75 becomes "01:15"; the value is never negative because file
        // length is not.
        String dur = String.format("%02d:%02d", durationSeconds / 60, durationSeconds % 60);

        lastTimeView.setText(dur);



        // Only clears the flag; the loop sees it after the current chunk, and then the task
        // releases the track and closes the dialog.
        findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPlaying = false;
            }
        });

        recordPlay();
    }

    private File pcmFile;

    public void recordPlay() {
        PlaybackTask task = new PlaybackTask();
        task.execute();
    }

    private class PlaybackTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            isPlaying = true;
            elapsedSeconds = 0;
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelCount, audioFormat);
            // The minimum size in bytes divided by four, used as a count of shorts, so each chunk
            // fills half the minimum buffer and the stop flag is checked often.
            int bufferSize = minBufferSize / 4;
            short[] audioData = new short[bufferSize];

            try {
                DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(pcmFile)));
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelCount, audioFormat, minBufferSize, AudioTrack.MODE_STREAM);

                Log.e("pcmTime:", String.valueOf(durationSeconds));
                progressBar.setMax(durationSeconds);
                // Posted before play starts with no delay, so the first tick moves the bar to 1 at
                // once.
                progressHandler.sendEmptyMessage(0);
                audioTrack.play();

                // The inner loop reads up to bufferSize shorts and stops early at end of file, and
                // only the i shorts read are written.
                while (isPlaying && input.available() > 0) {
                    int i = 0;
                    while (input.available() > 0 && i < bufferSize) {
                        audioData[i] = input.readShort();
                        i++;
                    }
                    // Reapplied for every chunk, so a change to wordInfo.freq during playback
                    // takes effect on the next chunk; freq 1.5 gives 33075 Hz.
                    audioTrack.setPlaybackRate((int) (baseSampleRate * wordInfo.freq));
                    audioTrack.write(audioData, 0, i);
                }
                // Also cleared when the file simply ends, which stops the progress handler from
                // reposting.
                isPlaying = false;
                input.close();
            } catch (Throwable t) {
                Log.e("AudioTrack", "Playback Failed : " + t);
            } finally {
                // Whether playback finished, was stopped or failed, the track is stopped and freed.
                if (audioTrack != null)
                    audioTrack.release();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            closePopup();
        }

    }


    /**
     * Each message advances the bar by a second and reposts itself a second later only while
     * isPlaying, so the chain ends once playback stops.
     */
    Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                elapsedSeconds++;
                progressBar.setProgress(elapsedSeconds);
                if (isPlaying)
                    sendEmptyMessageDelayed(0, 1000);
            }
        }
    };
}
