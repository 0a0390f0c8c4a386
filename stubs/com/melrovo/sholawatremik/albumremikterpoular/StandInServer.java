package com.melrovo.sholawatremik.albumremikterpoular;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the albums' remote host and their Shoutcast live-stream server, which cannot be had
 * here. A small HTTP server on localhost:18093 (the port the album data names) that serves:
 * <ul>
 * <li>/audio/NAME.wav: a remote track, a one-second WAV tone whose pitch follows from NAME;</li>
 * <li>/stream: a live stream that plays the station's tones in turn, as WAV audio, until the
 *     listener hangs up;</li>
 * <li>.../7.html: the stream's Shoutcast status line, "currentlisteners,status,peak,max,
 *     uniquelisteners,bitrate,songtitle", counted from the listeners it really serves and the
 *     track it is streaming;</li>
 * <li>/NAME.m3u: a playlist of two remote tracks, /audio/NAME-1.wav and -2.wav, for an album
 *     entry to expand.</li>
 * </ul>
 * Tests call start(); for a run: java -cp target/classes com.melrovo.sholawatremik.albumremikterpoular.StandInServer
 */
public final class StandInServer {

    public static final int PORT = 18093;
    static final String[] STATION_TITLES = {"Station tone one", "Station tone two", "Station tone three"};
    private static final int[] STATION_PITCHES = {440, 554, 659};
    private static final int PLAYLIST_LENGTH = 2;
    private static final int SAMPLE_RATE = 8000;
    private static final int MAX_LISTENERS = 16;

    private static StandInServer running;

    private final HttpServer server;
    private int listeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private volatile String streamTitle = "";

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        // Each listener of the stream holds a thread; daemon threads let the JVM exit.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StandInServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts the server, or returns the one this JVM already runs. */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            running = new StandInServer();
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on http://localhost:" + PORT + "/");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("/7.html")) {
                send(exchange, 200, "text/html", statusLine().getBytes("UTF-8"));
            } else if (path.matches("/[\\w-]+\\.m3u")) {
                send(exchange, 200, "audio/x-mpegurl", playlist(path.substring(1, path.length() - 4)).getBytes("UTF-8"));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.matches("/audio/[\\w-]+\\.wav")) {
                byte[] samples = tone(220 + Math.abs(path.hashCode() % 440));
                byte[] wav = new byte[44 + samples.length];
                System.arraycopy(wavHeader(samples.length), 0, wav, 0, 44);
                System.arraycopy(samples, 0, wav, 44, samples.length);
                send(exchange, 200, "audio/wav", wav);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String statusLine() {
        int bitrateKbps = SAMPLE_RATE * 8 / 1000;
        return "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + bitrateKbps + "," + streamTitle + "</body></html>";
    }

    private static String playlist(String name) {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i <= PLAYLIST_LENGTH; i++) {
            m3u.append("#EXTINF:1,").append(name).append(" part ").append(i).append('\n')
                    .append("http://localhost:").append(PORT).append("/audio/").append(name).append('-').append(i).append(".wav\n");
        }
        return m3u.toString();
    }

    private synchronized boolean addListener(String address) {
        if (listeners >= MAX_LISTENERS) {
            return false;
        }
        listeners++;
        peakListeners = Math.max(peakListeners, listeners);
        uniqueListeners.add(address);
        return true;
    }

    private synchronized void removeListener() {
        listeners--;
    }

    /** Sends the station's tones in turn, in real time, until the listener hangs up. */
    private void stream(HttpExchange exchange) throws IOException {
        if (!addListener(exchange.getRemoteAddress().getAddress().getHostAddress())) {
            send(exchange, 503, "text/plain", "Server full".getBytes("UTF-8"));
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Stand-in live stream");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(Integer.MAX_VALUE - 44));
            for (int track = 0; ; track = (track + 1) % STATION_TITLES.length) {
                streamTitle = STATION_TITLES[track];
                out.write(tone(STATION_PITCHES[track]));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up.
        } finally {
            removeListener();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** One second of a sine tone, 8-bit unsigned mono PCM. */
    private static byte[] tone(int pitch) {
        byte[] samples = new byte[SAMPLE_RATE];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * pitch * i / SAMPLE_RATE));
        }
        return samples;
    }

    private static byte[] wavHeader(int dataLength) {
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        putInt(header, 4, dataLength + 36);
        put(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        header[20] = 1;                       // PCM
        header[22] = 1;                       // mono
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, SAMPLE_RATE);      // byte rate
        header[32] = 1;                       // block align
        header[34] = 8;                       // bits per sample
        put(header, 36, "data");
        putInt(header, 40, dataLength);
        return header;
    }

    private static void put(byte[] bytes, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            bytes[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
