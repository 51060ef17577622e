/*
 * Fetches a stream's status page on a background task and returns the result on the main thread.
 * doInBackground turns the stream url into the page's address, reads the whole page as UTF-8 text
 * and passes it, with the icy-name header, to ShoutcastInfo.parse. onPostExecute then gives the
 * listener the parsed info, or gives it the url when the result is null.
 */
package com.music.ShirleySetiaSongs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's station status from the SHOUTcast server's "/7.html" page at the
 * stream url's scheme, host and port, and reports it. A page that cannot be read or parsed
 * reports the stream's url as bad.
 */
final class MetadataFetcher extends TrackInfoTask<String, ShoutcastInfo> {
    /**
     * Receives the station status on the main thread, or the url whose page was bad.
     */
    interface Listener {
        void onMetadata(ShoutcastInfo info);

        void onBadHtml(String url);
    }

    /**
     * Receives a fetch's outcome for one item.
     */
    interface Callback {
        void onMetadata(ShoutcastInfo info);

        void onError(String message, int errorCode);
    }

    private final Listener listener;
    private String url;

    MetadataFetcher(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Kept in a field because onPostExecute receives only the result and must still name the
        // url on failure.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Tasks run one at a time, so a server that never answers must not hold up the rest.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Such servers send the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder html = new StringBuilder();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    html.append(buffer, 0, count);
                }
            }
            // getHeaderField returns null when the server sends no icy-name header.
            return ShoutcastInfo.parse(html.toString(), connection.getHeaderField("icy-name"));
        } catch (IOException e) {
            // Any read failure, including a timeout or an unknown host, becomes null and so a
            // bad-page report.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onMetadata(info);
        } else {
            listener.onBadHtml(url);
        }
    }
}
