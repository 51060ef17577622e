/*
 * Downloads one file per request on IntentService's single worker thread, reading the HTTP body
 * into the target path in 8 KB chunks and announcing each stage by local broadcast. Cancel
 * requests are recorded in cancelTimes from onStartCommand on the main thread, before they are
 * queued. The running download therefore sees a cancel between reads, and a queued download sees
 * it before it starts. Every broadcast is built by result, so it carries the request's url, target
 * path and cache file name for the receiver to match.
 */
package com.music.ShirleySetiaSongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast. CANCEL is acted
 * on in onStartCommand on the main thread, so it stops a download that is running or queued.
 */
public class FileDownloader extends IntentService {
    /**
     * Time of the latest cancel for each url; requests made at or before it are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because the worker thread stays busy with the
        // current download until it ends.
        if (intent != null && "com.music.ShirleySetiaSongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FROM_URI");
            if (url != null) {
                // A cancel without its own timestamp takes the current time, so it covers every
                // request for this url made up to now.
                cancelTimes.put(url, intent.getLongExtra("com.music.ShirleySetiaSongs.extra.TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        // CANCEL is still queued and later reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getAction() == null) {
            download(intent);
        }
    }

    private boolean isCancelled(String url, long requested) {
        Long cancelTime = cancelTimes.get(url);
        // For example, a request stamped 1000 is cancelled by a cancel stamped 1500, while a
        // request stamped 2000 for the same url still runs.
        return cancelTime != null && requested <= cancelTime;
    }

    /**
     * A cancelled or failed download deletes its partial file.
     */
    private void download(Intent request) {
        String fromUri = request.getStringExtra("com.music.ShirleySetiaSongs.extra.FROM_URI");
        String toPath = request.getStringExtra("com.music.ShirleySetiaSongs.extra.TO_PATH");
        // A request without a timestamp counts as 0, so any recorded cancel for its url stops it.
        long requested = request.getLongExtra("com.music.ShirleySetiaSongs.extra.TIMESTAMP", 0);
        String accept = request.getStringExtra("com.music.ShirleySetiaSongs.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable =
                request.getStringArrayListExtra("com.music.ShirleySetiaSongs.extra.UNACCEPTABLE_MIME_TYPES");

        // Checked before any network work, so a download cancelled while queued sends CANCELLED
        // without DOWNLOADING.
        if (isCancelled(fromUri, requested)) {
            send(result("com.music.ShirleySetiaSongs.FileDownloader.broadcast.CANCELLED", request));
            return;
        }
        send(result("com.music.ShirleySetiaSongs.FileDownloader.broadcast.DOWNLOADING", request));

        File file = new File(toPath);
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Cancels are seen between reads, so a stalled read must end.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status but 200 ends the download before the file is opened, with a message such
            // as "404 Not Found".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            // Only the media type part is compared, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so list entries match only when written in lower case.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(request, getString(R.string.error_unacceptable_content_type, contentType));
                return;
            }

            // getContentLength is -1 when the server sends no length, so receivers can get a
            // TOTAL_BYTES of -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            // Opening the stream creates the file, or truncates one already at that path.
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Tested after each read and before the write, so the bytes of the read that
                    // saw the cancel are dropped.
                    if (isCancelled(fromUri, requested)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress broadcasts a second.
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends a progress
                    // broadcast.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = result("com.music.ShirleySetiaSongs.FileDownloader.broadcast.PROGRESS", request);
                        progress.putExtra("com.music.ShirleySetiaSongs.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.music.ShirleySetiaSongs.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // The file may exist partly written, or not at all when the failure came before it was
            // opened.
            file.delete();
            sendError(request, e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or content
                // type.
                connection.disconnect();
            }
        }

        if (cancelled) {
            // Deleted after the inner finally has closed the streams.
            file.delete();
            send(result("com.music.ShirleySetiaSongs.FileDownloader.broadcast.CANCELLED", request));
        } else {
            Intent downloaded = result("com.music.ShirleySetiaSongs.FileDownloader.broadcast.DOWNLOADED", request);
            // The autoplay flag and intent are copied through unchanged for the receiver to act
            // on.
            PendingIntent autoplayIntent = request.getParcelableExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY_INTENT");
            downloaded.putExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY",
                    request.getBooleanExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY", false));
            downloaded.putExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
            send(downloaded);
        }
    }

    /**
     * A broadcast of the given action naming the request's url, path and cache file.
     */
    private Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ShirleySetiaSongs.extra.FROM_URI",
                request.getStringExtra("com.music.ShirleySetiaSongs.extra.FROM_URI"));
        intent.putExtra("com.music.ShirleySetiaSongs.extra.TO_PATH",
                request.getStringExtra("com.music.ShirleySetiaSongs.extra.TO_PATH"));
        intent.putExtra("com.music.ShirleySetiaSongs.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.music.ShirleySetiaSongs.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent error = result("com.music.ShirleySetiaSongs.FileDownloader.broadcast.ERROR", request);
        error.putExtra("com.music.ShirleySetiaSongs.extra.ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
