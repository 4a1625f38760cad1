/*
 * Two helpers for ZIP archives on disk: a quick check of a file's first four bytes, and extraction
 * of every entry under a destination directory. Both open their streams in try-with-resources, so
 * files are closed on every path. isZipFile logs an I/O error and returns false, while unzipFile
 * passes the error to its caller.
 */
package com.jalbeza.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * True when the file exists and starts with a ZIP local file header ("PK\3\4").
     */
    public static boolean isZipFile(String dir, String fileName) {
        File file = new File(dir, fileName);
        // A file under four bytes cannot hold the signature, so it is rejected without being
        // opened.
        if (!file.exists() || file.length() < 4) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] header = new byte[4];
            return in.read(header) == 4 && header[0] == 'P' && header[1] == 'K' && header[2] == 3 && header[3] == 4;
        } catch (IOException e) {
            Log.e("appkit", dir + "/" + fileName, e);
            return false;
        }
    }

    /**
     * Unpacks every entry of the archive under destDir and returns the files written.
     *
     * @throws IOException when the archive cannot be read or a file cannot be written
     */
    public static List<File> unzipFile(File zip, File destDir) throws IOException {
        List<File> files = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // One buffer serves every entry; each write copies only the bytes just read.
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(destDir, entry.getName());
                // Directory entries only create folders and are left out of the returned list.
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                File parent = file.getParentFile();
                // Parents are made even when the archive has no directory entry for them, since a
                // file entry can come first.
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try (InputStream in = zipFile.getInputStream(entry);
                     OutputStream out = new FileOutputStream(file)) {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
                // Only files actually written are listed, in archive order.
                files.add(file);
            }
        }
        return files;
    }
}
