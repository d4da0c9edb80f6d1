/*
 * Shows the saved words and voice recordings from Word_DB in a searchable, sortable list, and lets
 * the user play, share or delete each entry. setList loads the rows whenever the fragment becomes
 * visible, sorts them by the current sortMode and hands them to WordListAdapter. Fragment and
 * adapter share two lists: allWords holds every row from the database, and shownWords is what the
 * list displays, either that same list object or the text filter's result. Sharing a recording
 * turns its raw PCM file into a WAV file through exportWav and the byte-writing helpers, then
 * sends it with an intent. Deletes remove the file of any type 1 entry, drop the database rows and
 * reload through setList.
 */
package com.syterel.www.listentome.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.syterel.www.listentome.MainActivity;
import com.syterel.www.listentome.R;
import com.syterel.www.listentome.data.WordInfo;
import com.syterel.www.listentome.db.Word_DB;
import com.syterel.www.listentome.dialog.RecordPlayPopup;
import com.syterel.www.listentome.etc.Module;
import com.syterel.www.listentome.etc.Scantime;
import com.syterel.www.listentome.etc.SharedPref;
import com.syterel.www.listentome.etc.WordComparator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Depends on setUserVisibleHint being called by its host to load data; onCreateView only builds
 * views and listeners.
 */
public class WordsFragment extends Fragment {
    private View rootView;
    private ListView listView;
    private WordListAdapter adapter;
    /**
     * Every row from the database as of the last setList; the filter always searches this list,
     * not shownWords.
     */
    private ArrayList<WordInfo> allWords;
    /**
     * The list the adapter reads; after setList it is the very same object as allWords, after a
     * search it is a separate filtered list.
     */
    private ArrayList<WordInfo> shownWords;
    /**
     * Static, but initViews replaces it with a new instance each time a view is created.
     */
    private static Word_DB wordDb;
    private Context context;
    private SharedPref sharedPref;
    private int sampleRate;
    private Button menuButton;
    /**
     * Code handed to WordComparator; 0 is the starting mode and is what the "time desc" menu item
     * sets.
     */
    private int sortMode = 0;
    public WordsFragment() {
        // Base sample rate for exported recordings, scaled later by the playback-speed factor from
        // preferences.
        sampleRate = 22050;
    }

    // 초기 생성 및 초기화
    private void initViews(){
        // Must run after rootView is inflated, since every lookup below searches that view.
        context = getContext();
        listView      = rootView.findViewById(R.id.lv_words);
        menuButton    = rootView.findViewById(R.id.btn_menu);
        searchEdit    = rootView.findViewById(R.id.edt_find_word);
        wordDb = new Word_DB(context);
        sharedPref = new SharedPref(context);
    }

    // 검색 Edit
    private EditText searchEdit;

