/*
 * AsyncTask that turns a stream URL into the server's status page address and fetches it in the
 * background with five-second timeouts. It parses the page with ShoutcastInfo.parse and hands the
 * result to the DoneHandler on the UI thread. A bad URL, an answer other than 200 or any I/O error
 * gives ShoutcastInfo.empty(), so the handler never receives null.
 */
package com.velneto.lounesmatoub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the 7.html status page at the stream's host and port. */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface DoneHandler {
        void onHTML(ShoutcastInfo results);
    }

    private static final int TIMEOUT_MILLIS = 5000;

    private final DoneHandler handler;

    public ShoutcastInfoTask(DoneHandler handler) {
        this.handler = handler;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUris[0]);
            int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            // Always plain http on the stream's host and port; the stream's own path and query are
            // dropped.
            connection = (HttpURLConnection) new URL("http", stream.getHost(), port, "/7.html").openConnection();
            // These servers answer browsers with the page and players with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // The page is decoded as UTF-8 before parsing.
            return ShoutcastInfo.parse(body.toString("UTF-8"));
        } catch (Exception e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on success and on every
                // failure.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo results) {
        handler.onHTML(results);
    }
}
