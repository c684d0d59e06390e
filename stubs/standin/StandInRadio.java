/*
 * Stand-in for the radio's two servers, which are not part of this project:
 * - the Shoutcast server at radio_server:radio_port: GET / streams the station (endless PCM WAV,
 *   a tone of its own for each track) and GET /stats?sid=N&json=1 tells the track now playing;
 * - the metadata API at api_domain: /radio/api/?server=S&port=P&sid=N asks that server's stats
 *   and answers artist, track, cover and radio_title; /cover/TRACK.png is a cover it draws.
 * The playlist moves on by itself every interval of real time. Ports come from the app's resources.
 */
package standin;

import android.content.Context;
import android.net.Uri;

import com.calteto.ktstcentro.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInRadio {
    public static final String STATION = "KTST Stand-in";
    private static final String[][] PLAYLIST = {
            {"Ana Torres", "Luz de Noche"}, {"Los Andes", "Camino Real"}, {"Marta Vela", "Mar Abierto"}};
    private static final int RATE = 8000;

    private final long start = System.currentTimeMillis();
    private final long interval;
    private final String apiDomain;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final HttpServer radio;
    private final HttpServer api;

    public StandInRadio(Context context, long intervalMillis) throws IOException {
        interval = intervalMillis;
        apiDomain = context.getString(R.string.api_domain);
        radio = listen(Integer.parseInt(context.getString(R.string.radio_port)));
        radio.createContext("/", this::stream);
        radio.createContext("/stats", this::stats);
        api = listen(Uri.parse(apiDomain).getPort());
        api.createContext("/radio/api/", this::metadata);
        api.createContext("/cover/", this::cover);
    }

    private HttpServer listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(threads);
        server.start();
        return server;
    }

    public void stop() {
        radio.stop(0);
        api.stop(0);
        threads.shutdownNow();
    }

    /** Artist and title of the track now playing. */
    public String[] nowPlaying() {
        return PLAYLIST[(int) ((System.currentTimeMillis() - start) / interval % PLAYLIST.length)];
    }

    /** The one colour of a track's cover. */
    public static int coverColor(String track) {
        return 0xFF000000 | track.hashCode() & 0xFFFFFF;
    }

    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] header = new byte[44];
            putText(header, 0, "RIFF");
            putInt(header, 4, -1);
            putText(header, 8, "WAVEfmt ");
            putInt(header, 16, 16);
            putInt(header, 20, 1 | 1 << 16);                      // PCM, mono
            putInt(header, 24, RATE);
            putInt(header, 28, RATE * 2);
            putInt(header, 32, 2 | 16 << 16);                     // 2-byte frames, 16 bits
            putText(header, 36, "data");
            putInt(header, 40, -1);                               // no end: a live stream
            out.write(header);
            byte[] block = new byte[RATE / 5];
            for (long sample = 0; ; ) {
                double hz = 220 * (1 + nowPlaying()[1].length() % 4);
                for (int i = 0; i < block.length; i += 2, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * hz * sample / RATE));
                    block[i] = (byte) value;
                    block[i + 1] = (byte) (value >> 8);
                }
                out.write(block);
            }
        } catch (IOException listenerGone) {
            // the player closed the stream
        }
    }

    private static void putText(byte[] to, int at, String text) {
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, to, at, text.length());
    }

    private static void putInt(byte[] to, int at, int value) {
        for (int i = 0; i < 4; i++) {
            to[at + i] = (byte) (value >> 8 * i);
        }
    }

    /**
     * Answers only servertitle and songtitle and ignores sid, unlike a Shoutcast server, whose
     * JSON stats carry many more fields for the stream that sid names.
     */
    private void stats(HttpExchange exchange) throws IOException {
        String[] track = nowPlaying();
        try {
            reply(exchange, 200, "application/json", new JSONObject()
                    .put("servertitle", STATION).put("songtitle", track[0] + " - " + track[1]).toString());
        } catch (JSONException e) {
            reply(exchange, 500, "text/plain", e.toString());
        }
    }

    private void metadata(HttpExchange exchange) throws IOException {
        Uri query = Uri.parse(exchange.getRequestURI().toString());
        try {
            JSONObject stats = new JSONObject(get("http://" + query.getQueryParameter("server") + ":"
                    + query.getQueryParameter("port") + "/stats?sid=" + query.getQueryParameter("sid") + "&json=1"));
            String[] song = stats.getString("songtitle").split(" - ", 2);
            reply(exchange, 200, "application/json", new JSONObject()
                    .put("artist", song[0]).put("track", song[1])
                    .put("cover", apiDomain + "/cover/" + Uri.encode(song[1]) + ".png")
                    .put("radio_title", stats.getString("servertitle")).toString());
        } catch (IOException | JSONException e) {
            reply(exchange, 502, "text/plain", "radio server: " + e);
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(2000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        }
    }

    private void cover(HttpExchange exchange) throws IOException {
        String name = Uri.parse(exchange.getRequestURI().toString()).getLastPathSegment();
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int color = coverColor(name.substring(0, name.length() - ".png".length()));
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
