package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a stream: asks the stream's server for its SHOUTcast-style statistics page /7.html,
 * whose body is "listeners,status,peak,max,unique,bitrate,title", and reads the sample rate from
 * the first frame of the stream itself.
 */
public class MediaSource extends BackgroundTask<String> {
    /** The answer is not a statistics line. */
    static final int NOT_STATISTICS = -1;
    /** No answer: the server could not be reached or read. */
    static final int NO_ANSWER = -2;
    /** The server answered with an HTTP error. */
    static final int HTTP_ERROR = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int MAX_PAGE = 64 * 1024;

    /**
     * A Listener that also hears of a failed lookup, on the lookup's thread, before the empty info
     * arrives: statuses NOT_STATISTICS (-1) and HTTP_ERROR (-3) come with the page the server
     * gave, NO_ANSWER (-2) with none.
     */
    public interface MediaSourceListener extends BackgroundTask.Listener {
        void onError(String html, int status);

        void onItemInfo(ItemInfo itemInfo);

        @Override
        default void onInfoLoaded(ItemInfo info) {
            onItemInfo(info);
        }
    }

    public MediaSource(Listener listener) {
        super(listener);
    }

    @Override
    protected ItemInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        String html = null;
        int status;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TrackLoadTask.TIMEOUT_MILLIS);
            connection.setReadTimeout(TrackLoadTask.TIMEOUT_MILLIS);
            // Such servers give the statistics page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            html = in == null ? "" : readPage(in);
            if (code != HttpURLConnection.HTTP_OK) {
                status = HTTP_ERROR;
            } else {
                Matcher body = BODY.matcher(html);
                String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
                if (fields.length == 7) {
                    try {
                        return new ItemInfo(fields[6], Integer.parseInt(fields[1].trim()),
                                Integer.parseInt(fields[5].trim()), TrackLoadTask.read(urls[0]).sampleRate,
                                Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[2].trim()),
                                Integer.parseInt(fields[3].trim()));
                    } catch (NumberFormatException e) {
                        // falls through to NOT_STATISTICS
                    }
                }
                status = NOT_STATISTICS;
            }
        } catch (IOException e) {
            status = NO_ANSWER;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (listener instanceof MediaSourceListener) {
            ((MediaSourceListener) listener).onError(html, status);
        }
        return ItemInfo.empty();
    }

    private static String readPage(InputStream in) throws IOException {
        try (InputStream page = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_PAGE && (n = page.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.ISO_8859_1.name());
        }
    }
}
