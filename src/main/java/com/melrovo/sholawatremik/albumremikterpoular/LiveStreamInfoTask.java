package com.melrovo.sholawatremik.albumremikterpoular;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Executed with a live stream's URL. Reads the status page 7.html at the root of the stream's
 * server, <html><body>currentlisteners,status,peak,max,uniquelisteners,bitrate,songtitle</body></html>,
 * and hands back its fields. A server that answers with anything else gives a result without
 * stats whose bad html is the stream URL; a server that cannot be reached gives one without
 * either, so a later request tries again.
 */
public class LiveStreamInfoTask extends MetadataTask<String> {
    /**
     * A status page is one short line; more than this is some other page, or the stream itself.
     */
    private static final int MAX_PAGE_BYTES = 8192;

    public LiveStreamInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected MetadataResult doInBackground(String... urls) {
        String url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection)FileDownloader.openConnection(new URL(new URL(url), "/7.html"));
            // The server sends the status page only to browsers, and the stream to players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                ParsedResult parsedResult = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? parse(read(connection.getInputStream())) : null;
                return new MetadataResult(parsedResult, parsedResult == null ? url : null);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return new MetadataResult(null, null);
        }
    }

    private static String read(InputStream inputStream) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int n;
            while (page.size() <= MAX_PAGE_BYTES && (n = inputStream.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
        } finally {
            inputStream.close();
        }
        return page.size() > MAX_PAGE_BYTES ? "" : page.toString("UTF-8");
    }

    /**
     * The seven fields between <body> and </body>. The song title is the rest of the line and
     * may itself hold commas. null when the page is no status line.
     */
    static ParsedResult parse(String html) {
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            return new ParsedResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
