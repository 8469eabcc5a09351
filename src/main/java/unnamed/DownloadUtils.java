package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** HTTP downloads to a file, with progress reports that can cancel the download. */
public final class DownloadUtils {
    private DownloadUtils() {
    }

    /** Opens (but does not yet connect) a GET request; headers may be null. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /** True when the response's media type, without its parameters, is one of the given types. */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String type : types) {
            if (mediaType.equals(type.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file, reporting the bytes read every progress interval and at
     * the end. Deletes the partial file when a report asks to cancel.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback)
            throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            long interval = Math.max(1, callback.getProgressInterval());
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long read = 0;
                long nextReport = interval;
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    read += n;
                    if (read >= nextReport) {
                        nextReport = read + interval;
                        cancelled = callback.onProgress(read);
                    }
                }
                if (!cancelled) {
                    cancelled = callback.onProgress(read);
                }
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            if (cancelled) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Told of the download's size and progress; onProgress returns true to cancel. */
    public interface ProgressCallback {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long totalBytesRead);
    }
}
