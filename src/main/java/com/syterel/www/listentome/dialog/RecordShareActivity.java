/*
 * Shows two share buttons. Each one sends an ACTION_SEND intent straight to one fixed app package
 * and then finishes the activity. The first attaches the audio file named by the caller's filePath
 * extra; the second shares a subject and a store page link as text. If starting the target fails,
 * for example because no activity handles the intent, a toast is shown before finishing.
 */
package com.syterel.www.listentome.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.syterel.www.listentome.R;

public class RecordShareActivity extends Activity {
    public static final int BufferElements2Rec = 1024;
    public static final int BytesPerElement = 2;
    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public static final int RECORDER_SAMPLERATE = 44100;

    private Context hostContext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        // Kept for the toasts inside the click listeners, where this would refer to the listener.
        hostContext = this;

        findViewById(R.id.iv_kakao).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Read at tap time from the intent that started this activity, and it may be
                // absent.
                String filePath = getIntent().getStringExtra("filePath");
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Replaces the text type set just before, so the intent is sent as audio.
                shareIntent.setType("audio/*");
                shareIntent.setPackage("com.kakao.talk");
                // The settings page passes no file, so the app is shared with no stream.
                if (filePath != null)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
                try {
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(hostContext, hostContext.getResources().getString(R.string.string_share_kakao_fail), Toast.LENGTH_SHORT).show();
                }
                // Finishes whether or not the share started, so a failure toast stays on screen
                // after the activity is gone.
                finish();
            }
        });

        findViewById(R.id.iv_facebook).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent shareintent;
                shareintent = new Intent(Intent.ACTION_SEND);
                // No stream is attached; the subject and text carry the whole share.
                shareintent.setType("text/plain");
                shareintent.setPackage("com.facebook.katana");
                shareintent.putExtra(Intent.EXTRA_SUBJECT, "Mobile Speech");
                shareintent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.syterel.www.listentome");
                try {
                    startActivity(shareintent);
                } catch (Exception e) {
                    Toast.makeText(hostContext, hostContext.getResources().getString(R.string.string_share_facebook_fail), Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });

    }
}
