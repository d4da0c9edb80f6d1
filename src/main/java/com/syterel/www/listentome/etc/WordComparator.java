/*
 * Compares word rows by one of six orders chosen when the comparator is built; times compare as
 * text, which follows time order because of the fixed year-first format.
 */
package com.syterel.www.listentome.etc;

import com.syterel.www.listentome.data.WordInfo;

import java.util.Comparator;

/**
 * Orders for the word list, which WordsFragment reverses after sorting: 0 time ascending, 1 time
 * descending, 2 word ascending, 3 word descending, 4 recordings before words, 5 words before
 * recordings.
 */
public class WordComparator implements Comparator<WordInfo> {
    private int mode;

    public WordComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(WordInfo a, WordInfo b) {
        switch (mode) {
            case 1:
                return b.time.compareTo(a.time);
            case 2:
                // Case is ignored, so "apple" sorts before "Banana".
                return a.word.compareToIgnoreCase(b.word);
            case 3:
                return b.word.compareToIgnoreCase(a.word);
            case 4:
                return Integer.compare(b.type, a.type);
            case 5:
                return Integer.compare(a.type, b.type);
            // Mode 0 and any unknown mode fall here.
            default:
                return a.time.compareTo(b.time);
        }
    }
}
