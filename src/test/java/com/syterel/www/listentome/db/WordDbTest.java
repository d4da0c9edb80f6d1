/*
 * Builds a version-1 word database by hand, with only id, word and time columns, then opens it
 * through Word_DB and checks that the old row survives with defaults in the newer columns and that
 * new rows store them.
 */
package com.syterel.www.listentome.db;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.syterel.www.listentome.AppTest;
import com.syterel.www.listentome.data.WordInfo;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class WordDbTest extends AppTest {
    @Test
    public void keepsVersionOneRowsWithTheNewColumns() {
        File file = context.getDatabasePath("word_DB.db");
        // The databases folder may not exist before anything has opened a database.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table word_table (id integer primary key autoincrement, word varchar(51), time TEXT)");
        old.execSQL("insert into word_table (word, time) values (?, ?)", new Object[]{"사과", "2020-01-01 10:00:00"});
        // Marks the file as version 1 so Word_DB finds an older schema to bring up to date.
        old.setVersion(1);
        old.close();

        Word_DB db = new Word_DB(context);
        List<WordInfo> rows = db.WORD_TABLE_SELECT();
        assertEquals(1, rows.size());
        WordInfo row = rows.get(0);
        assertEquals("사과", row.word);
        assertEquals("2020-01-01 10:00:00", row.time);
        assertEquals("null", row.path);
        assertEquals(0, row.type);
        assertEquals(0, row.recordTime);

        WordInfo recording = new WordInfo();
        recording.word = "녹음";
        recording.type = 1;
        recording.recordTime = 3;
        assertEquals(0, db.WORD_TABLE_INSERT(recording));
        assertEquals(3, db.WORD_TABLE_SELECT().get(1).recordTime);
    }
}
