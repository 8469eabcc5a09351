/*
 * Stand-in for an internet radio station's stream server (SHOUTcast-style), which can't be had
 * here.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves, on localhost, from one MPEG audio file:
 * <ul>
 * <li>/stream: an endless stream of that file's frames, looped, sent at the file's bitrate;</li>
 * <li>/track.mp3: the file whole, with its Content-Length;</li>
 * <li>/playlist.m3u and /playlist.pls: playlists listing /stream on this server;</li>
 * <li>/page.html: a text/html page;</li>
 * <li>/7.html: the statistics line "listeners,status,peak,max,unique,bitrate,title" of its own
 * state: the listeners of /stream now, their peak, the configured maximum, the distinct listener
 * addresses, the bitrate of the file's first frame and the current title.</li>
 * </ul>
 * A listener beyond the maximum is refused with 503.
 * Settings (system property or environment): stream.port / STREAM_PORT (default 8765, 0 picks a
 * free port), stream.file / STREAM_FILE (default stubs/audio/tone.mp3), stream.max / STREAM_MAX
 * (default 32), stream.title / STREAM_TITLE (default the file's name without extension).
 */
public final class StreamServer {
    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final byte[] file;
    private final int framesStart;
    private final int framesEnd;
    private final int bitrate;
    private final int maxListeners;
    private final String title;
    private final Set<InetAddress> listenerAddresses = new HashSet<>();
    private int listeners;
    private int peakListeners;

    public StreamServer(int port, File audioFile, int maxListeners, String title) throws IOException {
        this.file = Files.readAllBytes(audioFile.toPath());
        this.maxListeners = maxListeners;
        this.title = title;
        // The stream loops the frames only: after an ID3v2 tag, before an ID3v1 tag.
        int start = 0;
        if (file.length > 10 && file[0] == 'I' && file[1] == 'D' && file[2] == '3') {
            start = 10 + ((file[6] & 0x7F) << 21 | (file[7] & 0x7F) << 14 | (file[8] & 0x7F) << 7 | (file[9] & 0x7F));
        }
        int end = file.length;
        if (end - 128 > start && file[end - 128] == 'T' && file[end - 127] == 'A' && file[end - 126] == 'G') {
            end -= 128;
        }
        if (end - start < 4 || (file[start] & 0xFF) != 0xFF || (file[start + 1] & 0xE6) != 0xE2) {
            throw new IOException("not an MPEG layer III file: " + audioFile);
        }
        framesStart = start;
        framesEnd = end;
        int[] kbps = (file[start + 1] & 0x18) == 0x18 ? MPEG1_LAYER3_KBPS : MPEG2_LAYER3_KBPS;
        bitrate = kbps[(file[start + 2] & 0xFF) >> 4];
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        switch (exchange.getRequestURI().getPath()) {
            case "/stream":
                stream(exchange);
                break;
            case "/track.mp3":
                send(exchange, 200, "audio/mpeg", file);
                break;
            case "/playlist.m3u":
                send(exchange, 200, "audio/x-mpegurl",
                        text("#EXTM3U\n#EXTINF:-1," + title + "\n" + base + "/stream\n"));
                break;
            case "/playlist.pls":
                send(exchange, 200, "audio/x-scpls", text("[playlist]\nNumberOfEntries=1\nFile1=" + base
                        + "/stream\nTitle1=" + title + "\nLength1=-1\nVersion=2\n"));
                break;
            case "/page.html":
                send(exchange, 200, "text/html", text("<html><head><title>" + title + "</title></head><body>"
                        + "<a href=\"/stream\">" + title + "</a> <a href=\"/playlist.m3u\">M3U</a>"
                        + " <a href=\"/playlist.pls\">PLS</a></body></html>"));
                break;
            case "/7.html":
                String line;
                synchronized (this) {
                    // status 1: a source is on the air, the looped file
                    line = listeners + ",1," + peakListeners + "," + maxListeners + ","
                            + listenerAddresses.size() + "," + bitrate + "," + title;
                }
                send(exchange, 200, "text/html", text("<html><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                        + "</head><body>" + line + "</body></html>"));
                break;
            default:
                send(exchange, 404, "text/html", text("<html><body>Not found</body></html>"));
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        boolean full;
        synchronized (this) {
            full = listeners >= maxListeners;
            if (!full) {
                listeners++;
                peakListeners = Math.max(peakListeners, listeners);
                listenerAddresses.add(exchange.getRemoteAddress().getAddress());
            }
        }
        if (full) {
            send(exchange, 503, "text/html", text("<html><body>Server full</body></html>"));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        int quarterSecond = Math.max(bitrate * 1000 / 8 / 4, 1);
        try {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int pos = framesStart;
            while (true) {
                int n = Math.min(quarterSecond, framesEnd - pos);
                out.write(file, pos, n);
                out.flush();
                pos = pos + n == framesEnd ? framesStart : pos + n;
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the server stops
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String setting(String property, String environment, String fallback) {
        String value = System.getProperty(property, System.getenv(environment));
        return value != null ? value : fallback;
    }

    public static void main(String[] args) throws IOException {
        File audio = new File(setting("stream.file", "STREAM_FILE", "stubs/audio/tone.mp3"));
        String name = audio.getName().replaceFirst("\\.[^.]*$", "");
        StreamServer server = new StreamServer(Integer.parseInt(setting("stream.port", "STREAM_PORT", "8765")),
                audio, Integer.parseInt(setting("stream.max", "STREAM_MAX", "32")),
                setting("stream.title", "STREAM_TITLE", name));
        server.start();
        System.out.println("Stream server on http://localhost:" + server.getPort() + "/stream");
    }
}
