package com.jalbeza.audio;

import static com.jalbeza.audio.AudioSupport.playUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.jalbeza.TestSupport;
import com.jalbeza.bible.VerseManager;
import com.jalbeza.dto.AudioInfo;
import com.jalbeza.stubserver.BibleServer;
import com.jalbeza.util.TaskRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the chapter download chain rests on, through AudioPlayService's download commands as
 * the audio bar sends them. The replacement server holds Genesis 1 and 2 and John 1, not the
 * chapters after them, so a chain ends with that chapter's error.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadChainTest {
    private final AudioSupport support = new AudioSupport();
    private BibleServer server;

    @Before
    public void start() {
        server = TestSupport.startServer(support.app);
        AudioLink.initBibleConfig(support.app);
    }

    @After
    public void close() {
        support.close(null);
        server.stop();
    }

    /** What a tap on the audio bar's download button sends for a KJV chapter. */
    private void tapDownload(int book, int chapter) {
        AudioInfo audio = VerseManager.getAudioUrl(support.app, book, chapter, "kjv");
        support.app.startService(new Intent(support.app, AudioPlayService.class).setAction("download")
                .putExtra("bookId", book).putExtra("chapterId", chapter).putExtra("bibleCode", "kjv")
                .putExtra("fileName", audio.getFileName()).putExtra("downloadUrl", audio.getAudioUrl()));
        support.runStartedService(AudioPlayService.class);
    }

    /** The download statuses sent for a chapter: 1 start, 2 progress, 3 error, 4 saved, 5 on disk, 6 finished. */
    private List<Integer> statuses(int book, int chapter) {
        List<Integer> statuses = new ArrayList<>();
        for (Intent event : support.audioEvents("onDownloadStatus")) {
            if (event.getIntExtra("bookId", 0) == book && event.getIntExtra("chapterId", 0) == chapter) {
                int status = (Integer) ((Object[]) event.getSerializableExtra("param"))[0];
                if (status != TaskRunner.DOWNLOAD_PROGRESS) {
                    statuses.add(status);
                }
            }
        }
        return statuses;
    }

    private static byte[] onServer(String name) throws Exception {
        return Files.readAllBytes(new File("stubs/server-data/bible/audio/kjv", name).toPath());
    }

    private File saved(int book, int chapter) {
        return new File(AudioLink.getLocalFilePath(support.app), "bible_" + book + "_" + chapter + "_kjv.mp3");
    }

    /**
     * A second tap while the first download is still connecting cancels it by an error, away from
     * the read loop that clears a cancel; the next download must still run to the end.
     */
    @Test
    public void aCancelWhileConnectingDoesNotCutTheNextDownloadShort() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            support.app.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit()
                    .putString("server_url", "http://localhost:" + silent.getLocalPort()).commit();
            tapDownload(43, 1);
            try (Socket connected = silent.accept()) {
                tapDownload(43, 1);
                playUntil("the cancelled download's end", () -> statuses(43, 1).contains(TaskRunner.DOWNLOAD_ERROR)
                        && !TaskRunner.getInstance().isDownloading.get());
            }
        }
        support.app.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putString("server_url", server.getBaseUrl()).commit();
        tapDownload(43, 1);
        playUntil("John 1 saved and John 2 asked for", () -> statuses(43, 2).contains(TaskRunner.DOWNLOAD_ERROR));
        assertArrayEquals(onServer("43_1.mp3"), Files.readAllBytes(saved(43, 1).toPath()));
    }

    @Test
    public void aChapterAlreadyOnDiskPassesTheChainOn() throws Exception {
        Files.write(saved(1, 2).toPath(), onServer("1_2.mp3"));
        tapDownload(1, 1);
        playUntil("Genesis 3 asked for", () -> statuses(1, 3).contains(TaskRunner.DOWNLOAD_ERROR));
        assertEquals(Arrays.asList(TaskRunner.DOWNLOAD_START, TaskRunner.DOWNLOAD_SUCCESS, TaskRunner.DOWNLOAD_FINISH), statuses(1, 1));
        assertEquals(Arrays.asList(TaskRunner.DOWNLOAD_FILE_EXIST, TaskRunner.DOWNLOAD_FINISH), statuses(1, 2));
    }

    /**
     * A plain server that ignores Range and streams the whole file with no length: the part on
     * disk gives way to it, and no percent is made up.
     */
    @Test
    public void aResumeFromAServerIgnoringRangeSavesTheFileOnce() throws Exception {
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            File file = new File("stubs/server-data", exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? 0 : -1);
            if (file.isFile()) {
                exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
            }
            exchange.close();
        });
        plain.start();
        try {
            support.app.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit()
                    .putString("server_url", "http://localhost:" + plain.getAddress().getPort()).commit();
            Files.write(new File(saved(43, 1) + ".tmp").toPath(), Arrays.copyOf(onServer("43_1.mp3"), 1000));
            tapDownload(43, 1);
            playUntil("John 2 asked for", () -> statuses(43, 2).contains(TaskRunner.DOWNLOAD_ERROR));
        } finally {
            plain.stop(0);
        }
        assertArrayEquals(onServer("43_1.mp3"), Files.readAllBytes(saved(43, 1).toPath()));
        for (Intent event : support.audioEvents("onDownloadStatus")) {
            Object[] param = (Object[]) event.getSerializableExtra("param");
            if (param[0].equals(TaskRunner.DOWNLOAD_PROGRESS)) {
                assertTrue("percent " + param[1], (Integer) param[1] >= 0 && (Integer) param[1] <= 100);
            }
        }
    }
}
