/*
 * Formats the present time in two fixed patterns; each call makes a new SimpleDateFormat, so no
 * formatter is shared between threads.
 */
package com.syterel.www.listentome.etc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Scantime {
    /**
     * The present local date and time. The fields run from year to second, so the text sorts in
     * time order.
     */
    public static String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date());
    }

    /**
     * The present moment as digits down to the millisecond, for file names.
     */
    public static String getTimes() {
        // Always seventeen digits, so names made in the same millisecond come out the same.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.KOREA).format(new Date());
    }
}