    private void hideKeyboard() {

        // Guards calls that could arrive before initViews has found the search box.
        if (searchEdit == null)
            return;

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    // PCM 녹음 파일을 wav 파일로 변환
    private void exportWav(File inFile, File outFile, int sampleRate) throws IOException {
        // The buffer is sized to the whole input file, so the entire recording is held in memory
        // at once.
        byte[] data = new byte[(int)inFile.length()];

        DataInputStream in = null;

        try {
            in = new DataInputStream(new FileInputStream(inFile));
            in.read(data);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        // Logs half and eight times the chosen rate, e.g. 11025 and 176400 for 22050.
        Log.e("sample::",((sampleRate/2) + "  " +(8 * sampleRate)));

        DataOutputStream out = null;
        try {
            long totalAudioLen = data.length;
            // RIFF chunk size counts everything after its own 8-byte header: the remaining 36
            // header bytes plus the audio.
            long totalDataLen = totalAudioLen + 36;
            int channels = 1;
            // Mono 16-bit audio uses two bytes per sample, so 22050 Hz gives 44100 bytes per
            // second.
            long byteRate = 16 * sampleRate * channels/8;
            out = new DataOutputStream(new FileOutputStream(outFile));
            writeString(out, "RIFF"); // chunk id
            writeInt(out, (int)(totalDataLen )); // chunk size
            writeString(out, "WAVE"); // format
            writeString(out, "fmt "); // subchunk 1 id
            writeInt(out, 16); // subchunk 1 size
            writeShort(out, (short)1); // audio format (1 = PCM)
            writeShort(out, (short)channels); // number of channels
            writeInt(out, sampleRate); // sample rate
            writeInt(out, (int)byteRate); // byte rate
            writeShort(out, (short)(channels * 16/8)); // block align
            writeShort(out, (short)16); // bits per sample
            writeString(out, "data"); // subchunk 2 id
            writeInt(out, (int)totalAudioLen); // subchunk 2 size
            // An odd trailing byte in the input has no slot here, since the length is halved with
            // integer division.
            short[] s = new short[data.length / 2];
            // Each pair of input bytes is decoded as one little-endian 16-bit sample.
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
            // A freshly allocated ByteBuffer uses its default big-endian order, so putShort writes
            // each sample's high byte first, the reverse of how the input was read.
            ByteBuffer byteBuffer = ByteBuffer.allocate(s.length * 2);
            for (int i = 0; i < s.length; i++) {
                byteBuffer.putShort(s[i]);
            }
            out.write(byteBuffer.array());
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Writes the four bytes low-order first, as WAV headers need; DataOutputStream.write keeps
     * only the low 8 bits, so 16 becomes 10 00 00 00.
     */
    private void writeInt(final DataOutputStream output, final int  value) throws IOException { output.write(value >>>  0); output.write(value >>>  8); output.write(value >>> 16); output.write(value >>> 24); }
    /**
     * The short is widened to int with sign extension, but only the low 8 bits of each shift are
     * written, so negative values still come out as two correct bytes.
     */
    private void writeShort(final DataOutputStream output, final short value) throws IOException { output.write(value >>> 0); output.write(value >>> 8);  }
    /**
     * Writes only the low byte of each char, which is enough for the four-letter ASCII chunk ids.
     */
    private void writeString(final DataOutputStream output, final String value) throws IOException { for (int i = 0; i < value.length(); i++) { output.write(value.charAt(i)); } }

    // <editor-fold desc="LIFE CYCLE">
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view kept from an earlier creation may still be attached to its old container, so it
        // is detached before being replaced.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_words, container, false);
        } catch (InflateException e) {
        }

        // 클래스변수 초기화
        initViews();

        // 정렬 메뉴
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is anchored to the menu button and filled from the sort_menu resource
                // each time it opens.
                final PopupMenu menu = new PopupMenu(context, menuButton);
                getActivity().getMenuInflater().inflate(R.menu.sort_menu, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.sort_time_asc:
                                sortMode = 1;
                                break;
                            case R.id.sort_time_desc:
                                sortMode = 0;
                                break;
                            case R.id.sort_name_asc:
                                sortMode = 3;
                                break;
                            case R.id.sort_name_desc:
                                sortMode = 2;
                                break;
                            case R.id.sort_word_asc:
                                sortMode = 4;
                                break;
                            case R.id.sort_record_asc:
                                sortMode = 5;
                                break;
                        }
                        // Sorting and then reversing matches setList, so the list shows the
                        // comparator's order flipped; each menu item's code is chosen with that
                        // reversal in mind.
                        Collections.sort(allWords, new WordComparator(sortMode));
                        // allWords is reversed in place; since shownWords normally points to the
                        // same list, the change shows up without rebuilding the adapter.
                        Collections.reverse(allWords);
                        adapter.notifyDataSetChanged();
                        return false;
                    }
                });
                menu.show();
            }
        });

        // 바탕 클릭시 키보드 Hide
        rootView.findViewById(R.id.fragment_word).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the background still handles it
                // normally.
                hideKeyboard();
                return false;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    if (editable == null)
                        return;
                    // Filtering runs on the text the box holds after each change, including an
                    // empty string, which restores the full list.
                    String typed = editable.toString();
                    // The adapter exists only after setList has run once, so typing before the
                    // first load does nothing.
                    if (adapter != null) {
                        ((WordListAdapter) listView.getAdapter()).getFilter().filter(typed);
                    }
                } catch (Exception e) {

                }
            }
        });

        // 전체 삭제
        rootView.findViewById(R.id.iv_alldel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getResources().getString(R.string.string_all_delete_question))
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // and if file exists, delete file.
                                for (WordInfo wi : allWords) {
                                    if (wi.type == 1)
                                        Module.deleteFile(wi.path);
                                }
                                // Clears the whole word table; setList then reloads it, which
                                // leaves an empty list.
                                wordDb.WORD_TABLE_DELETE();
                                setList();
                                Toast.makeText(context, context.getResources().getString(R.string.string_all_delete), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setTitle(context.getResources().getString(R.string.string_delete));
                alert.show();
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so scrolling and item clicks still reach the list after the
                // keyboard is hidden.
                hideKeyboard();
                return false;
            }
        });

        return rootView;
    }
    // </editor-fold>

    public void setList() {
        // allWords is replaced before the null checks, so rows are loaded even when there is no
        // list view yet.
        allWords = wordDb.WORD_TABLE_SELECT();
        // Drops any search result: after a reload the list shows every row until the search box
        // changes again.
        shownWords = allWords;
        if (listView == null || allWords == null)
            return;
        // Applies the last chosen sort mode so a reload keeps the user's ordering.
        Collections.sort(allWords, new WordComparator(sortMode));
        Collections.reverse(shownWords);
        // A list view made again with the fragment's view gets a new adapter of its own.
        if (adapter == null || listView.getAdapter() != adapter) {
            adapter = new WordListAdapter();
            listView.setAdapter(adapter);
        } else
            adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleHint) {
        super.setUserVisibleHint(isVisibleHint);
        if(isVisibleHint) {
            // The list is refreshed each time the fragment becomes visible, picking up words added
            // elsewhere.
            setList();
        }
    }

    private class WordListAdapter extends BaseAdapter{
        private ViewHolder holder;
        Filter filter ;

        /**
         * Creating the adapter resets the displayed list to the full, unfiltered allWords.
         */
        public WordListAdapter() {
            shownWords = allWords;
        }
        /**
         * The filter is created lazily once per adapter and then reused for every query.
         */
        public Filter getFilter() {
            if(filter==null)
                filter = new WordFilter();
            return filter;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two entry types used here, 0 for a word and 1 for a recording;
            // getItemViewType must stay below this count.
            return 2;
        }

        @Override
        public int getCount() {
            return shownWords.size();
        }

        @Override
        public Object getItem(int i) {
            return shownWords.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids change whenever the list is re-sorted or
            // filtered.
            return i;
        }

        @Override
        public int getItemViewType(int pos) {
            // The stored entry type is returned directly as the view type, so any type outside 0
            // or 1 would break view recycling.
            return shownWords.get(pos).type;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Only a new row is inflated and its child views looked up; recycled rows reuse the
            // holder kept in their tag.
            if (view == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_word, null);
                holder.wordText = view.findViewById(R.id.tv_word);
                holder.timeText = view.findViewById(R.id.tv_time);
                holder.speechText = view.findViewById(R.id.tv_speech);
                holder.deleteButton = view.findViewById(R.id.btn_word_del);
                holder.typeText = view.findViewById(R.id.tv_type);
                holder.shareText = view.findViewById(R.id.tv_share);
                holder.shareLayout = view.findViewById(R.id.linear_share);
                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();

            // Listeners below capture this entry, so they are set again on every bind to follow
            // the entry a recycled row now shows.
            final WordInfo wordInfo = shownWords.get(i);
            holder.type = wordInfo.type;
            holder.wordText.setText(wordInfo.word);
            holder.timeText.setText(wordInfo.time);
            if (wordInfo.type == 1) {
                holder.typeText.setText(context.getResources().getString(R.string.string_type_record));
                holder.typeText.setTextColor(Color.RED);
                holder.shareLayout.setVisibility(View.VISIBLE);
            } else {
                holder.typeText.setText(context.getResources().getString(R.string.string_type_word));
                holder.typeText.setTextColor(Color.BLACK);
                // INVISIBLE rather than GONE keeps word rows the same height as recording rows.
                holder.shareLayout.setVisibility(View.INVISIBLE);
            }

            holder.shareText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The export folder sits under the app's private data directory and is created
                    // on first use.
                    File shareFile = new File("/data/data/" + context.getPackageName() + "/record/wav");
                    if (!shareFile.exists()) {
                        shareFile.mkdirs();
                    }
                    // The word and the current time make the file name; the time part keeps new
                    // exports from overwriting earlier ones.
                    shareFile = new File(shareFile + "/" + wordInfo.word + "_" + Scantime.getTimes() + ".wav");

                    // The content URI is built from the path alone, so it can be made before the
                    // file itself is written.
                    Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", shareFile);

                    try {
                        int defaultSpeed = sharedPref.getValue("record", 1);
                        // The WAV header records the base rate times the speed factor for the
                        // saved "record" level (default 1); a factor of 1.5, for example, gives
                        // 33075 Hz, so players run the audio at that pace.
                        exportWav(new File(wordInfo.path), shareFile, (int) (sampleRate * Module.recordLevelToFactor(defaultSpeed)));
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, contentUri);
                        share.setType("audio/x-wav");
                        startActivity(share);

                    } catch (Exception e) {
                        // Any failure in export or sharing, including a missing PCM file, ends
                        // here with a short toast instead of a crash.
                        e.printStackTrace();
                        Toast.makeText(context, "파일공유 실패", Toast.LENGTH_SHORT).show();
                    }

                }

            });

            holder.speechText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (wordInfo.type == 0) {
                        // Type 0 entries are plain words, passed as text to
                        // MainActivity.startSpeech.
                        MainActivity.startSpeech(wordInfo.word);
                    } else if (wordInfo.type == 1) {
                        int defaultSpeed = sharedPref.getValue("record", 1);
                        // Recordings open a playback dialog at the same speed factor used for
                        // export.
                        RecordPlayPopup playDia = new RecordPlayPopup(context, wordInfo, Module.recordLevelToFactor(defaultSpeed));
                        playDia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        playDia.setCancelable(false);
                        playDia.show();
                    }
                }
            });

            // 리스트 삭제 버튼의 동작을 정의합니다.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("(" + wordInfo.word + ")\n" + context.getResources().getString(R.string.string_word_delete_question))
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // and if file exists, delete file.
                                    if (wordInfo.type == 1)
                                        Module.deleteFile(wordInfo.path);

                                    // The row is deleted by its database id, then setList reloads,
                                    // so the list shows the table's new state.
                                    wordDb.WORD_TABLE_DELETE(wordInfo.id);
                                    setList();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle(context.getResources().getString(R.string.string_delete));
                    alert.show();
                }
            });

            return view;
        }

        class ViewHolder {
            TextView wordText;
            TextView timeText;
            TextView speechText;
            Button deleteButton;
            TextView typeText;
            TextView shareText;
            LinearLayout shareLayout;
            /**
             * Stores the bound entry's type alongside its views.
             */
            public int type;
        }

        private class WordFilter extends Filter{
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null or empty query returns allWords itself, not a copy, so the adapter goes
                // back to sharing the full list.
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<WordInfo> list = new ArrayList<>();

                    for (final WordInfo word: allWords){
                        // Case-insensitive substring match on the word, so "app" matches both
                        // "Apple" and "PINEAPPLE".
                        if (word.word.toUpperCase().contains(constraint.toString().toUpperCase())){
                            list.add(word);
                        }
                    }

                    results.values = list;
                    results.count = list.size();


                }
                else {
                    results.values = allWords;
                    results.count = allWords.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the UI thread after performFiltering finishes in the
                // background, so shownWords is only replaced here.
                shownWords = (ArrayList<WordInfo>) results.values;
                // An empty result marks the data invalid rather than changed, which makes the list
                // drop its current rows.
                if(results.count >0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();
            }
        }
    }
}
