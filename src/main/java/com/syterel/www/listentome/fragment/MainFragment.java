/*
 * Provides the main screen where the user types a word of up to 50 characters and then has it
 * spoken aloud, cleared, or saved as a row in Word_DB, and where the recording screen is opened
 * once the microphone permission is held. onCreateView inflates the layout, calls initViews to
 * look up the widgets and open the database, and then wires every listener. The listeners share
 * the wordInput field and the context captured in initViews. The speak and save handlers repeat
 * the empty and 50-character checks that the text watcher enforces while typing.
 */
package com.syterel.www.listentome.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syterel.www.listentome.MainActivity;
import com.syterel.www.listentome.R;
import com.syterel.www.listentome.data.WordInfo;
import com.syterel.www.listentome.db.Word_DB;
import com.syterel.www.listentome.dialog.RecordActivity;
import com.syterel.www.listentome.etc.Scantime;

public class MainFragment extends Fragment {
    /**
     * Captured from getContext in initViews and used by every listener for resources, toasts and
     * system services, so initViews must run before any listener can fire.
     */
    private Context context;
    private EditText wordInput;
    private Button saveButton, speakButton, clearButton;
    private Word_DB wordDb;

    /**
     * Kept across onCreateView calls; a view left from an earlier creation is detached from its
     * old parent before a new one is inflated.
     */
    private View rootView;

    private void initViews() {
        context = getContext();

        speakButton = rootView.findViewById(R.id.btn_speak);
        clearButton = rootView.findViewById(R.id.btn_empty);
        saveButton = rootView.findViewById(R.id.btn_save);
        wordInput = rootView.findViewById(R.id.edt_word);

        // A new Word_DB is created against the fragment's context on every initViews call, so each
        // onCreateView gets its own instance.
        wordDb = new Word_DB(context);
    }

    /**
     * On API 23 and above without RECORD_AUDIO, this branch only makes the runtime permission
     * request with request code 11 and does not start RecordActivity. Below API 23, or when the
     * permission is already held, RecordActivity opens directly.
     */
    private void startRecordWithPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 11);
        }
        else {
            Intent intent = new Intent(context, RecordActivity.class);
            startActivity(intent);
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if(rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();

            if(parent != null)
                parent.removeView(rootView);
        }

        // If inflation throws InflateException, the exception is swallowed and rootView keeps
        // whatever value it held before.
        try {
            rootView = inflater.inflate(R.layout.fragment_main, container, false);
        }
        catch (InflateException e) {
        }

        initViews();

        rootView.findViewById(R.id.imageView3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // 녹음하기 activity 실행
        rootView.findViewById(R.id.btn_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecordWithPermission();
            }
        });

        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String speakText = wordInput.getText().toString();
                // 빈 입력과 최대 글자수 초과 예외처리
                if(speakText.equals(""))
                    Toast.makeText(context, context.getResources().getString(R.string.string_word_fail), Toast.LENGTH_SHORT).show();

                else if(speakText.length() > 50)
                    Toast.makeText(context, context.getResources().getString(R.string.string_word_fail_max), Toast.LENGTH_SHORT).show();

                else {
                    // Speech goes through static state on MainActivity: the TTS_KOREA flag decides
                    // between calling startSpeech and showing a toast that Korean TTS is
                    // unavailable; for example, "hello" (5 characters) with the flag false gives
                    // that toast.
                    if(MainActivity.TTS_KOREA)
                        MainActivity.startSpeech(speakText);
                    else
                        Toast.makeText(context, context.getResources().getString(R.string.string_no_tts_korea), Toast.LENGTH_SHORT).show();
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing to an empty string passes through the text watcher with length 0, so it
                // never triggers the trim.
                wordInput.setText("");
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // db 삽입
                WordInfo data = new WordInfo();

                long insertTableResult;

                // Validation mirrors the speak button, so an empty word or one over 50 characters
                // never reaches the database.
                data.word = wordInput.getText().toString();

                if(data.word.equals(""))
                    Toast.makeText(context, context.getResources().getString(R.string.string_word_fail), Toast.LENGTH_SHORT).show();

                else if(data.word.length() > 50)
                    Toast.makeText(context, context.getResources().getString(R.string.string_word_fail_max), Toast.LENGTH_SHORT).show();

                else {
                    // Only the word and the time come from here; type and recordTime are set to
                    // zero, and path is the four-character string "null", not a null reference.
                    data.time = Scantime.getTime();
                    data.type = 0;
                    data.recordTime = 0;
                    data.path = "null";

                    insertTableResult = wordDb.WORD_TABLE_INSERT(data);
                    // The insert result is compared only with -1 to choose the failure toast; any
                    // other value, such as a row id of 7, counts as saved.
                    if(insertTableResult != -1)
                        Toast.makeText(context, context.getResources().getString(R.string.string_word_save), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, context.getResources().getString(R.string.string_word_save_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Any touch on the root layout hides the soft keyboard using wordInput's window token;
        // returning false leaves the event unconsumed, so normal touch handling still runs.
        rootView.findViewById(R.id.fragment_main).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(wordInput.getWindowToken(),0);
                return false;
            }
        });

        // 최대 글자수 제한 50 글자
        wordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                ;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ;
            }

            @Override
            public void afterTextChanged(Editable s) {
                String string = s.toString();
                // Any text over 50 characters loses its last character. Typing the 51st
                // character leaves 50. setText re-enters this watcher, so pasting 60 characters
                // trims one at a time down to 50, with a toast each time.
                if(string.length() > 50) {
                    wordInput.setText(string.substring(0, string.length()-1));
                    Toast.makeText(context, context.getResources().getString(R.string.string_word_fail_max), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }
}
