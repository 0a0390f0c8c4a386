package com.melrovo.sholawatremik.albumremikterpoular;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time. A request has no action. Every reply
 * carries all the request's extras, so AudioCacheService finds its cache file, key, path and
 * autoplay intent in it: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.melrovo.sholawatremik.albumremikterpoular.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Per URI, the TIMESTAMP of its last cancel. Requests made up to then are cancelled, later
     * ones are not. Written on the main thread, read by the worker.
     */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here on the main thread, so it reaches the download that is running.
     * The CANCEL intent is still queued and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelledAt.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) return;
        try {
            if (isCancelled(intent)) {
                reply(intent, "CANCELLED");
                return;
            }
            reply(intent, "DOWNLOADING");
            File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
            if (intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) || !target.exists()) {
                if (!download(intent, target)) {
                    reply(intent, "CANCELLED");
                    return;
                }
            }
            reply(intent, "DOWNLOADED");
        } catch (IOException e) {
            Intent error = new Intent(intent);
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            reply(error, "ERROR");
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelled = cancelledAt.get(intent.getStringExtra(EXTRA_FROM_URI));
        return cancelled != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelled;
    }

    /**
     * Opens url with connect and read timeouts, so a server that stalls ends in an IOException
     * instead of blocking its caller's queue.
     */
    static URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    /**
     * Writes into a temporary file that becomes the target only when complete. Returns false when
     * cancelled.
     */
    private boolean download(Intent intent, File target) throws IOException {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) openConnection(new URL(fromUri));
        try {
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(fromUri + ": " + type);
            }
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastReport = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(intent)) return false;
                    out.write(buffer, 0, count);
                    done += count;
                    // Each PROGRESS updates a notification, so at most two a second.
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        Intent progress = new Intent(intent);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        reply(progress, "PROGRESS");
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!temp.renameTo(target)) throw new IOException("Unable to write " + target);
            return true;
        } finally {
            connection.disconnect();
            temp.delete();
        }
    }

    private void reply(Intent request, String name) {
        Intent reply = new Intent(BROADCAST_PREFIX + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
