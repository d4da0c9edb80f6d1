/*
 * Saves the current recording under a name the user types. On save it checks the name, copies the
 * shared sample PCM file to a per-name file in the app's record/pcm directory, fills the passed
 * WordInfo and inserts it into the word database. The dialog closes only after both the copy and
 * the insert succeed. Every failure shows a message and leaves the dialog open for another try.
 */
package com.syterel.www.listentome.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.syterel.www.listentome.R;
import com.syterel.www.listentome.data.WordInfo;
import com.syterel.www.listentome.db.Word_DB;
import com.syterel.www.listentome.etc.Module;
import com.syterel.www.listentome.etc.Scantime;

import java.io.File;

public class RecordSavePopup extends Dialog {

    private EditText nameInput;
    private Context context;

    /**
     * Created in initViews, so it exists only after onCreate has run.
     */
    private Word_DB wordDb;

    private WordInfo wordInfo;

    public RecordSavePopup(@NonNull Context context, WordInfo wordInfo) {
        super(context);
        this.context = context;
        this.wordInfo = wordInfo;
    }

    private void initViews(){
        nameInput =  findViewById(R.id.edt_name);

        wordDb = new Word_DB(context);
    }

    private void closePopup(){
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_record_save);
        initViews();

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = nameInput.getText().toString();

                // The directory is made on every tap, before the name is checked, so it exists
                // even when the name is then rejected.
                String pcmDir = "/data/data/" + context.getPackageName() + "/record/pcm";
                File dir = new File(pcmDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The file is named after the recording, so a name already saved is found below.
                String filePath = dir + "/" + name + ".pcm";
                // Checks run in this order and the first match wins: an empty name, a name of
                // exactly ten characters, a name with a dot, and then a file already at filePath;
                // for "memo" the path ends in record/pcm/memo.pcm.
                if (name.equals("")) {
                    Toast.makeText(context, context.getResources().getString(R.string.string_name_input_message), Toast.LENGTH_SHORT).show();
                } else if (name.length() == 10) {
                    Toast.makeText(context, context.getResources().getString(R.string.string_name_ten_input_message), Toast.LENGTH_SHORT).show();
                } else if (name.contains(".")) {
                    Toast.makeText(context, context.getResources().getString(R.string.string_name_jun_input_message), Toast.LENGTH_SHORT).show();
                } else if (Module.isFile(filePath)) {
                    Toast.makeText(context, context.getResources().getString(R.string.string_record_popup_name_dup), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // A return of -1 from filecopy is treated as failure; any other value goes
                        // on to the database insert.
                        if (Module.filecopy("/data/data/" + context.getPackageName() + "/record/sample.pcm", filePath) != -1) {
                            // These fields are set on the caller's WordInfo object itself before
                            // the insert, so they stay set even if the insert fails.
                            wordInfo.path = filePath;
                            wordInfo.word = name;
                            wordInfo.time = Scantime.getTime();
                            wordInfo.type = 1;

                            // A -1 result is the failure case, and only success closes the dialog.
                            if (wordDb.WORD_TABLE_INSERT(wordInfo) != -1) {
                                Toast.makeText(context, context.getResources().getString(R.string.string_word_save), Toast.LENGTH_SHORT).show();

                                closePopup();
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.string_word_save_fail), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.string_word_save_fail), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // The dialog stays open, as for any failed save.
                        e.printStackTrace();
                        Toast.makeText(context, context.getResources().getString(R.string.string_word_save_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Closes without saving; a directory made by an earlier save tap is left in place.
        findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                closePopup();
            }
        });
    }
}
