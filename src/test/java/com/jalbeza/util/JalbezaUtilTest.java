/*
 * Checks that JalbezaUtil.isMp3File, given a directory and a file name, judges a file by its first
 * bytes and its size. The test writes files with a chosen header padded with zeros into a temp
 * directory, then asserts the results. An ID3 header and the two bytes written to frame.mp3 pass
 * at 4096 bytes. An HTML start fails, an ID3 file of only 1024 bytes fails, and a name with no
 * file behind it fails.
 */
package com.jalbeza.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A downloaded chapter is kept as audio only when it looks like an MP3, not an error page. */
@RunWith(RobolectricTestRunner.class)
public class JalbezaUtilTest {

    /**
     * Writes size bytes, with head at the start and zeros after it; head must not be longer than
     * size, or arraycopy throws.
     */
    private static void write(File file, byte[] head, int size) throws IOException {
        byte[] data = new byte[size];
        System.arraycopy(head, 0, data, 0, head.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    @Test
    public void downloadedFileCountsAsMp3ByItsHeader() throws IOException {
        File dir = Files.createTempDirectory("audio").toFile();
        write(new File(dir, "id3.mp3"), "ID3".getBytes(), 4096);
        write(new File(dir, "frame.mp3"), new byte[]{(byte) 0xFF, (byte) 0xFB}, 4096);
        write(new File(dir, "page.mp3"), "<html>".getBytes(), 4096);
        write(new File(dir, "short.mp3"), "ID3".getBytes(), 1024);

        assertTrue(JalbezaUtil.isMp3File(dir.getPath(), "id3.mp3"));
        assertTrue(JalbezaUtil.isMp3File(dir.getPath(), "frame.mp3"));
        assertFalse(JalbezaUtil.isMp3File(dir.getPath(), "page.mp3"));
        assertFalse(JalbezaUtil.isMp3File(dir.getPath(), "short.mp3"));
        assertFalse(JalbezaUtil.isMp3File(dir.getPath(), "missing.mp3"));
    }
}
