/*
 * Holds one word_table row, plus freq, which Word_DB never stores.
 */
package com.syterel.www.listentome.data;

public class WordInfo {
    public int id;
    public String word;
    public String path;//파일경로
    public int type;
    public int recordTime;
    public String time;
    public double freq;
}
