/*
 * Static helpers for the screens: they turn stored setting levels into playback and speech
 * factors, as numbers or text, and check, copy and delete files by path.
 */
package com.syterel.www.listentome.etc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Module {
    /**
     * Playback factors for the record levels 0 to 4, the same as RecordActivity's radio buttons.
     */
    private static final double[] RECORD_FACTORS = {0.8, 1.0, 1.2, 1.5, 2.0};

    /**
     * Pitch or speed level of the settings bars (0 to 6) to the TextToSpeech factor: 0.5 at 0,
     * 1.0 at the default level 2, 2.0 at 6.
     */
    public static float levelToFactor(int level) {
        return 0.5f + level * 0.25f;
    }

    public static String levelToFactorText(int level) {
        return String.valueOf(levelToFactor(level));
    }

    public static double recordLevelToFactor(int level) {
        // A level outside 0 to 4 throws ArrayIndexOutOfBoundsException; level 2 gives 1.2.
        return RECORD_FACTORS[level];
    }

    public static String recordLevelToFactorText(int level) {
        return String.valueOf(recordLevelToFactor(level));
    }

    /**
     * True for any existing path, a folder as well as a file.
     */
    public static boolean isFile(String path) {
        return new File(path).exists();
    }

    /**
     * Returns 0 when the file was copied and -1 when it could not be.
     */
    public static int filecopy(String from, String to) {
        // The target is created or truncated, and both streams close on every exit, but a failure
        // part way leaves a partly written target.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static boolean deleteFile(String path) {
        // False when the path is missing or is a folder that still holds entries.
        return new File(path).delete();
    }
}
