// Replacement server (stub) for the app's own servers: Bible downloads, static files, forum and accounts.
package com.jalbeza.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Serves, on 127.0.0.1 only:
 * GET /bible/db/NAME.zip (a zip of dataDir/bible/db/NAME.db), other files under dataDir/bible/ and
 * dataDir/static/ (with "Range: bytes=N-"), GET /captcha/ (a PNG and a Captcha-Id header), and the
 * forum and account API of {@link Forum}, seeded from dataDir/forum.json when that file exists.
 */
public final class BibleServer {
    private final HttpServer server;
    private final ExecutorService pool;
    private final File dataDir;
    private final Forum forum = new Forum();
    private final Map<String, Object[]> zips = new ConcurrentHashMap<>();

    private BibleServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        File seed = new File(dataDir, "forum.json");
        if (seed.isFile()) forum.load(seed);
        // This binds to the loopback address, so only this machine can connect, unlike the app's
        // own servers, which devices reach over the network.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bible-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the port (0 picks a free one) serving the files and seed data of dataDir. */
    public static BibleServer start(int port, File dataDir) {
        try {
            return new BibleServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The answer shown on the captcha image with this Captcha-Id, or null once it was checked. */
    public String getCaptchaAnswer(String captchaId) {
        return forum.captchas.get(captchaId);
    }

    /** The last mail the forgot-password request "sent" to this address, or null. */
    public String getMail(String email) {
        return forum.mails.get(email.toLowerCase());
    }

    public static void main(String[] args) {
        BibleServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "stubs/server-data"));
        System.out.println("Bible server at " + s.getBaseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            String path = r.path;
            if (path.startsWith("/bible/db/") && path.endsWith(".zip")
                    && new File(dataDir, path.substring(1, path.length() - 4) + ".db").isFile()) {
                sendBytes(r, "application/zip", zipOf(new File(dataDir, path.substring(1, path.length() - 4) + ".db")));
            } else if (path.startsWith("/bible/") || path.startsWith("/static/")) {
                byte[] upload = path.startsWith("/static/") ? forum.uploads.get(path.substring(8)) : null;
                File file = new File(dataDir, path.substring(1));
                File base = new File(dataDir, path.substring(1, path.indexOf('/', 1)));
                boolean inside = file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
                if (upload != null) sendBytes(r, contentType(path), upload);
                else if (inside && file.isFile()) sendBytes(r, contentType(path), Files.readAllBytes(file.toPath()));
                else r.send(404, "text/plain", "Not found".getBytes());
            } else if (path.equals("/captcha/") || path.equals("/captcha")) {
                captcha(r);
            } else {
                Map<String, Object> reply = forum.handle(r);
                if (reply == null) r.send(404, "text/plain", "Not found".getBytes());
                else r.sendJson(reply);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".m4a") || p.endsWith(".mp4")) return "audio/mp4";
        if (p.endsWith(".3gp")) return "audio/3gpp";
        if (p.endsWith(".wav")) return "audio/wav";
        if (p.endsWith(".zip")) return "application/zip";
        if (p.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    /** Sends the whole body with 200, or its tail with 206 for "Range: bytes=N-" (416 when N is past the end). */
    private static void sendBytes(Req r, String type, byte[] data) throws IOException {
        String range = r.ex.getRequestHeaders().getFirst("Range");
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null || !range.matches("bytes=\\d+-\\d*")) {
            r.send(200, type, data);
            return;
        }
        String[] ends = range.substring(6).split("-", -1);
        long from = Long.parseLong(ends[0]);
        long to = ends[1].isEmpty() ? data.length - 1 : Math.min(Long.parseLong(ends[1]), data.length - 1);
        if (from >= data.length || from > to) {
            r.ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            r.send(416, null, new byte[0]);
            return;
        }
        r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        r.send(206, type, java.util.Arrays.copyOfRange(data, (int) from, (int) to + 1));
    }

    /** The zip holding NAME.db; kept while the .db is unchanged, so a resumed download gets the same bytes. */
    private byte[] zipOf(File db) throws IOException {
        String stamp = db.lastModified() + ":" + db.length();
        Object[] cached = zips.get(db.getPath());
        if (cached != null && cached[0].equals(stamp)) return (byte[]) cached[1];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry(db.getName());
            entry.setTime(db.lastModified());
            zip.putNextEntry(entry);
            zip.write(Files.readAllBytes(db.toPath()));
            zip.closeEntry();
        }
        zips.put(db.getPath(), new Object[]{stamp, bytes.toByteArray()});
        return bytes.toByteArray();
    }

    /** A new captcha: four characters drawn on a PNG, its id in the Captcha-Id header. */
    private void captcha(Req r) throws IOException {
        String answer = Forum.randomToken("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 4);
        String id = Forum.randomToken("0123456789abcdef", 20);
        forum.captchas.put(id, answer);
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2F2E6));
        g.fillRect(0, 0, 100, 40);
        g.setColor(new Color(0xB0B0C8));
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 5; i++) {
            g.drawLine(id.charAt(i) % 100, 0, id.charAt(i + 5) * 7 % 100, 40);
        }
        g.setColor(new Color(0x202060));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        for (int i = 0; i < answer.length(); i++) {
            g.drawString(String.valueOf(answer.charAt(i)), 10 + i * 22, 28 + (i % 2) * 4);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        r.ex.getResponseHeaders().set("Captcha-Id", id);
        r.send(200, "image/png", png.toByteArray());
    }
}
