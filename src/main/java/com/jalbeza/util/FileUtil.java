package com.jalbeza.util;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * The whole file, or null when it cannot be read (the error is logged).
     */
    public static byte[] readDataFile(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            Log.e("appkit", file.getPath(), e);
            return null;
        }
    }

    /**
     * Replaces the file's content; false when it cannot be written (the error is logged).
     */
    public static boolean writeFile(File file, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            Log.e("appkit", file.getPath(), e);
            return false;
        }
    }
}
