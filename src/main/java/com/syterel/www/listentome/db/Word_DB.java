/*
 * Keeps recorded words in a SQLite table, word_table, with schema version 2. The insert, select
 * and both delete methods each open the database, run their SQL and close it again. The write
 * methods return 0 on success and -1 when the SQL throws. onUpgrade brings a version 1 file up to
 * date by adding the columns that version lacked.
 */
package com.syterel.www.listentome.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syterel.www.listentome.data.WordInfo;

import java.util.ArrayList;

public class Word_DB extends SQLiteOpenHelper {
    public Word_DB(Context context) {
        // Version 2: opening a file created at version 1 runs onUpgrade instead of onCreate.
        super(context, "word_DB.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no column for freq, so that field of WordInfo is never persisted.
        String create_table = "create table if not exists word_table (id integer primary key  autoincrement , word varchar(51) , path TEXT , type integer , record_time integer , time TEXT);";
        db.execSQL(create_table);
    }

    public int WORD_TABLE_INSERT(WordInfo wordinfo) {
        int result = -1;
        SQLiteDatabase db = getWritableDatabase();
        String sql;
        sql = "insert into word_table (word , path , type , record_time, time) values(? , ? , ? , ?, ? );";
        try {
            // Every value goes in as a String, so a null word, path or time is stored as the text
            // "null"; SQLite's integer affinity turns numeric text back into integers for the type
            // and record_time columns.
            db.execSQL(sql, new Object[]{String.valueOf(wordinfo.word), String.valueOf(wordinfo.path), String.valueOf(wordinfo.type), String.valueOf(wordinfo.recordTime), String.valueOf(wordinfo.time)});
            result = 0;
        } catch (Exception e) {
            result = -1;
        }
        db.close();
        return result;
    }

    /**
     * Returns an empty list when the table is empty or the query fails; if a read throws partway
     * through, the rows already read are still returned.
     */
    public ArrayList<WordInfo> WORD_TABLE_SELECT() {
        ArrayList<WordInfo> wordInfos = new ArrayList<>();
        String sql = "select id , word , path, type, record_time, time from word_table;";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor;
        try {
            cursor = db.rawQuery(sql, null);
            // An empty result skips the loop, and the cursor is still closed below.
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    WordInfo wordinfo = new WordInfo();
                    wordinfo.id = cursor.getInt(cursor.getColumnIndex("id"));
                    wordinfo.word = cursor.getString(cursor.getColumnIndex("word"));
                    wordinfo.path = cursor.getString(cursor.getColumnIndex("path"));
                    wordinfo.type = cursor.getInt(cursor.getColumnIndex("type"));
                    wordinfo.recordTime = cursor.getInt(cursor.getColumnIndex("record_time"));
                    wordinfo.time = cursor.getString(cursor.getColumnIndex("time"));
                    wordInfos.add(wordinfo);
                }
            }
            cursor.close();
        } catch (Exception e) {
        }
        db.close();
        return wordInfos;
    }

    /**
     * Removes every row; AUTOINCREMENT keeps its counter, so later inserts do not reuse old ids.
     */
    public int WORD_TABLE_DELETE() {
        int result = -1;
        SQLiteDatabase db = getWritableDatabase();
        try {
            String sql = "delete from word_table;";
            db.execSQL(sql);
            result = 0;
        } catch (Exception e) {
            result = -1;
        }
        db.close();
        return result;

    }

    /**
     * Returns 0 whenever the statement runs, even if no row has that id, because execSQL reports
     * no row count.
     */
    public int WORD_TABLE_DELETE(int id) {
        int result = -1;
        SQLiteDatabase db = getWritableDatabase();
        try {
            String sql = "delete from word_table where id = " + id + ";";
            db.execSQL(sql);
            result = 0;
        } catch (Exception e) {
        }
        db.close();
        return result;
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version 1 database is changed; the three ALTERs share one transaction, so if any
        // of them throws, endTransaction rolls back all three. Old rows get the text 'null' as
        // their path and 0 for type and record_time.
        if (oldVersion == 1){
            try {
                db.beginTransaction();
                String path = "ALTER TABLE word_table ADD COLUMN path TEXT DEFAULT 'null'";
                String type = "ALTER TABLE word_table ADD COLUMN type INTEGER DEFAULT 0";
                String recordTime = "ALTER TABLE word_table ADD COLUMN record_time INTEGER DEFAULT 0";

                db.execSQL(path);
                db.execSQL(type);
                db.execSQL(recordTime);

                db.setTransactionSuccessful();
            }catch (Exception e){
            }finally {
                db.endTransaction();
            }
        }
    }
}
