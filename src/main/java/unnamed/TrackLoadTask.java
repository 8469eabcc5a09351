package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** Reads the info of an audio file at a URL from the first bytes of the file. */
public class TrackLoadTask extends BackgroundTask<String> {
    static final int TIMEOUT_MILLIS = 15000;

    public TrackLoadTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ItemInfo doInBackground(String... urls) {
        return read(urls[0]);
    }

    /** The info of the audio at the URL; ItemInfo.empty() when it can't be read as MPEG audio. */
    static ItemInfo read(String url) {
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ItemInfo.empty();
            }
            try (InputStream in = connection.getInputStream()) {
                return AudioHeader.read(in, connection.getContentLengthLong());
            }
        } catch (IOException e) {
            return ItemInfo.empty();
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
